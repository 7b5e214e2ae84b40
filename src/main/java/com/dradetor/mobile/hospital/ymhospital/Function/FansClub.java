/*
 * Shows one fixed web page in a full-screen WebView with JavaScript on, and covers it with a
 * cancelable loading dialog until the first page finishes. The shared application object holds a
 * "going to next page" flag. Every deliberate exit sets that flag before finish(), so onPause can
 * tell leaving this screen apart from leaving the app, and closes the shared state only in the
 * second case. Cancelling the dialog finishes with result 1003. A child screen that returns
 * RESULT_OK or closeAndReset is passed up as closeAndReset.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

public class FansClub extends CommonFunctionCallBackActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Remove title bar
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.webview);

    share = (ApplicationShare) getApplication();
    // Cleared on entry so that onPause and onUserLeaveHint treat the screen as open until an exit
    // path sets the flag again.
    share.setGotoNextPage(false);

    // The final true makes the dialog cancelable, and cancelling it runs cancel(), which leaves
    // the screen; `context` is a field set to this when the object is built, so it is ready here.
    progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface arg0) {
        cancel(true);
      }

    });


    WebView base = (WebView) findViewById(R.id.webView);
    // 取id為WebView
    base.setVisibility(WebView.VISIBLE);
    WebSettings webSettings = base.getSettings();
    // 取WebView名為webSettings , 進行定義 ex:加大 ,移除
    webSettings.setJavaScriptEnabled(true);
    MyWebViewClient client = new MyWebViewClient();
    base.setWebViewClient(client);
    // Because shouldOverrideUrlLoading returns false, links followed from this page load inside
    // the same WebView.
    base.loadUrl("https://fanpage.example/clinic/");

  }

  final Context context = this;

  private ProgressDialog progressDialog;

  /**
   * The argument is not read; the dialog is dismissed first, then returnSelectPage finishes with
   * result 1003.
   */
  protected void cancel(boolean canceled) {
    progressDialog.dismiss();
    returnSelectPage();
  }

  // Start--------Override function
  @Override
  protected void onResume() {
    share.cf.nslog("on resume");
    super.onResume();
    // onUserLeaveHint clears isContinue, so coming back after the app went to the background
    // restarts the shared state.
    if (!share.isContinue()) {
      share.restart();
    }
  }


  @Override
  protected void onPause() {
    super.onPause();
    share.cf.nslog("pause");
    // Only a departure that did not set the flag, such as the app going to the background, closes
    // the shared state.
    if (!share.isGotoNextPage()) {
      share.close();
    }
  }

  public void returnToMenu(View view) {
    backToMenu();
  }

  private void backToMenu() {
    share.setGotoNextPage(true);
    finish();
  }

  @Override
  public boolean onKeyDown(int keyCode, final KeyEvent event) {

    // Both keys set the flag and finish; the code is then swapped for KEYCODE_0, so the base class
    // does not run its own back handling on an activity that is already finishing.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
      case KeyEvent.KEYCODE_HOME:
        share.setGotoNextPage(true);
        backToMenu();
        // hand a neutral key to the default handler
        keyCode = KeyEvent.KEYCODE_0;
        break;
    }

    return super.onKeyDown(keyCode, event);
  }

  private ApplicationShare share;

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Skipped when an exit path already set the flag; otherwise the shared state is marked not to
    // continue and the screen finishes with closeAndReset, so the screens below it unwind as well.
    if (!share.isGotoNextPage()) {
      share.setContinue(false);
      share.removeHandle();
      setResult(CommandPool.closeAndReset);
      finish();
      share.cf.nslog("onUserLeaveHint");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A child that ended with RESULT_OK or closeAndReset makes this screen finish with
    // closeAndReset too, closing the stack one level at a time.
    if (resultCode == RESULT_OK || resultCode == CommandPool.closeAndReset) {
      share.setGotoNextPage(true);
      setResult(CommandPool.closeAndReset);
      finish();
    }
  }

  @Override
  public void callBackFunctionReturn() {
    super.callBackFunctionReturn();
    share.setGotoNextPage(true);
    backToMenu();
  }
  // End--------Override function

  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  public void returnSelectPage() {

    share.setGotoNextPage(true);
    setResult(1003);
    finish();

  }

  private class MyWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Checked because cancel() may already have dismissed the dialog before the page finished.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return false;
    }

  }

}
