package com.dradetor.mobile.library.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Gives every callback a no-op default, so an activity overrides only the ones it uses.
 */
public class CommonFunctionCallBackActivity extends AppCompatActivity implements CommonFunctionCallBack{

    @Override
    public void callBackFunctionReturn() {

    }



    @Override
    public void callBackFunctionReturnSelectPage() {

    }


    @Override
    public void callBackFunction(int message) {

    }

    @Override
    public void callBackFunction(int message, String uid) {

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
