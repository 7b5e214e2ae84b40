/*
 * Collects the fields of one clinic reminder in three steps and saves it through RemindHelper.
 * Step one is a date from a DatePickerDialog. The date filters bookingList into clinicHourLists,
 * and step two picks one entry from that list as nowSelectItem. Step three takes a register number
 * and a remind number from SelectNoDialog. Each step sets its flag in isReady, and step two is
 * refused until the date flag is set. The confirm button runs only when all three flags are set;
 * it copies step3 and the push token onto nowSelectItem, adds it to the remind list and finishes
 * with result 1001. The share flag gotoNextPage, set before every exit this class makes, decides
 * whether pausing or leaving closes the shared application state.
 */
package com.dradetor.mobile.hospital.ymhospital.Remind;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Activity behind the reminder setup screen; the button dispatch in functionButtom drives the
 * three steps.
 */
public class RemindDataSetup extends CommonFunctionCallBackActivity {
	int roomNO;
	private RelativeLayout base;
	private ApplicationShare share;
	private RemindHelper remindHelper;
	private BookingItem nowSelectItem;
	private ArrayList<BookingItem> clinicHourLists;
	private ArrayList<String>doctorList;
	private String maxDate;				//目前網站上的門診資料只有到這天
	/**
	 * Holds year, zero-based month, day of month and a weekday index where 0 is Sunday
	 * (DAY_OF_WEEK minus one).
	 */
	int[] step1 ={0,0,0,0};//year, month, day, week ,預約日期
	int[] step2 ={0,0,0};//Dept, Time,Doctor, 就診時段
	/**
	 * Holds the register number and remind number returned by SelectNoDialog, and also seeds that
	 * dialog when it is opened again.
	 */
	int[] step3 ={0,0};//掛號號碼, 提醒號碼
	/**
	 * One flag per step (date, clinic session, numbers); confirm requires their sum to be 3.
	 */
	int[] isReady={0,0,0};
	int id = 0;
	final Context context = this;
	/**
	 * Set to 0 in onCreate; getDayClinicHour reads it to choose the step-two background.
	 */
	private int nowType;//記錄一般門診或是急診
	public ProgressDialog statusShower = null;
	private ArrayList<BookingItem>bookingList;
	private ArrayList<String> backResult;
	private String[] items;
	private String registerNO;
	String remindString;
	String backDocName;
	private String pushID;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remindsetup);
		share =(ApplicationShare) getApplication();
		share.setGotoNextPage(false);
		nowType=0;
		base = (RelativeLayout) findViewById(R.id.baseLayout);
		clinicHourLists =new ArrayList<>();
		bookingList =new ArrayList<>();
		//要先setupToken
		pushID = context.getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).getString("token", "null");
        remindHelper = new RemindHelper(pushID, context, "RemindPlst");
        maxDate = share.getClinicHourList.getMaxDateString();
		bookingList.clear();
		for(ClinicItem item : share.getClinicHourList.getBookingList()){
			BookingItem temp = new BookingItem(item.toRemindString(),true);
			// Shifts each item's time index down by one, so the values compared with
			// getRemindNowDayTime and used to index CommandPool.timeList are one lower than those
			// built from the ClinicItem.
			temp.setTime(temp.getTime()-1);
			bookingList.add(temp);
		}
		doctorList = share.getClinicHourList.getDoctorList();
		/*將doctorList依照字串排序*/
		Collections.sort(doctorList, new Comparator<String>() {
		    @Override
		    public int compare(final String object1, final String object2) {
		        return  object1.compareTo(object2);
		    }
		});
        // All five buttons share one listener, which tells them apart by each view's tag rather
        // than by its id.
        int[] sub ={
				R.id.sure,
				R.id.cancel,
				R.id.step1,
				R.id.step2,
				R.id.step3,
        		};
		int num =sub.length;
		for(int i=0;i<num;i++){
			int a = sub[i];
			ImageButton temp = (ImageButton)findViewById(a);
			temp.setOnClickListener(functionButtom);
		}
	}

	@Override
	 protected void onResume() {
		share.cf.nslog("on resume");  
        
        super.onResume();  
        // When share reports it should not continue, the shared state is restarted on return to
        // this screen.
        if (!( share.isContinue())) {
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
		// Closes the shared state only when no in-app navigation set the flag; backToMenu sets it
		// first, so finishing through it does not close share.
		if (!share.isGotoNextPage()) {
			share.cf.stopLog();
			share.close();
		}
	}
	
	
	
	public void returnToMenu(View target){
		this.backToMenu();
	}
	private void backToMenu(){
		// Must be set before finish() so that the onPause that follows skips the stopLog and close
		// branch.
		share.setGotoNextPage(true);
		setResult(1001);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	    {
	        if(keyCode == KeyEvent.KEYCODE_BACK||keyCode == KeyEvent.KEYCODE_HOME)
	        {
	        	share.setGotoNextPage(true);
        		backToMenu();
        		//改傳一般按鍵，不再執行預設的返回處理
        		keyCode = KeyEvent.KEYCODE_0;
	        }
	        return super.onKeyDown(keyCode, event);
	 }

	@Override  
    protected void onUserLeaveHint() {  
     super.onUserLeaveHint();
     // Runs only when the user leaves without in-app navigation; the closeAndReset result signals
     // that the whole app should end.
     if (!(share.isGotoNextPage())) {
    	 
    	 //將watch dog關閉
    	 share.setContinue(false);
    	share.removeHandle();
    	 //帶回RESULTCODE表示要結束整個程式
    	 setResult(CommandPool.closeAndReset);
         finish();
         share.cf.nslog("onUserLeaveHint");
	}
    }
	private View.OnClickListener functionButtom = new View.OnClickListener() {
        //@Override
        public void onClick(View v) {
        	String targetTag = v.getTag().toString();
        	// The tag must parse as an integer; tag 3 and any other unlisted value fall to the
        	// default branch and return to the menu.
        	switch (Integer.valueOf(targetTag)) {
        	case 0://查看門診日期
        		getDate((ImageButton)v);
                break;
        	case 1://查看門診醫師
        		if (isReady[0]==1) {
            		getDoctorType1((ImageButton)v);
				}
        		else {
        			share.cf.showAlertDialog(context, "順序錯誤" , "請先選擇看診日期", 0);
				}
                break;
        	case 2://選掛號號碼
        		getNO((ImageButton)v);
        		break;
        	case 4://確定
    			int resultNO = 0;
    			// For example, flags {1,1,0} give 2, so the empty-field alert is shown instead of
    			// saving.
    			for (int i=0; i<isReady.length; i++) {
    				resultNO+=isReady[i];
    			}
    			if(resultNO==3){
    				// Copies the numbers and the token onto the item chosen in step two before the
    				// item is handed to remindHelper.
    				nowSelectItem.setRegisterNo(step3[0]);
    				nowSelectItem.setRemindNo(step3[1]);
    				nowSelectItem.setTokenString(pushID);
    				remindHelper.remindListAdd(nowSelectItem);
            		backToMenu();
    			}
    			else {
    				showInputNullAlertDialog();
				}
                break;
        	default:
                backToMenu();//btn_others_return_Click
                break;
			}
        	
        }
    };
    
    private void showInputNullAlertDialog() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("輸入錯誤");
		 builder.setMessage( "各選項都不可空白，不便之處還請見諒，謝謝");
         builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
          });
         builder.show();
	}
    protected void cancel( boolean success){
    	// statusShower must already be assigned before this is called, because it is dismissed
    	// here without a null check.
    	statusShower.dismiss();
    	backToMenu();
    }
	protected void getDate(final ImageButton button){
        //對話框的起始日期，預設為今日
    	Calendar start = Calendar.getInstance(Locale.TAIWAN);
    	Calendar temp = Calendar.getInstance(Locale.TAIWAN);
    	Date now = new Date();
    	temp.setTime(now);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
            	Calendar end = Calendar.getInstance();
            	// Only the date changes, so end keeps the current time of day; choosing today
            	// makes end slightly later than temp, giving a day difference of 0.
            	end.set(year, monthOfYear, dayOfMonth);
            	//與今天相差的天數
            	
            	long a = (end.getTimeInMillis()-temp.getTimeInMillis())/1000/60/60/24;
            	
            	if(temp.after(end)){
    		        share.cf.showAlertDialog(context,"日期錯誤", "選擇時間已過，請重新選擇",0);
    	        }
            	else if(a>60){
            		share.cf.showAlertDialog(context,"日期錯誤", "選擇提示時間過久，請重新選擇",0);
            	}
            	
            	else {
            		button.setBackgroundResource(R.drawable.booking0302);
            		TextView step1Text = (TextView) findViewById(R.id.step1Text);
            		step1Text.setTextColor(Color.WHITE);
            		step1Text.setText(String.valueOf(year)+"年"+String.valueOf(monthOfYear+1)+"月"+String.valueOf(dayOfMonth)+"日"+CommandPool.weekday[end.get(Calendar.DAY_OF_WEEK)]);
            		step1[0] = year;
            		step1[1] = monthOfYear;
            		step1[2] = dayOfMonth;
            		step1[3] = end.get(Calendar.DAY_OF_WEEK)-1;
            		if(step1[3]<0){
            			step1[3] = 7;
            		}
            		isReady[0]=1;
            		int week =end.get(Calendar.DAY_OF_WEEK)-1;
            		if(bookingList.isEmpty()){
                		share.cf.showAlertDialog(context,"請稍候", "目前尚未取得門診表，請稍候再試",0);
                	}
                	else {
                		// Month is passed one-based here, matching what BookingItem.getMonth is
                		// compared against.
                		getDayClinicHour(year, monthOfYear+1, dayOfMonth);
                	}	
            	}
            	
            }
        };
        if(step1[0]>0){
        	// The stored month is zero-based, so it is incremented to suit the yyyy-MM-dd pattern.
        	String tempDay = String.valueOf(step1[0])+"-"+String.valueOf(step1[1]+1)+"-"+String.valueOf(step1[2]);
        	SimpleDateFormat  temp1 = new SimpleDateFormat("yyyy-MM-dd");
			try {
				start.setTime(temp1.parse(tempDay));
			} catch (ParseException e) {
				e.printStackTrace();
			}
        }
        else {
        	start.setTime(now);
		}
        int year =  start.get(Calendar.YEAR);
        int month = start.get(Calendar.MONTH);
        int day =start.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(RemindDataSetup.this, listener, year, month,day);
        dialog.show();
	}
	//點選日期後取得該日所有門診時段
    private void getDayClinicHour(int year,int month,int day){
    	Boolean isExist =false;//看看是否有符合的診間
    	// Entries whose time index is below this value are excluded from the day's list.
    	int remindNo=AboutTimeClass.getRemindNowDayTime(year, month, day);//可提醒的最早時段
    	clinicHourLists.clear();
    	for(int i=0;i<bookingList.size();i++){
    		BookingItem temp=bookingList.get(i);
    		if(temp.getYear()==year&&temp.getMonth()==month&&temp.getDay()==day&&temp.getTime()>=remindNo){
        		clinicHourLists.add(temp);
        		isExist=true;
        	}
    	}
    	if(isExist){//有資料的情況下排序後顯示，並且清空下一步的欄位
    		Collections.sort(clinicHourLists,new Comparator<BookingItem>() {
  			  @Override
  			  public int compare(BookingItem o1, BookingItem o2) {
  			    // Compares the concatenated text, so time indices sort as strings: for one
  			    // department and doctor, "A10X" sorts before "A2X".
  			    return (String.format("%s%d%s", o1.getDeptName(),o1.getTime(),o1.getDocName())).compareTo((String.format("%s%d%s", o2.getDeptName(),o2.getTime(),o2.getDocName())));
  			  }
  			  });
    		ImageButton step2= (ImageButton) findViewById(R.id.step2);
    		if (nowType==0) {
    			step2.setBackgroundResource(R.drawable.abooking0400);
    		}
    		else{
        		step2.setBackgroundResource(R.drawable.bbooking0400);
    		}
    		//step2Text
    		TextView step2Text= (TextView) findViewById(R.id.step2Text);
    		step2Text.setTextColor(Color.WHITE);
    		step2Text.setText("");
    		// The step-two flag is cleared because the list changed, so a new session must be
    		// chosen before confirming.
    		isReady[1]=0;
    	}
    	else {//沒有可選擇的情況下，顯示訊息並重設日期狀態
    		// Clears the date flag so step two stays blocked until a date with sessions is picked.
    		isReady[0]=0;
    		share.cf.showAlertDialog(context,"門診時間錯誤", "該日期已經沒有可以設定提醒的門診資訊，請重新填寫", 0);
		}
    }
    protected void getDoctorType1(final ImageButton button){
    	// Labels are built in clinicHourLists order, so the dialog's which index maps straight
    	// back to the chosen item.
    	items = new String[clinicHourLists.size()];
    	for (int i = 0; i < clinicHourLists.size(); i++) {
    		BookingItem temp = clinicHourLists.get(i);
    		// getTime is used directly as an index into CommandPool.timeList, after the minus-one
    		// shift made in onCreate.
    		String timeTemp =CommandPool.timeList[temp.getTime()];
    		items[i] = String.format("%s %s %s",temp.getDeptName(),timeTemp,temp.getDocName());
		}
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("請選擇看診科別、時段與醫生");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nowSelectItem = clinicHourLists.get(which);
				//step2Text
	    		TextView step2Text= (TextView) findViewById(R.id.step2Text);
	    		step2Text.setText(String.format("%s %s",CommandPool.timeList[nowSelectItem.getTime()],nowSelectItem.getDocName()));
				ImageButton doctor = (ImageButton) findViewById(R.id.step2);
				doctor.setBackgroundResource(R.drawable.booking0402);
				isReady[1]=1;
			}
		 });
        AlertDialog alert = builder.create();
        alert.show();
    	
    	
    }
    //回呼時先關閉進度對話框
    @Override
    public void callBackFunction(int type){
    	super.callBackFunction(type);
    	// Any open progress dialog is dismissed first, whatever the result type.
    	if(statusShower!=null&&statusShower.isShowing())statusShower.dismiss();
    	switch(type){
		// These four failure codes share one alert; every other type gets only the base-class
		// handling.
		case CommandPool.isGetRegisterClinicList_False:
		case CommandPool.isGetRegisterClinicList_UnKnow:
		case CommandPool.isGetStartOnlineBookingStep1_Error:
		case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
			share.cf.showAlertDialog(context,"日期錯誤", "查無該科別的日期，可能是選擇錯誤，請重新選擇",0);
			break;
    	
    	}
    }
    
    protected void getNO(final ImageButton button){
	SelectNoDialog.OnSelectNoDialogListener listener = new SelectNoDialog.OnSelectNoDialogListener() {
	            @Override
	            public void backValue(int registNo,int remindNo) {
	            	button.setBackgroundResource(R.drawable.set040200);
	            	int[] id ={R.id.step3regist,R.id.step3remind};
	            	step3[0] = registNo;
	            	step3[1] = remindNo;
	            	int num =id.length;
	            	for(int i=0;i<num;i++){
	            		int a = id[i];
	            		TextView step3Text = (TextView)findViewById(a);
	            		step3Text.setTextColor(Color.WHITE);
	            		// The view ids are in the same order as step3, so index 0 shows the
	            		// register number and index 1 the remind number.
	            		step3Text.setText(String.valueOf(step3[i]));
	            	}	
	            	isReady[2]=1;
	            }
		};
	    // Passing the previous values reopens the dialog on the last choice; two zeros make it
	    // start at 1 and 1.
	    new SelectNoDialog(RemindDataSetup.this,listener,step3[0],step3[1]).show();
    }
}
