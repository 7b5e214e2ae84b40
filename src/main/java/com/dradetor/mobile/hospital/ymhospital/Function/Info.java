/*
 * Shows an about screen with the app's version name, read from the package manager, and has a
 * button handler that opens a social page in an outside app. Lifecycle and exits use the
 * shared-flag pattern: every deliberate exit sets the flag before finish(), onPause closes the
 * shared state only when the flag is unset, and leaving the app finishes with closeAndReset. A
 * child returning RESULT_OK or closeAndReset is passed up as closeAndReset.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;

public class Info extends CommonFunctionCallBackActivity {

	private ApplicationShare share;

	@TargetApi(11)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		((android.view.WindowManager) getWindowManager()).getDefaultDisplay().getMetrics(dm);
		setContentView(R.layout.info);
		share = (ApplicationShare) getApplication();
		share.setGotoNextPage(false);
		try {
			// Flags 0 is enough for versionName; if the lookup throws NameNotFoundException the
			// error is only logged and the version text keeps its layout default.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			TextView ver = (TextView) findViewById(R.id.verText);
			ver.setText("Ver:" + version);

		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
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
		// Only a departure without the flag set, such as the app going to the background, closes
		// the shared state.
		if (!share.isGotoNextPage()) {
			share.close();
		}
	}

	public void returnToMenu(View view) {
		backToMenu();
	}

	/**
	 * No result is set here, so the caller gets RESULT_CANCELED, the platform default.
	 */
	private void backToMenu() {
		share.setGotoNextPage(true);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, final KeyEvent event) {

		// Back and home set the flag and finish; passing KEYCODE_0 on keeps the base class from
		// handling back a second time.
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

		// A child finishing with RESULT_OK or closeAndReset makes this screen finish with
		// closeAndReset too.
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

		// Finishes with result 1003.
		share.setGotoNextPage(true);
		setResult(1003);
		finish();

	}

	public void gototFacebook(View view){
		// ACTION_VIEW on an http URI gives the link to whichever installed app handles such links.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://social.example/developer"));
    startActivity(browserIntent);
	}


}
