package com.dradetor.mobile.library.common;

import androidx.fragment.app.FragmentActivity;

/**
 * FragmentActivity version of the no-op callbacks, for screens that cannot extend
 * AppCompatActivity.
 */
public class CommonFunctionCallBackMapActivity extends FragmentActivity implements CommonFunctionCallBack {

    public void callBackFunctionReturn() {

    }



    public void callBackFunctionReturnSelectPage() {

    }


    public void callBackFunction(int message) {

    }
    @Override
    public void callBackFunction(int message, String uid) {

    }
    protected boolean isRouteDisplayed() {
        return false;
    }
}
