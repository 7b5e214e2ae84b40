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
    /**
     * A screen that comes back to the front is the one showing, so leaving it from here is
     * leaving the app unless it hands on to another screen first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((ApplicationShare) getApplication()).setGotoNextPage(false);
    }
}
