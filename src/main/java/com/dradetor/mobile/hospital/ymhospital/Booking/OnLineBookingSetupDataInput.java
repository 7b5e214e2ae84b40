/*
 * Collects a patient ID and birth date for an online clinic booking and hands them to the shared
 * OnLineBookingHelper. Each of the four input buttons (tags 1001 to 1004) opens an entry dialog
 * and stores the typed text as its own label. The submit action (tag 1011) reads those labels
 * back, validates them into a UserInfo and starts the booking. On creation, saved profiles and an
 * optional password are loaded from the "setup" preferences, and a chain of dialogs can prefill
 * the buttons. Results arrive in callBackFunction, and the screen's own navigation sets
 * ApplicationShare's gotoNextPage flag so that onPause keeps the shared state open.
 */
package com.dradetor.mobile.hospital.ymhospital.Booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.OnLineBookingHelper;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class OnLineBookingSetupDataInput extends CommonFunctionCallBackActivity
{
	/**
	 * One entry per input field tagged 1001 to 1004; the clear action resets all four to 0.
	 */
	int isReady[]={0,0,0,0};
	/**context*/	
	final Context context =this;
	/**進度條*/
	public ProgressDialog statusShower=null;
	/**
	 * Root layout used to look up the input buttons by their string tags "1001" to "1004".
	 */
	private RelativeLayout base;
	String[] items;
	Bitmap bmImg;
	/**預約結果*/
	private ArrayList<String> backResult;
	/**是否帶有type參數*/
	private boolean backType;
	private ApplicationShare share;
	/**原本下一頁選擇的項目*/
	private BookingItem nowSelectItem;
	/**所有使用者資訊*/
	private ArrayList<UserInfo> allUserList;
	/**目前選用的使用者資訊*/
	private UserInfo newUserInfo;
	/**密碼*/
	private String password;
	/**備份push id*/
	private String pushID;
	/**備份username*/
	private String userName;
	/**提醒helper*/
	private RemindHelper remindHelper;
	private ArrayList<String> inputParamenter;
	int deptIndex=0;
	private boolean isNewUser=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this stays first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinebookingsetupdatainput);
		share=(ApplicationShare)getApplication();
		// The helper lives on the application object and is reused across screens; an existing
		// instance only has its context switched to this activity.
		if(share.onLineBookingHelper==null)
			share.onLineBookingHelper=new OnLineBookingHelper(context);
		else
			share.onLineBookingHelper.setContext(context);
		//從上個頁面接收醫院和科別
		Intent intent =getIntent();
		nowSelectItem=intent.getParcelableExtra(CommandPool.onLineBookingParaValue);
		// True whenever a "type" extra is present, whatever its value.
		backType=intent.getStringExtra("type")==null?false:true;
		//初始化自定物件
		base=(RelativeLayout)findViewById(R.id.base);
		// The helper receives the item chosen on the previous page before any booking can start.
		share.onLineBookingHelper.setBookingItem(nowSelectItem);
		SharedPerferenceHelper helper=new SharedPerferenceHelper(this,"setup");
		allUserList=new ArrayList<UserInfo>();
		if(helper.getData(CommandPool.userInfoString)!=null)
		{
			// Stored profiles are newline separated; entries of 10 characters or fewer are
			// skipped, and the first accepted one becomes the default newUserInfo.
			String[] userList=helper.getData(CommandPool.userInfoString).split("\n");
			for(String one: userList)
			{
				if(one.length()>10)
				{
					UserInfo info=new UserInfo(one);
					allUserList.add(info);
					if(this.newUserInfo==null)
						newUserInfo=info;
				}
			}
		}
		// A missing password becomes "", so password.length()>0 later decides whether the password
		// prompt appears.
		if((this.password=helper.getData(CommandPool.passwordString))==null)
			this.password="";
		SharedPreferences shared= context.getSharedPreferences("RemindPlst",Context.MODE_PRIVATE);
		// Falls back to the literal text "null" when no push token has been saved.
		pushID=shared.getString("token", "null");
		this.userName="";
		this.remindHelper=new RemindHelper(this.pushID,context,"RemindPlst");
		inputParamenter=new ArrayList<String>();
		// The prefill prompt appears only if at least one stored profile was parsed.
		if(this.allUserList.size()>0)
			this.askUserName();
	}
	/**
	 * Invoked by the progress dialog's cancel listener; the argument is ignored.
	 */
	protected void cancel(boolean cancel){
		statusShower.dismiss();
	}
	@Override
	protected void onResume()
	{
		share.cf.nslog("on resume");
		super.onResume();
		if(!share.isContinue())
			share.restart();

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		share.cf.startLog(this.context,"YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		share.cf.nslog("pause");
		// Every exit path of this screen (menu, back key, result) sets gotoNextPage first, so
		// logging stops and the share closes only when the app is left some other way.
		if(!share.isGotoNextPage())
		{
			share.cf.stopLog();
			share.close();
		}
	}
	public void returnToMenu(View view)
	{
		this.backToMenu();
	}
	private void backToMenu()
	{
		share.setGotoNextPage(true);
		// Result code 1001 tells the caller the user went back to the menu, unlike RESULT_OK from
		// returnSelectPage or closeAndReset from onUserLeaveHint.
		setResult(1001);
		finish();

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and home both leave for the menu; backToMenu has already set the result and called
		// finish.
		if(keyCode==KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME)
		{
			share.setGotoNextPage(true);
			this.backToMenu();
			//交給父類別時改為一般按鍵
			keyCode=KeyEvent.KEYCODE_0;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		// Leaving the app without in-app navigation marks the share as not continuing, removes its
		// handle and finishes with closeAndReset.
		if(!share.isGotoNextPage())
		{
			share.setContinue(false);
			share.removeHandle();
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}
	private void returnSelectPage()
	{
		share.setGotoNextPage(true);
	    Intent intent = new Intent(); 
	    intent.putExtra("result","My name is jane_doe");
	    setResult(Activity.RESULT_OK,intent); 
	    this.finish();
	}
	/**
	 * Copies the chosen profile into the ID button and the three birthday buttons, so submit
	 * validates them exactly as if typed.
	 */
	private void initUserInfo()
	{
		Button button=(Button)base.findViewWithTag("1001");
		button.setText(newUserInfo.getUserID());
		button=(Button)findViewById(R.id.birthday_Year);
		button.setText(String.valueOf(newUserInfo.getBirthday_Year()));
		button=(Button)findViewById(R.id.birthday_Month);
		button.setText(String.valueOf(newUserInfo.getBirthday_Month()));
		button=(Button)findViewById(R.id.birthday_Day);
		button.setText(String.valueOf(newUserInfo.getBirthday_Day()));
	}
	public void allFunctionkButtonlistener(View view)
	{
		// Tags are numeric strings: 1011 validates and books, 1012 clears the inputs, 1013 returns
		// to the selection page.
		int tag=Integer.parseInt(view.getTag().toString());
		UserInfo info;
		Button button;
		String ming="";
		switch(tag)
		{
		case 1011:
			info=new UserInfo();
			int tempInt;
			button=(Button)base.findViewWithTag("1001");
			// The ID must be exactly 10 characters; otherwise an alert shows and the break skips
			// every birthday check.
			if(button.getText().length()==10)
				info.setUserID(button.getText().toString());				
			else 
			{
				if(button.getText().length()!=10)
					ming=String.format("所輸入身分證長度為%d，長度不正確，請再確認一次",button.getText().length());
				this.share.cf.showAlertDialog(context,"驗證錯誤",ming,0);
				break;
			}
			button=(Button)base.findViewWithTag("1002");
			// Starting at -1 makes a blank year fail the range check. Accepted years are 0 to 200
			// in the local calendar, so "75" passes while "1986" exceeds 200 and gets the
			// Western-year message.
			tempInt=-1;
			if(button.getText().toString().length()>0)
				tempInt=share.cf.isNumeric(button.getText().toString());
			if(tempInt>200||tempInt<0)
			{
				if(button.getText().length()>0)
					ming=String.format("您所輸入的年為%s,請輸入國曆年份，勿使用西元年或是空白",button.getText());
				else
					ming="您所輸入的出生年為空白,請輸入國曆年份，勿使用西元年或是空白";
			}
			else
			{
				// Month is checked only after the year passes, and day only after the month, so
				// ming holds just the first error; the day range 1 to 31 does not depend on the
				// month.
				info.setBirthday_Year(tempInt);
				button=(Button)base.findViewWithTag("1003");
				if(button.getText().toString().length()>0)
				{
					tempInt=share.cf.isNumeric(button.getText().toString());
					if(tempInt>12||tempInt<1)
					{
						if(button.getText().length()>0)
							ming=String.format("您所輸入的月份為%s,月份輸入不正確",button.getText());
						else
							ming="請輸入出生月份";
					}
					else
					{
						info.setBirthday_Month(tempInt);
						button=(Button)base.findViewWithTag("1004");
						if(button.getText().toString().length()>0)
						{
							tempInt=share.cf.isNumeric(button.getText().toString());
							if(tempInt>31||tempInt<1)
							{
								if(button.getText().length()>0)
									ming=String.format("您所輸入的出生日為%s,日期輸入不正確",button.getText());
								else
									ming="請輸入出生日";
							}
							else
								info.setBirthday_Day(tempInt);
						}
						else
							ming="請輸入出生日";
					}
				}
				else
					ming="請輸入出生月份";
			}
			// An empty ming means ID, year, month and day were all set on info.
			if(ming.length()>0)
				this.share.cf.showAlertDialog(context,"驗證錯誤",ming,0);
			else
			{
				// The dialog can be cancelled with back, which only dismisses it; callBackFunction
				// also dismisses it once the helper reports back.
				statusShower = ProgressDialog.show(OnLineBookingSetupDataInput.this, "線上掛號",
						"掛號進行中，請稍候", true, true,new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface di)
							{
								cancel(true);
							}
						});
				statusShower.setCanceledOnTouchOutside(false);
				share.onLineBookingHelper.startBooking(info);				
			}
			break;
		case 1012:
			// Blanks the buttons tagged 1001 to 1004.
			for(int i=0;i<4;i++)
			{
				button=(Button)base.findViewWithTag(String.valueOf(i+1001));
				button.setText("");
				Arrays.fill(isReady, 0);
			}
			break;
		case 1013:
			this.returnSelectPage();
			break;
		}
	}
	/**
	 * Confirming asks for the password if one is stored, fills directly when there is a single
	 * profile, and otherwise shows the list; cancelling leaves the fields empty.
	 */
	private void askUserName()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("訊息提示");
		builder.setMessage("請問是否以預設使用者身份掛號?");
		builder.setNeutralButton("確定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if(password.length()>0)
					askForPassword();
				else if(allUserList.size()==1)
				{
					newUserInfo=allUserList.get(0);
					initUserInfo();
				}
				else
					selectUserInfo();
			}
		});
		builder.setNegativeButton("取消",null);
		builder.show();
	}
	private void selectUserInfo()
	{
		int i=0;
		// One extra slot holds the manual-entry option at index size(). Choosing it leaves the
		// fields untouched, e.g. with two profiles, which==2.
		String[] valueList=new String[this.allUserList.size()+1];
		for(UserInfo info: allUserList)
		{
			valueList[i++]=String.format("%s %s", info.toHideUserIDString(),info.toHideBirthdayString());
		}
		valueList[i]="沒有我需要的資訊，我要自己輸入";
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("請選擇預設使用者資訊");
		builder.setItems(valueList,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which!=allUserList.size())
				{
					newUserInfo=allUserList.get(which);
					initUserInfo();
				}
			}
		});
		builder.create().show();
	}
	/**
	 * Maps codes 0 to 9 to a title and message; any other code shows a dialog with only the OK
	 * button, and code 6 reads backResult.get(0). Only code 7 is passed in this class.
	 */
	private void ShowAlertDialog(int code)
	{
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(OnLineBookingSetupDataInput.this);	
		switch (code) {
		case 0:
			alertDialog.setTitle("日期錯誤");
			alertDialog.setMessage("選擇時間已過，請重新選擇");
			break;
		case 1:
			alertDialog.setTitle("順序錯誤");
			alertDialog.setMessage("請先選擇看診日期");
			break;
		case 2: 
			alertDialog.setTitle("請稍候");
			alertDialog.setMessage("目前尚未取得門診表，請稍候再試");
			break;
		case 3: 
			alertDialog.setTitle("門診時間錯誤");
			alertDialog.setMessage("該時段無醫生門診資訊，請重新填寫");
			break;
		case 4: 
			alertDialog.setTitle("日期錯誤");
			alertDialog.setMessage("選擇提示時間過久，請重新選擇");
			break;
		case 5:
			alertDialog.setTitle("傳輸錯誤");
			alertDialog.setMessage("目前無法完成註冊，可能是網路問題，請檢查網路設定或是稍候再試。");
			break;
		case 6:
			alertDialog.setTitle("掛號失敗");
			alertDialog.setMessage(String.format("錯誤訊息：%s", this.backResult.get(0)));
			break;
		case 7:
			alertDialog.setTitle("日期錯誤");
			alertDialog.setMessage("查無該科別的日期，可能是選擇錯誤，請重新選擇");
			break;
		case 8:
			alertDialog.setTitle("掛號失敗");
			alertDialog.setMessage("可能原因有\n1.開放預約號已滿,請掛現場號.\n2.當診可預約時間已超過,請掛現場號.\n3.該醫師請假或調整看診時段,請於門診時間電洽02-12345678~9服務檯查詢");
			break;
		case 9:
			alertDialog.setTitle("輸入錯誤");
			alertDialog.setMessage("姓名不可空白");
			break;
		default:
			break;
		}
		alertDialog.setNeutralButton("確定", 
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});			
		alertDialog.show();
	}
	private void showResultString()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("掛號成功");
		// Needs backResult to hold at least seven entries; indexes 1 to 6 fill the date, room,
		// doctor and number text.
		builder.setMessage("預約時間為"+backResult.get(1)+backResult.get(2)+"第"+backResult.get(4)+"診間"+backResult.get(3)
		+backResult.get(5)+"醫生"
		+"，預約號碼為"+backResult.get(6));
		builder.setNeutralButton("確定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				returnSelectPage();
			}
		});
		builder.show();
	}
	/**通知response*/
	@Override
	public void callBackFunction(int code)
	{
		// Every code first dismisses a showing progress dialog, including codes not handled below.
		// Dialogs are posted with runOnUiThread so this method can be invoked off the UI thread.
		super.callBackFunction(code);
		if(statusShower!=null&&statusShower.isShowing())
			statusShower.dismiss();
		switch(code)
		{
		case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
			runOnUiThread(new Runnable(){
				@Override
				public void run(){
					ShowAlertDialog(7);				}
			});
			break;
		// These three failure codes share one reply: the helper's alert message, whose OK returns
		// to the selection page.
		case CommandPool.isGet_Error:
		case CommandPool.isGetStartOnlineBookingStep2_Error_Timeout:
		case CommandPool.isGetStartOnlineBookingStep2_Error_false:
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String str=share.onLineBookingHelper.getAlertMessage();
					showRegisterNo(str);
				}
			});
			break;
		//線上掛號成功
		case CommandPool.isGetStartOnlineBookingStep2_Finish:
			// The item is re-read from the helper to get the register number. The token is set and
			// the reminder added right after posting the dialog runnable, which reads the same
			// nowSelectItem.
			this.nowSelectItem=this.share.onLineBookingHelper.getBookingItem();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String str="預約成功，您所預約的號碼為"+String.valueOf(nowSelectItem.getRegisterNo());
					showRegisterNo(str);
				}
			});
			this.nowSelectItem.setTokenString(this.pushID);
			remindHelper.remindListAdd(nowSelectItem);
			break;
		}
	}
	/**
	 * OK on this reply always ends the screen with RESULT_OK through returnSelectPage.
	 */
	private void showRegisterNo(String str)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("掛號回覆");
		builder.setMessage(str);
		builder.setNeutralButton("確定",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				returnSelectPage();
			}
		});
		builder.show();
	}
	/**跳出輸入方塊給使用者輸入資訊*/
	public void inputDataDialog(View v)
	{
		final View vv=v;
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.datainputdialog,null);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setView(textEntryView);
		TextView title=(TextView)textEntryView.findViewById(R.id.textView1);
		final EditText edit=(EditText)textEntryView.findViewById(R.id.editTextDialogUserInput);
		// The tag minus 1001 picks the prompt and maximum length: ID 10, year 3, month and day 2,
		// with a 12-key keypad for the three date fields.
		switch(Integer.parseInt(v.getTag().toString())-1001)
		{
		case 0:
			title.setText("   請輸入身分證號   ");
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
			break;
		case 1:
			title.setText("   請輸入國曆出生年   ");
			edit.setRawInputType(Configuration.KEYBOARD_12KEY);
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
			break;
		case 2:
			title.setText("   請輸入出生月份   ");
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
			edit.setRawInputType(Configuration.KEYBOARD_12KEY);
			break;
		case 3:
			title.setText("   請輸入出生日   ");
			edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
			edit.setRawInputType(Configuration.KEYBOARD_12KEY);
			break;
		}
		// The dialog cannot be dismissed with back. OK writes the uppercased text into the button
		// that opened it, which is where submit later reads it.
		builder.setCancelable(false)
		.setPositiveButton("確定",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0,int arg1)
			{
				Button button=(Button)vv;
				button.setText(edit.getText().toString().toUpperCase(Locale.getDefault()));
			}
		}).setNegativeButton("",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
	public void askForPassword()
	{
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory.inflate(R.layout.datainputdialog,null);
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		builder.setView(textEntryView);
		TextView title=(TextView)textEntryView.findViewById(R.id.textView1);
		final EditText edit=(EditText)textEntryView.findViewById(R.id.editTextDialogUserInput);
		title.setText("請輸入預設密碼");
		builder.setCancelable(false)
		.setPositiveButton("確定",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0,int arg1)
			{
				// Only the typed text is uppercased, so it matches only a stored password that is
				// itself uppercase. A mismatch closes the dialog with nothing filled.
				if(edit.getText().toString().toUpperCase().equals(OnLineBookingSetupDataInput.this.password))
				{
					if(OnLineBookingSetupDataInput.this.allUserList.size()==1)
					{
						newUserInfo=allUserList.get(0);
						initUserInfo();
					}
					else
						selectUserInfo();
				}
			}
		}).setNegativeButton("取消",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
}
