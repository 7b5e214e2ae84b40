/*
 * Callbacks a screen implements so helpers can report back; showAlertDialog and InputHelper call
 * them.
 */
package com.dradetor.mobile.library.common;

public interface CommonFunctionCallBack {
    void callBackFunction(int message);
    void callBackFunction(int message, String uid);
    void callBackFunctionReturn();
    void callBackFunctionReturnSelectPage();
}
