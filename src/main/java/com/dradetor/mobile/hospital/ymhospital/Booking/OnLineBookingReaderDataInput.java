/*
 * Collects a patient's ID number and birth year, month and day, then starts an online booking
 * query and routes its result. Each of the four input buttons (tags 1001 to 1004) opens a text
 * dialog, and the submit button checks the fields in order before handing a UserInfo to the shared
 * OnLineBookingHelper. The outcome comes back through callBackFunction, which either opens the
 * booking list page or, when the screen was opened with a "type" extra, passes the bookings to
 * RemindHelper. Stored profiles from the "setup" preferences can fill the form, behind an optional
 * password prompt. The gotoNextPage flag on the shared ApplicationShare tells onPause whether
 * leaving counts as in-app navigation or as leaving the app.
 */
package com.dradetor.mobile.hospital.ymhospital.Booking;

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
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;
import java.util.Locale;

public class OnLineBookingReaderDataInput extends CommonFunctionCallBackActivity {
    private ArrayList<String> inputParamenter;
    final Context context = this;
    /**
     * Progress dialog for the running query or reminder step; dismissed by callBackFunction,
     * cancel, the string ShowAlertDialog and returnSelectPage.
     */
    public ProgressDialog statusShower = null;
    /**
     * Chooses the reminder path over the booking list in callBackFunction.
     */
    private boolean isFromRemind;
    boolean isTest = false;
    private ApplicationShare share;
    private ArrayList<UserInfo> allUserList;
    private String password;
    private UserInfo newUserInfo;
    private RelativeLayout base;
    /**
     * One flag per input button, indexed by tag minus 1001; set to 1 when a dialog confirms
     * non-blank text, reset to 0 by the clear button.
     */
    int[] allInput={0,0,0,0};

    public void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinebookingreaderdatainput);

        share = (ApplicationShare) getApplication();

        // Starts false so that a pause counts as leaving the app until a navigation step sets it
        // to true.
        share.setGotoNextPage(false);
        newUserInfo=new UserInfo();

        inputParamenter = new ArrayList<>();
        base = (RelativeLayout) findViewById(R.id.base);


        // Only whether the extra exists matters; its value is never read.
        isFromRemind = getIntent().getStringExtra("type")!=null;
        SharedPerferenceHelper pHelper=new SharedPerferenceHelper(this,"setup");
        allUserList=new ArrayList<>();
        if (pHelper.getData(CommandPool.userInfoString)!=null){
            String userInfoString=pHelper.getData(CommandPool.userInfoString);
            // The stored string holds one profile per line; lines of 10 characters or fewer, such
            // as a trailing empty line, are skipped.
            String[] lines=userInfoString.split("\n");
            for (String s:lines){
                if (s.length()>10){
                    UserInfo userInfo=new UserInfo(s);
                    allUserList.add(userInfo);
                    if (newUserInfo==null) newUserInfo=userInfo;
                }
            }
        }
        password=pHelper.getData(CommandPool.passwordString);
        // An empty password means askUserName goes straight to the profile without a password
        // dialog.
        if (password==null) password="";
        // The default-profile prompt is offered only when at least one stored profile was parsed.
        if (allUserList.size()>0)askUserName();
    }



    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        if (!share.isContinue()) share.restart();
    }

    protected void onStart() {
        super.onStart();
        share.cf.startLog(this, "YOUR_ANALYTICS_KEY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // Any path that starts another screen or finishes on purpose must set gotoNextPage first,
        // or this branch stops logging and closes the shared state.
        if (!share.isGotoNextPage()) {
            share.cf.stopLog();
            share.close();
        }//isGotonextPage true on next page
    }

    public void returnToMenu(View v){
        backToMenu();
    }

    private void backToMenu() {
        // The flag must be set before finish so the following onPause does not close the shared
        // state.
        share.setGotoNextPage(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or home finishes this page with RESULT_OK, so the caller sees a normal return.
        if ((keyCode == KeyEvent.KEYCODE_BACK)|| (keyCode == KeyEvent.KEYCODE_HOME) ) {
            share.setGotoNextPage(true);
            backToMenu();
            // pass a plain key code on instead of back/home
            keyCode = 7;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving through home or recents without a flagged navigation marks the shared state as
        // not continuing and returns closeAndReset to the caller.
        if(!share.isGotoNextPage()){
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    public void returnSelectPage() {
        Intent i = new Intent();
        share.setGotoNextPage(true);
        // The progress dialog is dismissed here only on the reminder path; the finish below runs
        // in every case.
        if (isFromRemind) {
            if (statusShower != null) if (statusShower.isShowing()) statusShower.dismiss();
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child returning RESULT_OK, including the booking list started with request code
        // 2014, closes this page too, so OK unwinds the whole chain.
        if (resultCode == RESULT_OK) finish();
    }

    Bitmap bmImg;

    public void allFunctionkButtonlistener(View v) {

        // The button tag selects the action: 1 submits, 2 clears, and any other number leaves the
        // page.
        switch (Integer.parseInt(v.getTag().toString())) {

            // Fields are checked in order (ID, year, month, day), and each is checked only if the
            // one before passed, so only the first error is reported.
            case 1:
                String ErrorMessage="";
                inputParamenter.clear();
                Button button=(Button)base.findViewWithTag("1001");
                // The ID must be exactly 10 characters; for example "A123" gives a message quoting
                // length 4.
                if (button.getText().length() != 10) {
                    if (button.getText().length() != 10)
                        ErrorMessage = String.format("所輸入身分證長度為%d，長度不正確，請再確認一次", button.getText().length());
                    else
                        ErrorMessage = "身分證驗證不正確，請檢查後再重新試一次";
                }else {
                    // Fields are written into newUserInfo as they pass, so after a later failure
                    // the earlier fields are already set; when a stored profile was chosen, that
                    // profile object is the one being changed.
                    newUserInfo.setUserID(button.getText().toString());
                    button=(Button)base.findViewWithTag("1002");
                    int number=-1;
                    // A blank field keeps number at -1, which fails the range check and selects
                    // the blank-field message.
                    if (button.getText().toString().length()>0)number=share.cf.isNumeric(button.getText().toString());
                    // The year must be between 0 and 200: a Minguo year such as 85 passes, while a
                    // Western year such as 1996 is rejected.
                    if (number>200||number<0){
                        if (button.getText().length()>0)
                            ErrorMessage=String.format("您所輸入的年為%s,請輸入國曆年份，勿使用西元年或是空白",button.getText());
                        else
                            ErrorMessage="您所輸入的出生年為空白,請輸入國曆年份，勿使用西元年或是空白";
                    }else {
                        newUserInfo.setBirthday_Year(number);
                        button = (Button) base.findViewWithTag("1003");
                        number = -1;
                        if (button.getText().toString().length()>0) number = share.cf.isNumeric(button.getText().toString());
                        if (number > 12 || number < 1) {
                            if (button.getText().length()>0)
                                ErrorMessage = String.format("您所輸入的月份為%s,月份輸入不正確",button.getText());
                            else
                                ErrorMessage="請輸入出生月份";
                        }else {
                            newUserInfo.setBirthday_Month(number);
                            button = (Button) base.findViewWithTag("1004");
                            number = -1;
                            if (button.getText().toString().length()>0) number = share.cf.isNumeric(button.getText().toString());
                            // The day range 1 to 31 is checked apart from the month, so day 31
                            // with month 2 passes here.
                            if (number > 31 || number < 1) {
                                if (button.getText().length()>0)
                                    ErrorMessage = String.format("您所輸入的出生日為%s,日期輸入不正確",button.getText());
                                else
                                    ErrorMessage="請輸入出生日";
                            }else {
                                newUserInfo.setBirthday_Day(number);
                            }
                        }
                    }
                }
                if (ErrorMessage.length()>0){
                    ShowAlertDialog("驗證錯誤",ErrorMessage);
                }else {
                    // Cancelling the dialog with back calls cancel, which dismisses it and leaves
                    // the page; touching outside is disabled just below.
                    statusShower = ProgressDialog.show(this, "查詢掛號", "掛號查詢進行中，請稍候", true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            cancel(true);
                        }
                    });
                    statusShower.setCanceledOnTouchOutside(false);
                    // The helper lives on the shared application object and is reused; it is
                    // pointed at this activity before the query starts, and its result arrives in
                    // callBackFunction.
                    if (share.onLineBookingHelper == null) share.onLineBookingHelper = new OnLineBookingHelper(context);
                    else share.onLineBookingHelper.setContext(context);
                    share.onLineBookingHelper.startGetBookingList(context, newUserInfo);
                }
                break;
            case 2:
                // Empties the buttons tagged 1001 to 1004 and clears their flags in allInput.
                for (int i=0;i<4;i++) {
                    Button bb = (Button) base.findViewWithTag(String.valueOf(1001+i));
                    bb.setText("");
                    allInput[i] = 0;
                }
                break;
            default:
                returnSelectPage();
                break;
        }
    }

    public void inputDataDialog(final View v) {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.datainputdialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final TextView tv= (TextView) promptsView.findViewById(R.id.textView1);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        // Maps the tapped button's tag to an index from 0 to 3; any other tag leaves the dialog
        // with its default prompt and no filter.
        int i=Integer.parseInt(v.getTag().toString())-1001;
        switch (i){
            case 0:
                tv.setText("   請輸入身分證號   ");
                // The limit of 10 matches the exact length the submit check requires.
                userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                break;
            case 1:
                userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
                userInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
                tv.setText("   請輸入國曆出生年   ");
                break;
            case 2:
                userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
                tv.setText("   請輸入出生月份   ");
                break;
            case 3:
                userInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
                userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
                tv.setText("   請輸入出生日   ");
                break;
        }
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                ((Button) v).setText(userInput.getText().toString().toUpperCase(Locale.getDefault()));
                                if (!userInput.getText().toString().trim().equals(""))
                                    allInput[Integer.parseInt(v.getTag().toString())-1001]=1;
                            }
                        })
                .setNegativeButton("",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    protected void cancel(boolean cancel) {
        // Dismisses the progress dialog and then leaves through returnSelectPage; the boolean
        // argument is not read.
        statusShower.dismiss();
        returnSelectPage();
    }

    @Override
    public void callBackFunction( int backFunctionName) {
        // The progress dialog is closed first for every result code, including ones this switch
        // does not handle. A page that was left while the query ran acts on nothing.
        if (statusShower != null) if (statusShower.isShowing()) statusShower.dismiss();
        if (isFinishing()) return;
        switch (backFunctionName) {
            // The query finished; its bookings are read from the helper's getBackResult.
            case CommandPool.isGetStartOnlineBookingReader_Finish:
                if (isFromRemind) {
                    // A second progress dialog is shown on the UI thread while RemindHelper checks
                    // the bookings against the "RemindPlst" list, with this activity passed in.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<BookingItem> result = share.onLineBookingHelper.getBackResult();
                            statusShower = ProgressDialog.show(OnLineBookingReaderDataInput.this, "新增提醒", "新增提醒進行中，請稍候", true, true, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                            statusShower.setCanceledOnTouchOutside(false);
                            new RemindHelper("tempPushID",context,"RemindPlst").checkRemindList(OnLineBookingReaderDataInput.this, result);
                        }
                    });
                } else {
                    final ArrayList<BookingItem> result = share.onLineBookingHelper.getBackResult();
                    Intent ii = new Intent();
                    ii.setClass(this, OnLineBookingList.class);
                    ii.putParcelableArrayListExtra(CommandPool.onLinebookingReaderResult, result);
                    // The flag is set before the page starts so the onPause it causes does not
                    // close the shared state; the page's result comes back through
                    // onActivityResult.
                    share.setGotoNextPage(true);
                    startActivityForResult(ii, 2014);
                }
                break;
            // All three error codes share one alert whose text comes from the helper's
            // getAlertMessage.
            case CommandPool.isGet_Error:
            case CommandPool.isGetStartOnlineBookingReader_Error:
            case CommandPool.isGetStartOnLineBookingReader_NoRecorder:
                ShowAlertDialog("查詢掛號回覆",share.onLineBookingHelper.getAlertMessage());
                break;
        }
    }

    /**
     * 預約系統錯誤的相關回覆
     */
    private void ShowAlertDialog(final int type) {
        // Maps a numeric code to a fixed title and message and shows it on the UI thread; a code
        // with no case gives a dialog with only the OK button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                switch (type) {
                    case 0:
                        builder.setTitle("日期錯誤");
                        builder.setMessage("選擇時間已過，請重新選擇");
                        break;
                    case 1:
                        builder.setTitle("順序錯誤");
                        builder.setMessage("請先選擇看診日期");
                        break;
                    case 2:
                        builder.setTitle("請稍候");
                        builder.setMessage("目前尚未取得門診表，請稍候再試");
                        break;
                    case 3:
                        builder.setTitle("門診時間錯誤");
                        builder.setMessage("該時段無醫生門診資訊，請重新填寫");
                        break;
                    case 5:
                        builder.setTitle("傳輸錯誤");
                        builder.setMessage("目前無法完成註冊，可能是網路問題，請檢查網路設定或是稍候再試。");
                        break;
                    case 4:
                        builder.setTitle("日期錯誤");
                        builder.setMessage("選擇提示時間過久，請重新選擇");
                        break;
                    case 7:
                        builder.setTitle("日期錯誤");
                        builder.setMessage("查無該科別的日期，可能是選擇錯誤，請重新選擇");
                    case 8:
                        builder.setTitle("掛號失敗");
                        builder.setMessage("可能原因有. 1.開放預約號已滿,請掛現埸號. 2.當診可預約時間已超過,請掛現埸號. 3.該醫師請假或調整看診時段,請於門診時間電洽服務檯查詢");
                    default:
                        break;
                }
                builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

    }

    /**
     * The progress dialog is dismissed first, then the alert is built through runOnUiThread, so
     * this can be called from a callback that is not on the UI thread.
     */
    private void ShowAlertDialog(final String titleString, final String messageString) {
        if (statusShower != null)
            if (statusShower.isShowing())
                statusShower.dismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(titleString);
                builder.setMessage(messageString);
                builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Confirming goes to the password dialog when a password is stored; otherwise a single profile
     * fills the form at once and several profiles are offered as a list. Cancel leaves the form
     * empty.
     */
    private void askUserName(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息提示");
        builder.setMessage("請問是否以預設身份查詢掛號?");
        builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (password.length()>0) askForPassword();
                else {
                    if (allUserList.size()==1) {
                        newUserInfo=allUserList.get(0);
                        initUserInfo();
                    }else selectUserInfo();
                }
            }
        });
        builder.setNegativeButton("取消",null);
        builder.show();
    }

    private void selectUserInfo(){
        // The list holds one entry per profile plus a final manual-entry item; with two profiles,
        // items 0 and 1 select a profile and item 2 leaves the form untouched.
        final String[] listContent =  new String[allUserList.size()+1];
        int cnt=0;
        for (UserInfo info:allUserList){
            // Each entry joins the profile's toHideUserIDString and toHideBirthdayString with a
            // space.
            listContent[cnt]=info.toHideUserIDString()+" "+info.toHideBirthdayString();
            cnt++;
        }
        listContent[cnt]="沒有我需要的資訊，我要自己輸入";
        AlertDialog.Builder builder=new AlertDialog.Builder(OnLineBookingReaderDataInput.this);
        builder.setTitle("請選擇預設使用者資訊");
        builder.setItems(listContent, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which!=allUserList.size()){
                    newUserInfo=allUserList.get(which);
                    initUserInfo();
                }
            }
        });
        builder.create().show();

    }

    public void askForPassword() {
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.datainputdialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final TextView tv= (TextView) promptsView.findViewById(R.id.textView1);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);

        tv.setText("   請輸入預設密碼   ");
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The typed text is upper-cased and must equal the stored password
                                // exactly; a mismatch just closes the dialog and leaves the form
                                // empty.
                                if (userInput.getText().toString().toUpperCase().equals(password)){
                                    if (allUserList.size()==1) {
                                        newUserInfo=allUserList.get(0);
                                        initUserInfo();
                                    }else selectUserInfo();
                                }
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void initUserInfo() {
        // Copies newUserInfo into the four buttons found by view id; numbers are shown as plain
        // integers, so month 3 appears as "3". allInput is not changed here.
        Button b_uid=(Button)findViewById(R.id.idNO),b_birthday_year=(Button)findViewById(R.id.birthday_Year)
                ,b_birthday_month=(Button)findViewById(R.id.birthday_Month),b_birthday_day=(Button)findViewById(R.id.birthday_Day);

        b_uid.setText(newUserInfo.getUserID());
        b_birthday_year.setText(String.valueOf(newUserInfo.getBirthday_Year()));
        b_birthday_month.setText(String.valueOf(newUserInfo.getBirthday_Month()));
        b_birthday_day.setText(String.valueOf(newUserInfo.getBirthday_Day()));

    }

}
