/*
 * Shows the saved appointment reminders as a list, with one extra final row holding two buttons:
 * one adds a reminder by hand and the other adds one from a booking lookup. RemindHelper reads the
 * reminders into memory, and the adapter builds one row more than the reminder count, using
 * totalItmeCount to spot the add row. Tapping a reminder stores its position and opens a
 * confirmation dialog; confirming removes that item while a progress dialog shows. The shared
 * gotoNextPage flag is set before in-app navigation so that onPause and onUserLeaveHint do not
 * close the shared session. Coming back from a child page rereads the reminders and rebuilds the
 * list.
 */
package com.dradetor.mobile.hospital.ymhospital.Remind;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;

public class RemindDataList extends CommonFunctionCallBackActivity {
    private ListView  base;
    /**
     * Number of real reminders, which is also the position of the add row.
     */
    private int totalItmeCount;
    /**
     * Position of the last tapped reminder, read later by the dialog's confirm button; reset to -1
     * whenever the list is reloaded.
     */
    private int nowSelectIndex;
    /**
     * Progress dialog shown while a removal runs; addNewItem or cancel dismiss it.
     */
    public ProgressDialog statusShower = null;
    RemindHelper remindHelper;
    private ApplicationShare share;
    final Context context = this;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commonview);
        share = (ApplicationShare)getApplication();
        share.setGotoNextPage(false);
        // Without a device token the helper is built with the fixed id "tempPushID" instead.
        if(share.fcmHelper.getDeviceToken() == null)
            remindHelper = new RemindHelper("tempPushID",this,"RemindPlst");
        else
            remindHelper = new RemindHelper(share.fcmHelper.getDeviceToken(),this,"RemindPlst");
        // 先讀出已存的提醒資料
        remindHelper.remindListReader();
        totalItmeCount = remindHelper.getAllremind().size();
        nowSelectIndex = -1;
        base = (ListView)  findViewById(R.id.base);
        base.setOnItemClickListener(new AdapterView.OnItemClickListener()   {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
                nowSelectIndex = position;
                BookingItem nowitem = remindHelper.getAllremind().get(nowSelectIndex);
                // The dialog text names the month, day, department and doctor, and warns that only
                // the reminder is cancelled, not the appointment.
                String message = String.format("確定要取消 %d月%d日 %s%s醫師 的門診預約掛號?\n" +
                        "請注意，本功能僅為取消提醒，並不會取消門診，若是要取消門診掛號，請至\"查詢掛號\"功能取消。",
                        nowitem.getMonth(),nowitem.getDay(),nowitem.getDeptName(),nowitem.getDocName());
                ShowAlertDialog777("取消提醒",message);
            }
        });
        addNewItem();
    }
    @Override
    protected void onResume(){
        share.cf.nslog("on resume");
        super.onResume();
        // A shared session marked as not continuing is restarted when this page comes back.
        if(!share.isContinue())
            share.restart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        share.cf.startLog(context, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onPause(){
        super.onPause();
        share.cf.nslog("pause");
        // The flag is false only when leaving the app rather than moving between its pages, so
        // logging stops and the shared session closes only then.
        if(share.isGotoNextPage() == false) {
            share.cf.stopLog();
            share.close();
        }
    }
    public void returnToMenu(View view) {

        backToMenu();
    }
    private void backToMenu()
    {
        share.setGotoNextPage(true);
        // Result code 1001 tells the calling page that the user returned to the menu.
        setResult(1001);
        finish();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //  KEYCODE_HOME : 3, KEYCODE_BACK : 4
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            share.setGotoNextPage(true);
            backToMenu();
            // Swapping the key code means the superclass no longer sees a back or home press,
            // because backToMenu has already finished the activity.
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves by some means other than in-app navigation; it marks the
        // session as not continuing and returns closeAndReset to the caller.
        if(share.isGotoNextPage() == false ) {
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 從另一頁回來，重新讀取提醒資料
        remindHelper.remindListReader();
        totalItmeCount = remindHelper.getAllremind().size();
        nowSelectIndex = -1;
        addNewItem();
    }
    protected void cancel(boolean fromUser)  {
        // Reached when the removal progress dialog is cancelled, so cancelling a removal also
        // leaves this page.
        statusShower.dismiss();
        backToMenu();
    }
    /**
     * Only the length of the backing array matters; its entries are all null. Each call inflates a
     * fresh row and ignores convertView.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.reminditem, parent, false);
            // With 3 reminders there are rows 0 to 3, and row 3 hides the memo area and shows the
            // two add buttons.
            if(position == totalItmeCount) {
                // 最後一列為新增提醒的按鈕
                LinearLayout view1 = (LinearLayout)row.findViewById(R.id.memoArea);
                view1.setVisibility(View.GONE);
                ImageButton addNewRemind  = (ImageButton)row.findViewById(R.id.addNewRemind);
                addNewRemind.setVisibility(View.VISIBLE);
                addNewRemind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToNextPage();
                    }
                });
                ImageButton addNewRemindFromBooking = (ImageButton)row.findViewById(R.id.addNewRemindFromBooking);
                addNewRemindFromBooking.setVisibility(View.VISIBLE);
                addNewRemindFromBooking.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       getBookingList();
                    }
                });
            }
            else {
                // 在這邊把資料都填上
                BookingItem nowitem = remindHelper.getAllremind().get(position);
                TextView remindIndex = (TextView)row.findViewById(R.id.remindIndex);
                // The label is 1-based, so row 0 reads "提醒 1".
                remindIndex.setText(String.format("提醒 %d",position+1));
                TextView dateString = (TextView)row.findViewById(R.id.dateString);
                int nowyear = nowitem.getYear();
                // A stored year below 1000 gets 1911 added, so 113 becomes 2024.
                if(nowyear < 1000)
                    nowyear += 1911;
                // Builds a date such as "2024,03,05"; the result is used as a 1-based index into
                // dayList, hence the minus one.
                int weekNumber = AboutTimeClass.getWeekOfDay(String.format("%04d,%02d,%02d",nowyear,nowitem.getMonth(),nowitem.getDay()));
                dateString.setText(String.format("%d年%d月%d日 星期%s",nowyear,nowitem.getMonth(),nowitem.getDay(),
                        CommandPool.dayList[weekNumber-1]));
                TextView timeString = (TextView)row.findViewById(R.id.timeString);
                // The stored time value is an index into timeList.
                timeString.setText(CommandPool.timeList[nowitem.getTime()]);
                TextView deptName = (TextView)row.findViewById(R.id.deptName);
                deptName.setText(nowitem.getDeptName());
                TextView docName = (TextView)row.findViewById(R.id.docName);
                docName.setText(String.format("%s 醫師",nowitem.getDocName()));
                TextView registerNo = (TextView)row.findViewById(R.id.registerNo);
                registerNo.setText(String.format("看診號碼: %d",nowitem.getRegisterNo()));
                TextView remindNo = (TextView)row.findViewById(R.id.remindNo);
                remindNo.setText(String.format("提醒號: %d",nowitem.getRemindNo()));
            }
            return row;
        }
    }

    public void addNewItem()  {
        // Dismisses any removal progress dialog still showing before the list is rebuilt.
        if(statusShower != null && statusShower.isShowing())  statusShower.dismiss();
        // One slot more than the reminder count, for the add row.
        String[] values = new String[remindHelper.getAllremind().size()+1];
        totalItmeCount = values.length - 1;
        // The layout id given here is not used for rows, because getView inflates reminditem
        // itself.
        MyCustomAdapter gertMyCustomAdapter = new MyCustomAdapter(this, R.layout.registerlistitem, values);
        base.setAdapter(gertMyCustomAdapter);
    }
    private void goToNextPage(){
        // Set before starting the child page so that onPause keeps the shared session open.
        share.setGotoNextPage(true);
        Intent intent = new Intent();
        intent.setClass(this, RemindDataSetup.class);
        startActivityForResult(intent, 0);
    }
    private void getBookingList(){
        share.setGotoNextPage(true);
        Intent intent = new Intent();
        intent.setClass(this, OnLineBookingReaderDataInput.class);
        intent.putExtra("type","123");
        startActivityForResult(intent, 0);
    }
    private void ShowAlertDialog777(String title, String body)   {
        AlertDialog.Builder ad2=new AlertDialog.Builder(this);
        ad2.setTitle(title);
        ad2.setMessage(body);
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The item is looked up when confirm is pressed, using the position stored by the
                // row click.
                BookingItem nowsele = remindHelper.getAllremind().get(nowSelectIndex);
                cancalRemindItem(nowsele);
            }
        };
        DialogInterface.OnClickListener notsure = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        };
        // The positive button carries the "取消" label and does nothing; the neutral "確定" button
        // performs the removal.
        ad2.setPositiveButton("取消",notsure);
        ad2.setNeutralButton("確定",ok);
        ad2.show();
    }
    private void cancalRemindItem(BookingItem remindItem)   {
            // Indeterminate and cancellable; cancelling calls cancel(true), which returns to the
            // menu.
            statusShower =  ProgressDialog.show(this, "刪除提醒","刪除提醒作業進行中，請稍候",true,true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    }
            );
        // A touch outside cannot dismiss the dialog, so only an explicit cancel ends it early.
        statusShower.setCanceledOnTouchOutside(false);
        // The removal is handed to the helper with this activity; what happens after it completes
        // is handled there.
        remindHelper.remindListRemove(this,remindItem);
    }

}
