/*
 * Collects an ID number and a birth year, month and day through four buttons tagged 1001 to 1004,
 * each filled in by a pop-up input dialog. It then checks them and starts a chronic prescription
 * query through the booking helper held on the shared application object. On create, user records
 * saved under the "setup" preferences are read line by line. If any exist, the user is offered to
 * pre-fill the fields from one of them, behind a stored password when one is set. The query
 * outcome comes back through callBackFunction, which opens CPQRecordList on success or shows the
 * helper's message. The shared next-page flag tells onPause and onUserLeaveHint whether leaving
 * was a chosen navigation or a forced exit that closes the shared session.
 */
package com.dradetor.mobile.hospital.ymhospital.CPQ;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;
import java.util.Locale;

public class CPQDataInput extends CommonFunctionCallBackActivity {
	/**
	 * Kept as a field so the anonymous dialog listeners and the booking helper can use this
	 * activity as their Context.
	 */
	final  Context context = this;    
	private RelativeLayout base;
	Bitmap bmImg;
	private ArrayList<String> inputParamenter;
	private ApplicationShare share;
	/**
	 * Shown while the query runs; callBackFunction, ShowAlertDialog and cancel each dismiss it
	 * when it is still showing.
	 */
	public ProgressDialog statusShower = null;
	boolean isTest = false;
	//*********************************** 個⼈人資料 ***********************************
	private ArrayList<UserInfo> allUserList;
	/**
	 * Record that the query fields are written into and that initUserInfo copies onto the buttons;
	 * it starts as the first stored user, or as a blank record when none is stored.
	 */
	private UserInfo newUserInfo;
	/**
	 * An empty password sends askUserName straight to filling in or picking a user, with no
	 * password prompt.
	 */
	private String password;
	private boolean isFromRemind;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onlinebookingreaderdatainput);
		share=(ApplicationShare)getApplication();										// 取得共享變數
		// Cleared on entry so that leaving without a chosen navigation makes onPause close the
		// shared session.
		share.setGotoNextPage(false);
		inputParamenter=new ArrayList<String>();
		base=(RelativeLayout)findViewById(R.id.base);
		getIntent();
		//****************************** 初始化個人資料 ************************************
		SharedPerferenceHelper helper = new SharedPerferenceHelper(this, "setup");
		allUserList = new ArrayList<UserInfo>();
		// Each stored user is one line of the saved text; lines of ten characters or fewer are
		// skipped, which drops blank lines.
		if(helper.getData(CommandPool.userInfoString)!=null){
			String[] allList = helper.getData(CommandPool.userInfoString).split("\n");
			for(String tmp : allList){
				if(tmp.length()>10){
					UserInfo newInfo = new UserInfo(tmp);
					allUserList.add(newInfo);
					if(newUserInfo == null){
						newUserInfo = newInfo;
					}
				}
			}
		}
		// With no stored user the query fields are written into a new, empty record.
		if(newUserInfo == null)
			newUserInfo = new UserInfo();
		password = helper.getData(CommandPool.passwordString);
		if(password == null)//若沒設定預設的，就初始化
			password = "";
		// The prompt to use a stored identity only appears when at least one record was parsed.
		if(allUserList.size()>0){
			askUserName();
		}
	}

	//**********************************************************************************************
	//*				MARK  		Android 生命週期的 Activity 函數
	//**********************************************************************************************
	@Override
	protected void onResume() {											// 回到前景時所呼叫的
		share.cf.nslog("on resume"); 
		super.onResume();
		// The continue flag is cleared by onUserLeaveHint, so returning after such an exit
		// restarts the shared state.
		if(!share.isContinue())
			share.restart();
	} 
	//手機從休眠回到程式時也會進入此
	@Override
	protected void onStart(){
		super.onStart();
		share.cf.startLog(context,"YOUR_ANALYTICS_API_KEY");
	}	
   
	@Override
	protected void onPause(){
		super.onPause();
		share.cf.nslog("pause");
		// backToMenu, returnSelectPage and the successful query callback set the flag first, so
		// those exits keep the session open.
		if(share.isGotoNextPage()==false){					//如果不能Next Page->表示強迫回Menu
			share.cf.stopLog();
			share.close();
		} 
	}

	//**********************************************************************************************
	//								按鈕控制區
	//**********************************************************************************************
	public void returnToMenu(View v)														// 離開此模組,回到上一個Activity		
	{
		backToMenu();
	}
	/**
	 * Marks the exit as chosen before finishing, and RESULT_OK tells the caller that this screen
	 * closed normally.
	 */
	private void backToMenu(){
		share.setGotoNextPage(true);
		setResult(Activity.RESULT_OK);
		finish();															// 回到上一個Activity Activity
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)							
	{  
		if((keyCode==KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_HOME)){  
			share.setGotoNextPage(true);
			backToMenu();
			// The key code is swapped so the superclass does not also treat this press as Back
			// after backToMenu has already finished the activity.
			keyCode = KeyEvent.KEYCODE_0;
		} 
		return super.onKeyDown(keyCode, event); 
	}	
	@Override
	protected void onUserLeaveHint () {
		super.onUserLeaveHint();
		// Leaving through the home screen or a similar user action without a chosen navigation
		// stops the continue flag and finishes with closeAndReset as the result.
		if(!share.isGotoNextPage()){
			share.setContinue(false);
			share.removeHandle();  
			setResult(CommandPool.closeAndReset);
			finish();
			share.cf.nslog("onUserLeaveHint");
		}
	}
	
	public void returnSelectPage() {
		Intent returnIntent = new Intent();
		share.setGotoNextPage(true);
		// The progress dialog is dismissed here only when isFromRemind is set.
		if(isFromRemind && (this.statusShower!= null && this.statusShower.isShowing())){
			this.statusShower.dismiss();
		}		
		finish();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 			// 處理 Activity回傳結果
	{  
		super.onActivityResult(requestCode, resultCode, data);  
		// The request code is not checked. Any RESULT_OK, which CPQRecordList returns from its
		// back and menu exits, also finishes this screen, so the user lands back before the input
		// form.
		switch(resultCode){
		case RESULT_OK: 
			finish();
			break;   
		default:
			break;
		} 
	}
	/**
	 * The button tag picks the action: 1 checks the fields and queries, 2 clears them, and any
	 * other tag leaves through returnSelectPage. The tag must be a numeric string or parseInt
	 * throws.
	 */
	public void allFunctionkButtonlistener(View v){
		int functionTag=Integer.parseInt(v.getTag().toString());
		switch(functionTag){
		case 1:// 驗證輸入並查詢
			inputParamenter.clear();	
			
			// The checks run in order (ID, year, month, day) and stop at the first failure. The
			// query starts only when dialogMessage is still empty, and the ID must be exactly 10
			// characters long.
			Button btn = (Button)base.findViewWithTag("1001");
			String dialogMessage = "";
			if(btn.getText().length()!=10){				
				if(btn.getText().length()!=10)
					dialogMessage="身分證長度不正確，請再確認一次";
				else
					dialogMessage="身分證驗證不正確，請檢查後再重新試一次";
					
			}
			else{			
				newUserInfo.setUserID(btn.getText().toString());
				btn = (Button)base.findViewWithTag("1002");			
				// The default of -1 makes an empty field fail the range check. The year is asked
				// for in the local calendar rather than the Western one, so 0 to 200 passes: 75 is
				// accepted and 1986 is rejected.
				int birthday_Year = -1;
				if(btn.getText().toString().length()>0)
					birthday_Year = share.cf.isNumeric(btn.getText().toString());
				if(birthday_Year>200||birthday_Year<0){
					if(btn.getText().length()>0)
						dialogMessage=String.format("您所輸入的年為%s,請輸入國曆年份，勿使用西元年或是空白",btn.getText());
					else
						dialogMessage="您所輸入的出生年為空白,請輸入國曆年份，勿使用西元年或是空白";
				}
				else{
					// Each part that passes is written into newUserInfo at once, so a later
					// failure leaves the earlier parts already changed on the record.
					newUserInfo.setBirthday_Year(birthday_Year);
					btn = (Button)base.findViewWithTag("1003");
					int birthday_Month = -1;
					if(btn.getText().toString().length()>0)
						birthday_Month = share.cf.isNumeric(btn.getText().toString());				
					// The month must be 1 to 12, so both 0 and 13 are rejected.
					if(birthday_Month>12||birthday_Month<1){
						if(btn.getText().length()>0)	
							dialogMessage=String.format("您所輸入的月份為%s,月份輸入不正確",btn.getText()); 
						else
							dialogMessage="請輸入出生月份";
					}
					else{						
						newUserInfo.setBirthday_Month(birthday_Month);
						btn = (Button)base.findViewWithTag("1004");
						int birthday_Day = -1;
						if(btn.getText().toString().length()>0)
							birthday_Day = share.cf.isNumeric((btn.getText().toString()));
						// Only the range 1 to 31 is checked here.
						if(birthday_Day>31||birthday_Day<1){
							if(btn.getText().length()>0)
								dialogMessage=String.format("您所輸入的出生日為%s,日期輸入不正確",btn.getText()); 	
							else
								dialogMessage="請輸入出生日";
						}
						else{						
							newUserInfo.setBirthday_Day(birthday_Day);
						}
					}
				}
			}
			if(dialogMessage.length()>0)
				ShowAlertDialog("驗證錯誤",dialogMessage);
			else{
				// The dialog can be cancelled by Back but not by an outside touch. Cancelling runs
				// cancel(true), which leaves this screen.
				this.statusShower = ProgressDialog.show(this, "查詢慢性處方箋","慢性處方箋查詢進行中，請稍候", true, true,
					new DialogInterface.OnCancelListener() {           
						public void onCancel(DialogInterface dialog) {
							cancel(true);         
						}        
					});
				statusShower.setCanceledOnTouchOutside(false);

				// The helper lives on the shared application object, so CPQRecordList later reads
				// the result from this same instance. An existing helper is reused with its
				// context pointed at this activity, and the outcome arrives through
				// callBackFunction.
				if(share.onLineBookingHelper==null)
					share.onLineBookingHelper = new OnLineBookingHelper(context);
				else
					share.onLineBookingHelper.setContext(context);
				share.onLineBookingHelper.startGetCPQList(context, newUserInfo);
			}	
			break;
		case 2:// 清除資料
			// Blanks the four buttons tagged 1001 to 1004 and resets their allInput flags.
			for(int a=0;a<4;a++){
				Button allData=(Button)base.findViewWithTag(String.valueOf(a+1001));
				allData.setText("");
				allInput[a]=0;
			}
			break;			
		default:
			returnSelectPage();	
				
		}    
	}
	//**********************************************************************************************
	//							內容設定控制
	//**********************************************************************************************
	int[] allInput={0,0,0,0};
	/**
	 * The tapped button's tag, 1001 to 1004, picks the prompt and the maximum length: 10 for the
	 * ID, 3 for the year and 2 each for month and day.
	 */
	public void inputDataDialog(View v){
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView =  li.inflate(R.layout.datainputdialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set dialog message
		alertDialogBuilder.setView(promptsView); 
		TextView text1=(TextView)promptsView.findViewById(R.id.textView1);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		int functionTag=Integer.parseInt(v.getTag().toString());
		switch(functionTag-1001){
		case 0://身分證
			text1.setText("   請輸入身分證號   ");
			userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
			break; 
		case 1:// 出生年       
			userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
			userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
			text1.setText("   請輸入國曆出生年   ");
			break;
		case 2:
			userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
			userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
			text1.setText("   請輸入出生月份   ");
			break;
		case 3:
			userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
			userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
			text1.setText("   請輸入出生日   ");
			break;
		default:
	
		}

		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("確定",                 
				new DialogInterface.OnClickListener() {        
					public void onClick(DialogInterface dialog,int id) {                        
						((Button)v).setText(userInput.getText().toString().toUpperCase(Locale.getDefault()));
						if(!userInput.getText().toString().trim().equals("")){
							allInput[Integer.parseInt(v.getTag().toString())-1001]=1;
						}
					}
				  }
			)
			.setNegativeButton("",
			      new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				        }
				  }
			);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	//**********************************************************************************************
	//********************************** 資料回傳區 ***********************************************
	protected void cancel(boolean value){
		statusShower.dismiss();
		returnSelectPage();
	}
	@Override
	public void callBackFunction(int function_ID) {
		if(statusShower!= null && statusShower.isShowing())
			statusShower.dismiss();
		switch(function_ID){
		case CommandPool.isGetCPQ_Finish:
			Intent intent = new Intent();	
			intent.setClass(this, CPQRecordList.class);			
			share.setGotoNextPage(true);	
			startActivityForResult(intent, 2014);
			break;
		case CommandPool.isGetCPQ_NoRecorder:
			ShowAlertDialog("查詢慢性處方箋回覆",share.onLineBookingHelper.getAlertMessage());
			break; 
		case CommandPool.isGetCPQ_ErrorMessage:
			ShowAlertDialog("查詢慢性處方箋回覆",share.onLineBookingHelper.getAlertMessage());
			break;
		}
	}
	/**
	 * The dialog is built inside runOnUiThread, so callers need not be on the UI thread. Its
	 * single button only closes it.
	 */
	private void ShowAlertDialog( final String title , final String message){
		if(statusShower!= null && statusShower.isShowing())
			statusShower.dismiss();
		this.runOnUiThread(new Runnable() {
            public void run() {          
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        		alertDialog.setTitle(title);
        		alertDialog.setMessage(message);  
        		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {          
        			public void onClick(DialogInterface dialog, int which) { 					
        			}			
        		};		   
        		// 設定Dialog按鈕
        		alertDialog.setNeutralButton("確定", deleteListener);   
        		alertDialog.show();	
            }
        });
	}
	
	//**********************************************************************************************
	//**********************************************************************************************
	private void askUserName(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("訊息提示");
		alertDialog.setMessage("請問是否以預設身份查詢慢性處方箋?");  		
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {          
			public void onClick(DialogInterface dialog, int which) { 					
				if(password.length()>0){
					askForPassword();
				}
				else if(allUserList.size()==1){ 
					newUserInfo = allUserList.get(0);
					initUserInfo();
				}
				else{
					selectUserInfo();
				}
			}			
		};		   
		// 設定Dialog按鈕
		alertDialog.setNeutralButton("確定", deleteListener);  
		alertDialog.setNegativeButton("取消", null);  
		alertDialog.show();
	}
	private void selectUserInfo(){
		// Holds one extra slot for manual entry at index allUserList.size(). Picking that slot
		// leaves the fields as they are.
		String[] user = new String[allUserList.size()+1];
		int index = 0;
		for(UserInfo info : allUserList){
			user[index] = info.toHideUserIDString()+" "+info.toHideBirthdayString();
			index++;
		}
		user[index] = "沒有我需要的資訊，我要自己輸入";
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("請選擇預設使用者資訊");
		alertDialog.setItems(user, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which!=allUserList.size()){
					newUserInfo = allUserList.get(which);
					initUserInfo();
				}
				
			}
		});
		alertDialog.create().show();
	}
	public void askForPassword(){
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView =  li.inflate(R.layout.datainputdialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set dialog message
		alertDialogBuilder.setView(promptsView); 
		TextView text1=(TextView)promptsView.findViewById(R.id.textView1);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
			
		text1.setText("   請輸入預設密碼   ");

		// set dialog message
		alertDialogBuilder
			.setCancelable(false)
			.setPositiveButton("確定",                 
				new DialogInterface.OnClickListener() {        
					public void onClick(DialogInterface dialog, int id) {                        

						// The typed text is upper-cased before it is compared with the stored
						// password. A wrong entry closes the dialog with nothing filled in and no
						// message.
						if(userInput.getText().toString().toUpperCase().equals(password)){
							if(allUserList.size()==1){
								newUserInfo = allUserList.get(0);
								initUserInfo();
							}
							else{
								selectUserInfo();
							}
						}
					}
				  }
			)
			.setNegativeButton("取消",
			      new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
				        }
				  }
			);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	/**
	 * Fills the buttons by resource ID, with the date parts written through String.valueOf, and
	 * leaves the allInput flags as they are.
	 */
	private void initUserInfo(){

		((Button)findViewById(R.id.idNO)).setText(newUserInfo.getUserID());
		
		((Button)findViewById(R.id.birthday_Year)).setText(String.valueOf(newUserInfo.getBirthday_Year()));
		((Button)findViewById(R.id.birthday_Month)).setText(String.valueOf(newUserInfo.getBirthday_Month()));
		((Button)findViewById(R.id.birthday_Day)).setText(String.valueOf(newUserInfo.getBirthday_Day()));
	}
}
