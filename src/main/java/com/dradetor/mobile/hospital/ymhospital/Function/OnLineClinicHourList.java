/*
 * Shows the online clinic timetable for one department and lets the user start a booking from it.
 * onCreate reads the department's entries from the shared application object. showDateSelectItem
 * builds one button per date key, and showItemDetail turns the chosen date's entries into list
 * rows, with a header before each time slot; MyCustomAdapter draws these rows plus a trailing memo
 * row. Tapping a bookable doctor row opens a confirmation dialog, startAskBookingList fetches the
 * booking list, and callBackFunction matches the chosen entry against it before opening the data
 * input page. The gotoNextPage flag on the shared object tells onPause and onUserLeaveHint whether
 * leaving the screen is in-app navigation or the user leaving the app.
 */
package com.dradetor.mobile.hospital.ymhospital.Function;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingSetupDataInput;
import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.GetBookingListTable;
import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class OnLineClinicHourList extends CommonFunctionCallBackActivity {
    /**
     * Entry the user confirmed in askForSureBookingDialog; its check string is later matched
     * against the fetched booking list.
     */
    private ClinicItem targetClinicItem;
    /**
     * Entries of the shown department grouped by a date key; the first entry of each list supplies
     * the date printed on that key's button.
     */
    private HashMap<String, ArrayList<ClinicItem>> nowShowClinicList;
    /**
     * Rows of the list for the selected date: header items whose time is above 40, mixed with real
     * entries. The adapter draws one extra footer row past the end.
     */
    private ArrayList<ClinicItem> nowShowListItemByType;
    /**
     * Keys of nowShowClinicList sorted as strings; a date button's index into this list equals its
     * tag minus 1000.
     */
    private ArrayList<String> itemKeys;
    private String nowShowDeptName;
    /**
     * Booking list entry matching targetClinicItem, handed to the data input page.
     */
    private BookingItem targetBookingItem;
    private String registerNo;
    /**
     * Progress dialog shown while the booking list loads; it stays null until startAskBookingList
     * runs, which is why most uses check it first.
     */
    private ProgressDialog statusShower;
    private int[] allItems;
    private ListView base;
    /**
     * Index into itemKeys of the date button that is currently highlighted.
     */
    private int nowSelect;
    private int layoutType;
    private ApplicationShare share;
    private int nowShowIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.onlinebookinglist);
        share = (ApplicationShare) getApplication();
        share.setGotoNextPage(false);
        nowShowDeptName = getIntent().getStringExtra(CommandPool.departSelectType);
        nowShowClinicList = new HashMap<>();
        nowShowListItemByType = new ArrayList<>();
        itemKeys = new ArrayList<>();
        share.cf.nslog(nowShowDeptName);
        // Replaces the empty map created above with the department's map from the shared timetable
        // data; the cast is unchecked.
        nowShowClinicList = (HashMap<String, ArrayList<ClinicItem>>) share.getClinicHourList.getClinicHourLst().get(nowShowDeptName);
        base = (ListView) findViewById(R.id.base);
        base.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Set on every tap, so a later onPause treats leaving as in-app navigation and
                // keeps the shared state open.
                share.setGotoNextPage(true);
                // the last row is the memo footer and has no clinic item
                if (i >= nowShowListItemByType.size()) {
                    return;
                }
                ClinicItem e = nowShowListItemByType.get(i);
                // A row is bookable only when it has a doctor name and its memo does not contain
                // 額滿; any other tap does nothing.
                if (e.getDocName() != null && e.getMemo().indexOf("額滿") == -1) {
                    // Same-day entries are refused with dialog 10; any other date goes to the
                    // confirmation dialog.
                    if(!AboutTimeClass.isToday(e.getYear(), e.getMonth(), e.getDay())) {
                        askForSureBookingDialog(e);
                    }
                    else {
                        ShowAlertDialog(10);
                    }
                }
            }
        });
        showDateSelectItem();
    }

    /**
     * Runs when the user cancels the progress dialog, leaving the screen instead of waiting for
     * the booking list.
     */
    protected void cancel(boolean manuallyCancelled) {
        statusShower.dismiss();
        backToMenu();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        // Restarts the shared state after an earlier onUserLeaveHint cleared the continue flag.
        if (!share.isContinue()) {
            share.restart();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        share.cf.startLog(this, "YOUR_ANALYTICS_KEY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // Closes the shared state unless the pause comes from moving to another screen of the app,
        // which sets gotoNextPage beforehand.
        if (!share.isGotoNextPage())
        {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            share.setGotoNextPage(true);
            backToMenu();
            // The key code is replaced so the superclass does not act on the back key again after
            // finish has already been called.
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Acts only when the user leaves on their own: the app is marked not to continue, its
        // handle is removed, and closeAndReset is returned to the caller.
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
        // Clears any progress dialog still showing when a started activity returns.
        if (statusShower != null && statusShower.isShowing())
            statusShower.dismiss();
    }

    @Override
    public void callBackFunction(int function_ID, String errorMessage) {
        switch (function_ID) {
            // Timetable data has arrived, so the date buttons and the list are rebuilt before the
            // progress dialog closes.
            case CommandPool.getClinicHourListData:
                showDateSelectItem();
                if (statusShower != null && statusShower.isShowing())
                    statusShower.dismiss();
                break;
            case CommandPool.isGetStartOnlineBookingStep1_Error:
                ShowAlertDialog(11);
                break;
            case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
                ShowAlertDialog(8);
                break;
        }
    }

    /**
     * Moves the selected state from the button at allItems[nowShowIndex - 1] to the tapped button,
     * whose tag holds a 1-based index, and then redraws the current date.
     */
    private View.OnClickListener showPage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = Integer.parseInt(view.getTag().toString());
            if (nowShowIndex != index) {
                ImageButton btn = (ImageButton) findViewById(allItems[nowShowIndex - 1]);
                btn.setSelected(false);
                nowShowIndex = Integer.parseInt(view.getTag().toString());
                ((ImageButton) view).setSelected(true);
                showItemDetail(nowSelect);
            }
        }
    };

    /**
     * Builds the horizontal date bar in functionLayout. For each sorted key it adds a
     * RelativeLayout holding an ImageButton background, with year, month-day and weekday labels on
     * top, followed by a 4-pixel spacer. It then shows the first date's list. New views are
     * appended to whatever functionLayout already holds.
     */
    private void showDateSelectItem() {
        FrameLayout.LayoutParams functionLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        functionLayoutParams.gravity = Gravity.CENTER;
        functionLayoutParams.setMargins(0, 0, 10, 0);

        FrameLayout.LayoutParams splitLayoutParams = new FrameLayout.LayoutParams(4, LayoutParams.WRAP_CONTENT);
        splitLayoutParams.gravity = Gravity.CENTER;

        BitmapDrawable o = (BitmapDrawable) getResources().getDrawable(R.mipmap.timetable02);
        // Labels take the width of the timetable02 image so the text stays within the button
        // background.
        int imgSize = o.getIntrinsicWidth();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(imgSize, LayoutParams.WRAP_CONTENT);
        textParams.topMargin = 2;
        textParams.bottomMargin = 2;
        textParams.gravity = Gravity.CENTER;

        LinearLayout.LayoutParams textSplitParams = new LinearLayout.LayoutParams(imgSize, LayoutParams.WRAP_CONTENT);
        textSplitParams.gravity = Gravity.CENTER;

        RelativeLayout.LayoutParams infoLayoutParams = new RelativeLayout.LayoutParams(imgSize, LayoutParams.WRAP_CONTENT);
        infoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        LinearLayout layout = (LinearLayout) findViewById(R.id.functionLayout);
        // The keys are sorted as strings, so the buttons follow date order only if the keys sort
        // that way.
        Collections.sort(itemKeys = new ArrayList<String>(nowShowClinicList.keySet()));
        // Tags start at 1000, so the button for key i carries tag 1000 + i.
        int countID = 1000;
        boolean isFirst = true;
        for (String key : itemKeys) {
            ArrayList<ClinicItem> lst = nowShowClinicList.get(key);
            ClinicItem item = lst.get(0);

            RelativeLayout itemLayout = new RelativeLayout(this);
            itemLayout.setLayoutParams(functionLayoutParams);
            layout.addView(itemLayout);

            //background
            ImageButton functionBtn = new ImageButton(this);
            // Only the first button starts with the highlighted background, matching nowSelect = 0
            // and the list shown at the end.
            if (isFirst) {
                functionBtn.setBackgroundResource(R.mipmap.timetable020001);
                nowSelect = 0;
                isFirst = false;
            } else {
                functionBtn.setBackgroundResource(R.mipmap.timetable02);
            }
            itemLayout.addView(functionBtn);
            functionBtn.setTag(countID++);
            functionBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout layout = (LinearLayout) findViewById(R.id.functionLayout);
                    // Finds the previously highlighted button by its tag. For example, with
                    // nowSelect 0 and a tap on tag 1002, tag 1000 is reset, nowSelect becomes 2
                    // and tag 1002 is highlighted.
                    ImageButton lastBtn = (ImageButton) layout.findViewWithTag(nowSelect + 1000);
                    lastBtn.setBackgroundResource(R.mipmap.timetable02);
                    nowSelect = Integer.parseInt(view.getTag().toString()) - 1000;
                    ImageButton listBtn = (ImageButton) layout.findViewWithTag(nowSelect + 1000);
                    listBtn.setBackgroundResource(R.mipmap.timetable020001);
                    showItemDetail(nowSelect);
                }
            });

            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setLayoutParams(infoLayoutParams);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setPadding(0, 4, 4, 0);
            itemLayout.addView(infoLayout);

            //dateStr
            TextView item_year = new TextView(this);
            item_year.setLayoutParams(textSplitParams);
            item_year.setText(String.format("%d年", item.getYear()));
            item_year.setTextColor(Color.WHITE);
            item_year.setGravity(Gravity.CENTER);
            item_year.setTextSize(14);
            infoLayout.addView(item_year);

            TextView item_monthDay = new TextView(this);
            item_monthDay.setLayoutParams(textParams);
            item_monthDay.setText(String.format("%d月%d日", item.getMonth(), item.getDay()));
            item_monthDay.setGravity(Gravity.CENTER);
            item_monthDay.setTextColor(Color.WHITE);
            item_monthDay.setTextSize(14);
            infoLayout.addView(item_monthDay);

            //weekDayStr
            TextView item_weekDay = new TextView(this);
            item_weekDay.setLayoutParams(textSplitParams);
            item_weekDay.setText(item.getWeekDayName());
            item_weekDay.setTextColor(Color.WHITE);
            item_weekDay.setTextSize(14);
            item_weekDay.setGravity(Gravity.CENTER);
            infoLayout.addView(item_weekDay);

            FrameLayout sp = new FrameLayout(this);
            sp.setLayoutParams(splitLayoutParams);
            layout.addView(sp);
        }
        // Shows the list for nowSelect, which is 0 after a fresh build.
        showItemDetail(nowSelect);
    }

    /**
     * Rebuilds nowShowListItemByType for the date at itemKeys[index] and installs a new adapter on
     * the list.
     */
    private void showItemDetail(int index) {
        ArrayList<ClinicItem> lst = nowShowClinicList.get(itemKeys.get(index));
        nowShowListItemByType.clear();

        // first position of each time slot, 999 when the slot has no entry
        int[] typePos = {999, 999, 999};
        int now = 0;
        for (ClinicItem e : lst) {
            // getTime() must be 1 to 3 because it indexes a three-slot array; each slot keeps the
            // smallest position seen for it.
            if (now < typePos[e.getTime() - 1]) {
                typePos[e.getTime() - 1] = now;
            }
            now++;
        }

        // insert a header row before the first entry of each time slot
        int nextTypeIndex = 0;
        for (now = 0; now < lst.size(); now++) {
            ClinicItem e = lst.get(now);

            // Skips slots that have no entries, then adds a header when now reaches the next
            // slot's first position. For example, times [1, 1, 3] give typePos {0, 999, 2} and the
            // rows [header 41, a, b, header 43, c]. The headers line up with the data only when
            // lst is ordered by slot.
            if (nextTypeIndex < 3) {
                while (typePos[nextTypeIndex] == 999) {
                    nextTypeIndex++;
                    if (nextTypeIndex == 3)
                        break;
                }
                if (nextTypeIndex < 3 && typePos[nextTypeIndex] == now) {
                    ClinicItem addItem = new ClinicItem();
                    // 91 - 50 is 41, so slot headers get times 41, 42 and 43; the adapter treats
                    // any time above 40 as a header and draws the images timetable0401 to
                    // timetable0403.
                    addItem.setTime(91 - 50 + nextTypeIndex++);
                    nowShowListItemByType.add(addItem);
                }
            }
            nowShowListItemByType.add(e);
        }

        if (nowShowListItemByType.size() > 0) {
            // The array's values are never read. Its length, one more than the row count, sets the
            // item count so the adapter also draws the memo footer.
            base.setAdapter(new MyCustomAdapter(this, R.layout.onlineclinichourlistitem1, new String[nowShowListItemByType.size() + 1]));
        }
    }

    @Override
    public void callBackFunction(int function_ID) {
        // The superclass sees each callback before this activity handles it.
        super.callBackFunction(function_ID);
        switch (function_ID) {
            case CommandPool.isGetStartOnlineBookingStep1_Error:
            case CommandPool.isGetRegisterClinicList_False:
            case CommandPool.isGetRegisterClinicList_UnKnow:
                // Dismissed without a null check, so these cases expect startAskBookingList to
                // have run already.
                if (statusShower.isShowing()) {
                    statusShower.dismiss();
                }
                // The dialog is built on the UI thread, whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.cf.nslog("GGG");
                        ShowAlertDialog(7);
                    }
                });
                break;
            case CommandPool.isGetRegisterClinicList_Finish:
                if (statusShower != null && statusShower.isShowing()) {
                    statusShower.dismiss();
                }
                // The confirmed entry is looked up in the freshly fetched booking list by
                // comparing check strings, and the first match becomes targetBookingItem.
                String toCheck = targetClinicItem.toCheckString();
                boolean hasBooking = false;
                for (BookingItem item : share.getBookingListTable.getBookingList()) {
                    if (item.toCheckString().equals(toCheck)) {
                        hasBooking = true;
                        targetBookingItem = item;
                        break;
                    }
                }

                final boolean found = hasBooking;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A match opens the data input page; no match shows dialog 8, the booking
                        // failure message.
                        if (found) {
                            if (targetBookingItem == null) {
                                ShowAlertDialog(11);
                            } else {
                                gotoDataInputPage();
                            }
                        } else {
                            ShowAlertDialog(8);
                        }
                    }
                });
                break;
            case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
                if (statusShower.isShowing()) {
                    statusShower.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowAlertDialog(8);
                    }
                });
                break;
        }
    }

    /**
     * Closes any progress dialog, then shows a message chosen by index. An index without a case,
     * such as 6, gives a dialog with only the button. The button's listener is empty, so tapping
     * it just closes the dialog.
     */
    private void ShowAlertDialog(int index) {
        if (statusShower != null && statusShower.isShowing()) {
            statusShower.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (index) {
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
            case 4:
                builder.setTitle("日期錯誤");
                builder.setMessage("選擇提示時間過久，請重新選擇");
                break;
            case 5:
                builder.setTitle("傳輸錯誤");
                builder.setMessage("目前無法完成註冊，可能是網路問題，請檢查網路設定或是稍候再試。");
                break;
            case 7:
                builder.setTitle("日期錯誤");
                builder.setMessage("查無該科別的日期，可能是選擇錯誤，請重新選擇");
                break;
            case 8:
                builder.setTitle("掛號失敗");
                builder.setMessage("可能原因有\n1.開放預約號已滿或是尚未開放掛號\n2.該醫師請假或調整看診時段,請於門診時間電洽服務檯查詢");
                break;
            case 9:
                builder.setTitle("輸入錯誤");
                builder.setMessage("請詳細檢查是否有欄位尚未輸入");
                break;
            case 10:
                builder.setTitle("日期錯誤");
                builder.setMessage("不接受當日門診掛號，請重新選擇");
                break;
            case 11:
                builder.setTitle("掛號失敗");
                builder.setMessage("發生不明錯誤，請稍候再試");
                break;
            case 12:
                builder.setTitle("額滿");
                builder.setMessage("所選擇的時段已經額滿。");
                break;
        }
        builder.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    /**
     * Draws three kinds of row from nowShowListItemByType; its own String items serve only to set
     * the row count.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A new row is inflated on every call, and the recycled view passed in is not reused.
            LayoutInflater inflater = getLayoutInflater();
            // The position just past the last item is the footer. It shows the timetable memo
            // text, sized to the width of the timetable0401 image.
            if (pos == nowShowListItemByType.size()) {
                View row = inflater.inflate(R.layout.onlineclinichourlistitem, parent, false);
                BitmapDrawable o = (BitmapDrawable) row.getResources().getDrawable(R.mipmap.timetable0401);
                TextView label = (TextView) row.findViewById(R.id.memo);
                label.setWidth(o.getIntrinsicWidth());
                label.setText(share.getMemoList.getMemo("timetable"));
                label.setVisibility(View.VISIBLE);
                return row;
            } else {
                ClinicItem item = nowShowListItemByType.get(pos);
                // Times above 40 mark the slot headers added by showItemDetail; for example, time
                // 42 selects the resource named timetable0402.
                if (item.getTime() > 40) {
                    View row = inflater.inflate(R.layout.onlineclinichourlistitem1, parent, false);
                    ImageView date = (ImageView) row.findViewById(R.id.weekday);
                    String imgName = String.format(Locale.getDefault(), "timetable04%02d", item.getTime() - 40);
                    int imgID = getResources().getIdentifier(imgName, "mipmap", getPackageName());
                    // getIdentifier returns 0 when no such resource exists, which leaves the
                    // layout's default image in place.
                    if (imgID > 0) {
                        date.setImageResource(imgID);
                    }
                    return row;
                } else {
                    View row = inflater.inflate(R.layout.onlineclinichourlistitem2, parent, false);
                    TextView docText = (TextView) row.findViewById(R.id.docName);
                    docText.setText(item.getDocName());
                    TextView info = (TextView) row.findViewById(R.id.memo);
                    // Shows the room ID with the 診間 suffix, then the department name on the next
                    // line; %n gives the platform line separator.
                    info.setText(String.format("%s診間%n%s", item.getRoomID(), item.getDeptName()));
                    return row;
                }
            }
        }
    }

    private void askForSureBookingDialog(ClinicItem item) {
        // Remembered for the isGetRegisterClinicList_Finish callback, which matches it against the
        // booking list.
        targetClinicItem = item;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("掛號確認");
        builder.setMessage(item.toAskBookingString());
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the confirm button.
                    case -1:
                        startAskBookingList();
                        break;
                }
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void startAskBookingList() {
        // The progress dialog is indeterminate and can be cancelled with the back key; cancelling
        // leaves the screen through cancel.
        statusShower = ProgressDialog.show(this, "讀取中", "等待該門診掛號資訊", true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        statusShower.setCanceledOnTouchOutside(false);
        // The shared fetcher is created once and then reused, with its context pointed at this
        // activity each time.
        if (share.getBookingListTable == null) {
            share.getBookingListTable = new GetBookingListTable(this);
        } else {
            share.getBookingListTable.setContext(this);
        }
        // callBackFunction's isGetRegisterClinicList_Finish case reads getBookingList from this
        // same shared object.
        share.getBookingListTable.startToGetClinicHourTable();
    }

    /**
     * Shows the given text as the booking reply; the confirm button opens the data input page, and
     * the other button just closes the dialog.
     */
    private void showRegisterNoDialog(String registerNo) {
        if (statusShower != null && statusShower.isShowing())
            statusShower.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("掛號回覆");
        builder.setMessage(registerNo);
        builder.setNeutralButton("確定掛號", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                gotoDataInputPage();
            }
        });
        builder.setNegativeButton("放棄掛號", null);
        builder.show();
    }

    /**
     * Passes the matched booking item, registerNo and the type timetable to
     * OnLineBookingSetupDataInput.
     */
    private void gotoDataInputPage() {
        Intent onlineBookingSetupDataInput = new Intent();
        onlineBookingSetupDataInput.setClass(this, OnLineBookingSetupDataInput.class);
        onlineBookingSetupDataInput.putExtra(CommandPool.onLineBookingParaValue, targetBookingItem);
        onlineBookingSetupDataInput.putExtra(CommandPool.onLineBookingResult, registerNo);
        onlineBookingSetupDataInput.putExtra("type", "timetable");
        // Set before starting the next activity so the onPause that follows keeps the shared state
        // open.
        share.setGotoNextPage(true);
        startActivity(onlineBookingSetupDataInput);
    }
}
