/*
 * Collects a new user's ID and birth date, checks it, and merges it into the user list saved in
 * the "setup" preferences. Each input button opens inputDataDialog, which writes the typed text
 * back onto that button. The validate button reads the four buttons back in
 * allFunctionkButtonlistener and, if they pass, calls callBackFunction with the finish code. That
 * call appends the user unless the ID is already stored, saves the list, and closes the screen
 * with result 1. The lifecycle methods use the shared gotoNextPage and continue flags to decide
 * whether leaving the screen also shuts down the application-wide share.
 */
package com.dradetor.mobile.hospital.ymhospital.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SetupAddNewDataInput extends CommonFunctionCallBackActivity {
	private ApplicationShare share;
	private BookingItem nowSelectItem;
	/**
	 * Users parsed from the stored newline-separated text when the screen is created.
	 */
	private ArrayList<UserInfo> allUserList;
	/**
	 * Filled field by field during validation; callBackFunction saves it as a new entry.
	 */
	private UserInfo newUserInfo;
	private RelativeLayout base;
	/**
	 * Four per-field flags that the clear action resets to zero.
	 */
	int[] isReady = { 0, 0, 0, 0 };
	final Context context = this;
	public ProgressDialog statusShower = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_addnew);
		share = (ApplicationShare) getApplication();
		base = (RelativeLayout) findViewById(R.id.base);
		SharedPerferenceHelper sp = new SharedPerferenceHelper(
				SetupAddNewDataInput.this, "setup");
		allUserList = new ArrayList<UserInfo>();
		newUserInfo = new UserInfo();

		// Lines of ten characters or fewer are skipped, so blank pieces never reach the UserInfo
		// parser.
		if (sp.getData(CommandPool.userInfoString) != null) {

			String s = sp.getData(CommandPool.userInfoString);
			String[] array = s.split("\n");
			for (String s2 : array) {
				if (s2.length() > 10) {
					UserInfo userinfo = new UserInfo(s2);
					allUserList.add(userinfo);
				}
			}
		}

	}

	protected void cancel(boolean b) {
		statusShower.dismiss();
	}

	@Override
	protected void onResume() {
		share.cf.nslog("on resume");
		super.onResume();
		// The continue flag is cleared in onUserLeaveHint, so returning after leaving the app
		// rebuilds the shared state.
		if (!share.isContinue()) {
			share.restart();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		share.cf.startLog(context, "YOUR_ANALYTICS_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		share.cf.nslog("pause");
		// Navigating within the app sets gotoNextPage first, so only a real exit stops logging and
		// closes the share.
		if (!share.isGotoNextPage()) {
			share.cf.stopLog();
			share.close();

		}
	}

	public void returnToMenu(View v) {
		backToMenu();
	}

	private void backToMenu() {
		// Setting this flag before finish keeps onPause from closing the shared state during the
		// return to the menu.
		share.setGotoNextPage(true);
		setResult(1001);
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			share.setGotoNextPage(true);
			backToMenu();
			// hand a harmless key code to the default handler
			keyCode = KeyEvent.KEYCODE_0;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Pressing home without an in-app navigation marks the session as not continuing and
		// returns closeAndReset to the caller.
		if (!share.isGotoNextPage()) {
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}

	public void allFunctionkButtonlistener(View v) {
		// Tag 1011 validates the form and 1012 clears it; the input buttons themselves carry tags
		// 1001 to 1004.
		int tag = Integer.parseInt(v.getTag().toString());
		String errorMessage = "";
		int birYear = 0, birMonth = 0, bitDay = 0;
		boolean hasData = false;

		switch (tag) {
		case 1011:
			Button idButton = (Button) base
					.findViewWithTag("1001");
			// The ID must be exactly ten characters, and it is stored upper-cased.
			if (idButton.getText().length() != 10) {
				if (idButton.getText().length() != 10) {
					errorMessage = "身分證/居留證長度不正確，請再確認一次";
				} else {
					errorMessage = "身分證/居留證驗證不正確，請檢查後再重新試一次";
				}
				break;
			} else {
				newUserInfo
						.setUserID(idButton.getText().toString().toUpperCase());
				String userInputID = idButton.getText().toString();

				Button birthYearButton = (Button) base
						.findViewWithTag("1002");
				// An empty year becomes -1, so it fails the range check below and gets the
				// blank-year message.
				if (birthYearButton.getText().toString().length() > 0) {
					birYear = share.cf.isNumeric(birthYearButton.getText()
							.toString());
				} else {
					birYear = -1;
				}
				// The accepted range is 0 to 200 because the prompt asks for a year in the local
				// calendar. For example, 85 passes, while 1996 is rejected because it is a Western
				// year.
				if (birYear > 200 || birYear < 0) {

					if (birthYearButton.getText().length() > 0) {
						errorMessage = String
								.format("您所輸入的年為%s,請輸入國曆年份，勿使用西元年或是空白",
										birthYearButton.getText());
					} else {
						errorMessage = "您所輸入的出生年為空白,請輸入國曆年份，勿使用西元年或是空白";
					}

					break;
				}
				newUserInfo.setBirthday_Year(birYear);

				Button birthMonthButton = (Button) base
						.findViewWithTag("1003");
				if (birthMonthButton.getText().toString().length() > 0) {
					birMonth = share.cf.isNumeric(birthMonthButton.getText()
							.toString());
					// An out-of-range month breaks out of the switch with hasData still false, so
					// the else branch further down shows the error.
					if (birMonth > 12 || birMonth < 1) {

						if (birthMonthButton.getText().length() > 0) {
							errorMessage = String
									.format("您所輸入的月份為%s,月份輸入不正確",
											birthMonthButton.getText());
						}
						break;
					} else {
						newUserInfo.setBirthday_Month(birMonth);
						String monthString = String.format("%02d", birMonth);

						Button birthDayButton = (Button) base
								.findViewWithTag("1004");
						if (birthDayButton.getText().toString().length() > 0) {
							bitDay = share.cf.isNumeric(birthDayButton
									.getText().toString());

						} else {
							bitDay = 0;
						}
						// An empty day is treated as 0, which falls below 1 and gives the "enter a
						// birth day" message.
						if (bitDay > 31 || bitDay < 1) {

							if (birthDayButton.getText().length() > 0) {
								errorMessage = String.format(
										"您所輸入的出生日為%s,日期輸入不正確",
										birthDayButton.getText());
							} else {
								errorMessage = "請輸入出生日";
							}
							break;
						} else {
							newUserInfo.setBirthday_Day(bitDay);
							String dateString = String.format("%02d", bitDay);
						}

					}
				} else {
					// no month entered
					errorMessage = "請輸入出生月份";
					break;
				}

			}
			// This is reached only when every check passed, so errorMessage is still empty here.
			hasData = true;

			break;
		case 1012:
			// Each of the four input buttons, tags 1001 to 1004, is found by its tag string and
			// emptied.
			for (int i = 0; i < 4; i++) {
				Button checkButton = (Button) base
						.findViewWithTag(String.valueOf(i
								+ 1001));
				checkButton.setText("");
				Arrays.fill(isReady, 0);
			}
		}

		// Failed checks leave hasData false, so errors are shown from the else branch. The error
		// test in this branch only matters if a message is ever set without breaking out of the
		// switch.
		if (hasData) {
			if (errorMessage.length() > 0) {
				share.cf.showAlertDialog(context, "驗證錯誤", errorMessage, 0);
			} else {
				callBackFunction(CommandPool.StartCheckUser_Finish);

			}

		} else {
			if (errorMessage.length() > 0) {
				share.cf.showAlertDialog(context, "驗證錯誤", errorMessage, 0);
			}
		}

	}

	@Override
	public void callBackFunction(int request_value) {
		super.callBackFunction(request_value);
		// Any progress dialog still showing is closed before the result is handled, whatever the
		// result code.
		if (statusShower != null && statusShower.isShowing()) {
			statusShower.dismiss();
		}

		SharedPerferenceHelper sp;
		boolean hasUser;
		switch (request_value) {
		case CommandPool.StartCheckUser_Finish:
			hasUser = false;
			// The list is read again from preferences instead of reusing allUserList, so entries
			// saved after onCreate are included.
			sp = new SharedPerferenceHelper(SetupAddNewDataInput.this, "setup");
			ArrayList<UserInfo> allUserInfoList = new ArrayList<UserInfo>();

			if (sp.getData(CommandPool.userInfoString) != null) {

				String s = sp.getData(CommandPool.userInfoString);
				String[] array = s.split("\n");
				for (String s2 : array) {
					if (s2.length() > 10) {
						UserInfo userinfo = new UserInfo(s2);
						allUserInfoList.add(userinfo);
						// Matching compares IDs only. If the ID is already stored, the existing
						// entry is kept and the new birth date is discarded.
						if (userinfo.getUserID()
								.equals(newUserInfo.getUserID())) {

							hasUser = true;
						}
					}
				}

			}

			if (!hasUser) {
				allUserInfoList.add(newUserInfo);
			}
			StringBuilder sb = new StringBuilder();

			for (UserInfo info : allUserInfoList) {
				sb.append(info.toWriteString());
				// Once the list holds two or more users, every entry is followed by a newline,
				// including the last. The loaders' length filter ignores the resulting empty
				// piece.
				if (allUserInfoList.size() - 1 > 0) {
					sb.append("\n");
				}
			}
			sp.saveItTo(CommandPool.userInfoString, sb.toString());
			// Result 1 tells the caller that a user was saved; returning to the menu uses 1001
			// instead.
			setResult(1);
			finish();

			break;
		case CommandPool.StartCheckUser_Fail_NetworkError:
			share.cf.showAlertDialog(context, "驗證失敗",
					"發生不明錯誤，可能是網路問題，請稍後再試", 0);
			break;
		case CommandPool.StartCheckUser_Fail_Unknow:
			share.cf.showAlertDialog(context, "驗證失敗",
					"發生不明錯誤，可能是網頁變動造成問題，請稍後再試", 0);
			break;
		}
	}

	public void inputDataDialog(View v) {
		// inflate the input dialog layout
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View promptView = layoutInflater.inflate(R.layout.datainputdialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// use it as the dialog's content
		alertDialogBuilder.setView(promptView);
		TextView title = (TextView) promptView.findViewById(R.id.textView1);
		final EditText userInput = (EditText) promptView
				.findViewById(R.id.editTextDialogUserInput);

		// Subtracting 1001 maps button tags 1001 to 1004 onto cases 0 to 3 for the ID, year, month
		// and day.
		int tag = Integer.parseInt(v.getTag().toString())
				- 1001;
		switch (tag) {
		case 0:

			title.setText("   請輸入身分證號   ");
			userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					10) });

			break;

		case 1:

			// The phone keypad and the length filters keep the year to three digits and the month
			// and day to two.
			userInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
			userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					3) });
			title.setText("   請輸入國曆出生年   ");

			break;
		case 2:
			userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					2) });
			userInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
			title.setText("   請輸入出生月份   ");
			break;
		case 3:
			userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					2) });

			userInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
			title.setText("   請輸入出生日   ");
			break;

		}

		// setup a dialog window
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {

						// copy the entered text onto the tapped button
						((Button) v).setText(userInput.getText().toString()
								.toUpperCase(Locale.getDefault()));

					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// cancel button
						dialog.cancel();

					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// The dialog cannot be dismissed by tapping outside it, so text reaches the button only
		// through the confirm button.
		alertDialog.show();

	}

}
