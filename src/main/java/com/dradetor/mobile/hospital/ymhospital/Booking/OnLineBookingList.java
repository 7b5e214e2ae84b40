/*
 * Shows the user's online outpatient bookings, taken from the shared application object's
 * onLineBookingHelper, in a list and lets the user cancel one. Tapping a row or the cancel button
 * stores nowSelectIndex and opens a confirm dialog. Confirming stores willCancelItem, shows a
 * progress dialog and starts the cancel request, whose outcome comes back through callBackFunction
 * as a CommandPool status. On success the booking's reminder is removed and the list is rebuilt;
 * error and empty cases show alerts, some of which close the screen. The shared gotoNextPage flag
 * tells the lifecycle handlers whether leaving is in-app navigation or the app going away.
 */
package com.dradetor.mobile.hospital.ymhospital.Booking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.RemindHelper;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;

public class OnLineBookingList extends CommonFunctionCallBackActivity
{
    private ApplicationShare share;
    /**
     * Progress dialog shown while a cancel request runs; it stays null until the first confirm,
     * which is why callBackFunction checks it before dismissing.
     */
    public ProgressDialog statusShower=null;
    final Context context = this;
    /**
     * Position in bookingList of the chosen row, or -1 when nothing is chosen; it is reset to -1
     * after a successful cancel.
     */
    int nowSelectIndex;
    RemindHelper remindHelper;
    /**
     * Captured when the cancel is confirmed, so the finish callback can still name the booking
     * after nowSelectIndex has been cleared.
     */
    private BookingItem willCancelItem;
    private String pushID;
    private MyCustomAdapter listBaseAdapter;
    private ListView base;
    private ArrayList<String> remindString;
    /**
     * The real data source for the list: the adapter reads rows from here by position and uses its
     * own string array only for the row count.
     */
    private ArrayList<BookingItem> bookingList;
       
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
             // Must run before setContentView, because Android rejects window features requested
             // after content is added.
             this.requestWindowFeature(Window.FEATURE_NO_TITLE);
             super.onCreate(savedInstanceState);
             setContentView(R.layout.onlinebookingreaderlist);
             share = (ApplicationShare)getApplication();  
             // Clearing the flag makes a later pause count as leaving the app unless a navigation
             // path sets it again.
             share.setGotoNextPage(false);
             getIntent();
             bookingList= share.onLineBookingHelper.getBackResult();

                   SharedPreferences remindPlst=context.getSharedPreferences("RemindPlst", MODE_PRIVATE);
                 // When no token has been stored, pushID becomes the literal string "null".
                 pushID=remindPlst.getString("token","null");
                   remindHelper=new RemindHelper(pushID,this,"RemindPlst");
                   // Loads the stored reminders before any cancel can call remindListRemove.
                   remindHelper.remindListReader();
            remindString=new ArrayList<String>();
           base=(ListView)findViewById(R.id.base);
           base.setOnItemClickListener(new AdapterView.OnItemClickListener() 
           {                               
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
                {
                    // Kept on the activity because the confirm dialog's button later reads
                    // bookingList.get(nowSelectIndex).
                    OnLineBookingList.this.nowSelectIndex=position;
                    view.setSelected(true);
                    BookingItem item=bookingList.get(nowSelectIndex);

                    OnLineBookingList.this.makeSureCancelBooking(item); 

                }
        });
        // No row is selected until the user taps one, so the cancel button does nothing yet.
        this.nowSelectIndex=-1;
        addNewItem();
    }
	
	
    /**
     * Called when the user cancels the progress dialog.
     */    
    protected void cancel(boolean forceStop)
    {
        // Reached when the user backs out of the progress dialog; the screen then closes with
        // RESULT_OK.
        statusShower.dismiss();
        returnSelectPage();
    }    
    
    
    @Override
    protected void onResume()
    {                   
        this.share.cf.nslog("on resume");
        super.onResume();  
        // The continue flag is cleared by onUserLeaveHint, so coming back after the user left the
        // app restarts the shared state.
        if (share.isContinue()==false)
        {
            share.restart();
        }         
    }
   
    @Override
    protected void onStart()
    {
        super.onStart();
        String apiKey="YOUR_ANALYTICS_KEY";
        share.cf.startLog(context,apiKey);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();  
        this.share.cf.nslog("pause");
        // Logging is stopped and the shared object closed only when the pause is not an in-app
        // navigation.
        if (share.isGotoNextPage()==false)
        {
            share.cf.stopLog();  
            share.close();  
        }   
    }

    public void returnToMenu(View view)
    {
        backToMenu();
    }  
    
    
    private void backToMenu()
    {
          share.setGotoNextPage(true);             
          this.setResult(RESULT_OK);            
          finish();   
    }
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK||keyCode==KeyEvent.KEYCODE_HOME)
        {
            share.setGotoNextPage(true);
            backToMenu();
            // Replacing the key code means super does not run its default back handling on an
            // activity that backToMenu has already finished.
            keyCode=KeyEvent.KEYCODE_0;
        }      
        return super.onKeyDown(keyCode, event);
    }    
    
    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // When the user leaves by Home or a task switch rather than in-app navigation, the app is
        // marked not to continue and the screen finishes with closeAndReset.
        if (share.isGotoNextPage()==false)
        {
            share.setContinue(false);    
            share.removeHandle();
            this.setResult(CommandPool.closeAndReset); 
            finish(); 
            share.cf.nslog("onUserLeaveHint");  
        }             
    }   

    
    private void makeSureCancelBooking(BookingItem item)
    {       
        // Both %d fields need integer month and day values, or String.format throws
        // IllegalFormatConversionException.
        ShowAlertDialog777("取消掛號確認",String.format("確定要取消 %d月%d日 %s%s醫師 的門診預約掛號?",item.getMonth(),item.getDay(),item.getDeptName(),item.getDocName()));
    }
    
    public void allFunctionkButtonlistener(View view)
    {
        // The view tag must be a numeric string, or parseInt throws NumberFormatException; every
        // tag except 1014 leaves the screen.
        int target=Integer.parseInt(view.getTag().toString());
        if (target!=1014)
        {
            this.returnSelectPage();                                     
        }
        else if ((nowSelectIndex>-1)&&(bookingList.size()!=0))
        {
            this.makeSureCancelBooking(bookingList.get(nowSelectIndex));
        }
    } 
    
    private void returnSelectPage()
    {
        share.setGotoNextPage(true);
        this.setResult(RESULT_OK);
        finish();
    }
    private void addNewItem()
    {
        String[] items;
        // The array holds only nulls and gives ArrayAdapter its count; for example, three bookings
        // give three null strings and so three rows, each filled from bookingList in getView.
        items=new String[bookingList.size()];               
        // A new adapter is built on each call, so calling this again is how the list is refreshed.
        listBaseAdapter=new MyCustomAdapter(this,R.layout.bookingreaderitem,items);  
        base.setAdapter(listBaseAdapter); 
    }
    
    @Override
    public void callBackFunction(int status)
    {
        super.callBackFunction(status);
        switch (status)
        {
            // Both cancel failures show the helper's own message and keep the user on the list.
            case CommandPool.isGetStartOnlineBookingCancal_Error: 
            case CommandPool.isGetStartOnlineBookingCancal_InternalError: 
                if (this.statusShower!=null)
                    if (statusShower.isShowing())
                        statusShower.dismiss();                
                this.ShowAlertDialog("取消掛號回覆", share.onLineBookingHelper.getAlertMessage());
                break;                
            case CommandPool.isGetStartOnlineBookingReader_Error:
                if (statusShower!=null)
                    if (statusShower.isShowing())
                        statusShower.dismiss(); 
                // A read failure shows a fixed message and keeps the screen open.
                this.ShowAlertDialog("取消掛號回覆", "讀取掛號失敗，請稍後再試。");                            
                break;
            case CommandPool.isGetStartOnLineBookingReader_NoRecorder:
                if (statusShower!=null)
                    if (statusShower.isShowing())
                        statusShower.dismiss(); 
                // No records: the helper's message is shown, and pressing OK closes the screen.
                this.ShowAlertDialogReturn("取消掛號回覆", share.onLineBookingHelper.getAlertMessage());                            
                break;
            case CommandPool.isGetStartOnlineBookingReader_Finish:
                if (statusShower!=null)
                    if (statusShower.isShowing())
                        statusShower.dismiss();  
                // Reloads the list from the helper; a non-empty result rebuilds the rows, while an
                // empty one shows a notice and closes on OK.
                bookingList=share.onLineBookingHelper.getBackResult();
                if (bookingList.size() > 0) 
                {
                    addNewItem();                
                }
                else this.ShowAlertDialogReturn("取消掛號回覆", "目前查不到您的掛號資訊。");
                break;
            case CommandPool.isGetStartOnlineBookingCancal_Finish: 
                // The reminder is removed through willCancelItem with the push token attached,
                // because nowSelectIndex is cleared on the next line.
                willCancelItem.setTokenString(pushID);
                remindHelper.remindListRemove(willCancelItem);
                nowSelectIndex=-1;
                if (statusShower!=null)
                    if (statusShower.isShowing())
                        statusShower.dismiss();               
                // The size check uses bookingList as it is held now; it is not re-read from the
                // helper in this branch.
                if (bookingList.size() > 0) 
                {
                    // The adapter rebuild is posted to the UI thread because a ListView may only
                    // be changed there.
                    this.runOnUiThread(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            addNewItem();
                        }
                    });
                }
                else this.ShowAlertDialogReturn("取消掛號回覆", "查無可取消的掛號\n這裡僅會列出經由網路掛號(本系統)處理的資料，\n您如不是透過網路掛號處理的掛號(如:語音掛號,人工掛號)，請以電話查詢。");
                break;
        }
    }
    
    /**
     * Adapter whose rows come from the outer bookingList by position rather than from its own
     * strings, so bookingList must hold at least as many items as the array given at construction.
     */
    public class MyCustomAdapter extends ArrayAdapter<String>
    {          
        public MyCustomAdapter(Context context, int resource, String[] objects) 
        {
            super(context, resource, objects);
        } 
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {            
            // A fresh row view is inflated for every position; convertView is not reused.
            View viewitem = getLayoutInflater().inflate(R.layout.bookingreaderitem, parent, false);
            BookingItem item=bookingList.get(position);            
            // The row's text views are found by the tags "2001" to "2006" in the bookingreaderitem
            // layout.
            TextView tv=viewitem.findViewWithTag("2001");
            tv.setText(String.format("%d",item.getRegisterNo()));
            tv=viewitem.findViewWithTag("2002");
            tv.setText(String.format("%d年%d月%d日",item.getYear(),item.getMonth(),item.getDay()));
            tv=viewitem.findViewWithTag("2003");
            // getTime is used as an index into CommandPool.timeList, so it must be within that
            // array's range or an ArrayIndexOutOfBoundsException is thrown.
            tv.setText(CommandPool.timeList[item.getTime()]);
            tv=viewitem.findViewWithTag("2004");
            tv.setText(item.getDeptName());
            tv=viewitem.findViewWithTag("2005");
            tv.setText(item.getRoomID());
            tv=viewitem.findViewWithTag("2006");
            tv.setText(item.getDocName());    
            return viewitem;                   
        }
    }
        
    /**
     * One-button notice posted through runOnUiThread so callBackFunction can call it from any
     * thread; pressing the button only dismisses it.
     */
    private void ShowAlertDialog(String title,String textMessage)
    {   
        final String titleString=title;
        final String textMessageString=textMessage;
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {        
                final AlertDialog.Builder builder2=new AlertDialog.Builder(context);
                builder2.setTitle(titleString);
                builder2.setMessage(textMessageString);
                builder2.setNeutralButton("確定",
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {                          
                        }
                    }
                );
                builder2.show();
            }
        });
    }    
    /**
     * Confirm dialog for a cancel: "離開" only dismisses, while "確定取消" starts the request for the
     * row at nowSelectIndex.
     */
    private void ShowAlertDialog777(String title,String textMessage)
    {   
        final String titleString=title;
        final String textMessageString=textMessage;
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {        
                final AlertDialog.Builder builder2=new AlertDialog.Builder(context);
                builder2.setTitle(titleString);
                builder2.setMessage(textMessageString);
                builder2.setPositiveButton("離開",
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {                            
                        }
                    }
                );
                builder2.setNeutralButton("確定取消",
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {                            
                            // The progress dialog is indeterminate and cancelable, so the back key
                            // cancels it and runs cancel(true), which closes the screen.
                            statusShower=ProgressDialog.show(context, "取消掛號", "取消掛號作業進行中，請稍候",true,true,
                            new DialogInterface.OnCancelListener() 
                            {
                                @Override
                                public void onCancel(DialogInterface dialog) 
                                {
                                    cancel(true);
                                }
                            });
                            willCancelItem=(BookingItem)(bookingList.get(nowSelectIndex));
                            // Only the back key, not a touch outside, can cancel the progress
                            // dialog.
                            statusShower.setCanceledOnTouchOutside(false);
                            
                            // The helper gets this context before the request starts, so its
                            // results reach this activity's callBackFunction.
                            share.onLineBookingHelper.setContext(context);
                            share.onLineBookingHelper.startCancalBooking(context,(BookingItem)(bookingList.get(nowSelectIndex)));    
                        }
                    }
                );
                builder2.show();
            }                    
                    
        });
    }                
    
    /**
     * Notice whose only button closes the screen through returnSelectPage; it is used when there
     * is nothing left to show.
     */
    private void ShowAlertDialogReturn(String title,String textMessage)
    {   
        final String titleString=title;
        final String textMessageString=textMessage;
        this.runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {        
                final AlertDialog.Builder builder2=new AlertDialog.Builder(context);
                builder2.setTitle(titleString);
                builder2.setMessage(textMessageString);
                builder2.setNeutralButton("確定",
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {                            
                            returnSelectPage();
                        }
                    }
                );
                builder2.show();
            }
        });      
    }        
}
