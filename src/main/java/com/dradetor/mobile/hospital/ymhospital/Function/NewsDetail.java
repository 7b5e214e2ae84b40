/*
 * Shows one news article in a WebView. The article URL arrives in the starting Intent under
 * CommandPool.newUrlForDetail. The WebView is set up for wide pages, zoom, UTF-8, no caching and
 * large default fonts. Every link loads in the same view, and each time a page finishes, a
 * stylesheet from the app assets is injected into its head. callBackFunction turns error codes
 * from the shared callback mechanism into alert dialogs. A normal exit returns RESULT_OK, and a
 * cancelled loading dialog returns 1003.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.NewsDetailItem;

import java.io.InputStream;

public class NewsDetail extends CommonFunctionCallBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);

		Intent intent = getIntent();

		progressDialog = ProgressDialog.show(context, "", "載入中...", true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				cancel(true);
			}

		});
		// Touches outside are ignored, so only the back key cancels the dialog and runs cancel().
		progressDialog.setCanceledOnTouchOutside(false);

		webBase = (WebView) findViewById(R.id.webView);
		// 取id為WebView
		final WebSettings webSettings = webBase.getSettings();
		webBase.setBackgroundColor(Color.TRANSPARENT);
		// A wide viewport with overview mode lays the page out at its own declared width, then
		// zooms out so that width fits the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// NARROW_COLUMNS lets the WebView narrow text columns to fit the screen width when the
		// user zooms.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setDefaultTextEncodingName("utf-8");
		// LOAD_NO_CACHE fetches every page from the network, so an edited article shows its newest
		// text.
		webSettings.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptEnabled(true);
		// These are the WebView's default sizes for fixed-width and normal text; the page's own
		// CSS, including the injected sheet, can override them.
		webSettings.setDefaultFixedFontSize(40);
		webSettings.setDefaultFontSize(88);

		webBase.setVisibility(WebView.VISIBLE);

		 

		MyWebViewClient client = new MyWebViewClient();
		webBase.setWebViewClient(client);

		// Precondition: the starting Intent must carry extras with the URL under newUrlForDetail.
		String url = intent.getExtras().getString(CommandPool.newUrlForDetail);
		webBase.loadUrl(url);

	}

	final Context context = this;

	private ProgressDialog progressDialog;

	protected void cancel(boolean canceled) {
		progressDialog.dismiss();
		returnSelectPage();
	}

	// Start--------Override function
	@Override
	protected void onResume() {
		share.cf.nslog("on resume");
		super.onResume();
		if (!share.isContinue()) {
			share.restart();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		if (!share.isGotoNextPage()) {
			share.close();
		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	private void backToMenu() {
		share.setGotoNextPage(true);
		// A normal exit reports RESULT_OK, unlike the 1003 from a cancelled dialog or the
		// closeAndReset from leaving the app.
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		// Back and home set the flag and finish; KEYCODE_0 is passed on so the base class does not
		// act on back again.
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
		// Runs only when no exit path set the flag; it marks the shared state not to continue and
		// ends with closeAndReset.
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

		// A child returning RESULT_OK or closeAndReset makes this screen finish with closeAndReset
		// too.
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

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void returnSelectPage() {
		share.setGotoNextPage(true);
		setResult(1003);
		finish();

	}

	private int screenWidth;
	private NewsDetailItem detailItem;
	private WebView webBase;

	@Override
	public void callBackFunction(int errorNO) {
		super.callBackFunction(errorNO);
		// The dialog is closed before any alert, so the alert is not covered.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// A network failure code shows a connection alert, GetHealthDetailBack shows nothing, and
		// any other code shows a generic error alert.
		switch (errorNO) {
		case CommandPool.isGetHealthList_Fail_NetworkError: {

			share.cf.showAlertDialog(context, "網路問題", "請檢查網路連線是否可以使用並離開程式重新再試!!", 999);
		}
			break;
		case CommandPool.GetHealthDetailBack: {

		}
			break;
		default: {
			share.cf.showAlertDialog(context, "錯誤", "發生異常，請稍候再試!!", 999);
		}
			break;

		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The view loads the URL itself and returns true, so every link, including ones to
			// other sites, stays in this WebView; the current text zoom is logged.
			view.loadUrl(url);
			share.cf.nslog("" + view.getSettings().getTextZoom());
			share.cf.nslog("shouldOverrideUrlLoading");
			return true;
		}

		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			share.cf.nslog("page Start");
		}

		public void onPageFinished(WebView view, String url) {

			// Runs on every finished page, including pages reached through links, so each gets the
			// stylesheet.
			injectCSS();
			super.onPageFinished(view, url);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		};

		@TargetApi(23)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			share.cf.nslog(error.toString());

		};

	}

	private void injectCSS() {
		try {
			InputStream inputStream = getAssets().open("style.css");
			// The buffer is sized from available(), and a single read fills it with the asset
			// bytes.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			// Base64 keeps quotes and newlines in the CSS from breaking the JavaScript string, and
			// window.atob decodes it in the page; for example "body{}" is sent as "Ym9keXt9".
			String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
			webBase.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);"
					+ "var style = document.createElement('style');" + "style.type = 'text/css';"
					+ "style.innerHTML = window.atob('" + encoded + "');"
					+ "parent.appendChild(style)})()");
		} catch (Exception e) {
			// If the asset is missing or cannot be read, the error is only logged and the page
			// shows without the stylesheet.
			e.printStackTrace();
		}
	}


}
