/*
 * Runs a two-step clinic appointment picker over a booking table cached on the application object.
 * In mode 0 the user picks a date and then a department, session and doctor for that day. In mode
 * 1 the user picks a department-and-doctor entry and then one of its sessions. Both paths filter
 * bookingList into clinicHourLists, keep the tapped session in nowSelectItem and set the two
 * isReady flags, and confirming opens OnLineBookingSetupDataInput only when both flags are 1. The
 * gotoNextPage flag tells onPause and onUserLeaveHint whether leaving this screen is navigation
 * inside the app or the user leaving the app.
 */
package com.dradetor.mobile.hospital.ymhospital.Booking;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Extends the shared callback activity, so server results reach callBackFunction. All step state
 * lives in the fields below, and changeFunctionArea resets it together.
 */
public class OnLineBookingSetup extends CommonFunctionCallBackActivity {
    /**
     * Application-wide object that supplies the booking table, memo texts, logging helpers and the
     * navigation flags that the lifecycle methods check.
     */
    private ApplicationShare share;
    private RelativeLayout base;
    private RemindHelper remindHelper;
    /**
     * Month is stored 0-based, as the date picker gives it. The weekday slot holds DAY_OF_WEEK
     * minus 1, so Sunday is 0 and Saturday is 6.
     */
    int[] step1 = { 0, 0, 0, 0 }; // 年,月,日,星期
    int[] step2 = { 0, 0, 0 }; // 時間,科別,醫生
    /**
     * Each flag is 0 or 1. Confirming sums them and proceeds only on exactly 2.
     */
    int[] isReady = { 0, 0 }; // 第一步,第二步好了沒
    int id = 0;

    private int nowType; // 0預設為一步看日期再選醫生.1為一步選醫生再選日期
    /**
     * Set only by the two step-two dialogs. It is passed unchanged as the extra to the input page.
     */
    private BookingItem nowSelectItem;
    /**
     * Entries need a department and a doctor name separated by a space, because the doctor-first
     * dialog splits them on that space.
     */
    private ArrayList<String> doctorList; // 從bookinglist中的醫生做成list
    private String maxDate; // 資料可以查詢到的最後面日期
    private ArrayList<BookingItem> bookingList;
    /**
     * Both modes share this list: date-first fills it with one day's sessions, doctor-first with
     * one doctor's sessions. The step-two dialogs index into it by tapped position, so its order
     * must match the labels built from it.
     */
    private ArrayList<BookingItem> clinicHourLists; // 看診時段列表-供使用者選取用
    private ArrayList<String> backResult;
    private String registerNO;

    /**
     * Labels of the list dialog built last. Each build recreates it with the same size and order
     * as its source list.
     */
    private String[] items;
    String backDocName;
    String remindString;
    int roomNO;
    final Context context = this;
    /**
     * Dismissed when a server callback arrives, and only if it exists and is showing.
     */
    public ProgressDialog statusShower = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title-bar request has to come before setContentView, or the framework rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onlinebookingsetup);

        nowType = 0;

        share = ((ApplicationShare) getApplication());
        // Cleared on entry, so leaving before any in-app navigation counts as leaving the app in
        // onPause and onUserLeaveHint.
        share.setGotoNextPage(false);
        base = (RelativeLayout) findViewById(R.id.baseLayout);

        clinicHourLists = new ArrayList<BookingItem>();
        String tempDeviceToken = share.fcmHelper.getDeviceToken();
        remindHelper = new RemindHelper(tempDeviceToken, context,
                "RemindPlst");

        // Loads the table before any button can open a step dialog, since every step reads
        // bookingList or doctorList.
        loadDataFromGetBookingList();

        // All seven buttons share one listener, which dispatches on each view's tag rather than
        // its id. about01 starts selected to match the initial nowType of 0.
        int[] idButton = new int[] { R.id.step1, R.id.step2, R.id.ret,
                R.id.sure, R.id.cancel, R.id.about01, R.id.about02 };

        ImageButton tempButton;

        for (int i = 0; i < idButton.length; i++) {
            tempButton = (ImageButton) findViewById(idButton[i]);
            tempButton.setOnClickListener(functionButtom);
            if (idButton[i] == R.id.about01) {
                tempButton.setSelected(true);
            }
        }

        // 取出圖片的寬度來強制設定memoTextView的寬
        BitmapDrawable b = (BitmapDrawable) context.getResources().getDrawable(
                R.mipmap.bbooking0402);
        TextView memo = (TextView) findViewById(R.id.memoText);
        memo.setWidth(b.getIntrinsicWidth());
        memo.setText(share.getMemoList.getMemo("booking"));
    }

    /**
     * Expects statusShower to have been created. It closes it, then leaves exactly as the back
     * button does.
     */
    protected void cancel(boolean success) {
        statusShower.dismiss();
        backToMenu();
    }

    // 依照nowType切換動態區域，並清除已選的資料
    private void changeFunctionArea() {
        ImageButton option0 = (ImageButton) findViewById(R.id.about01);
        ImageButton option1 = (ImageButton) findViewById(R.id.about02);
        ImageButton goReg1 = (ImageButton) findViewById(R.id.step1);
        ImageButton goReg2 = (ImageButton) findViewById(R.id.step2);
        TextView goRegText1 = (TextView) findViewById(R.id.step1Text);
        TextView goRegText2 = (TextView) findViewById(R.id.step2Text);

        // Mode 0 highlights the first option and the a-prefixed step images; mode 1 highlights the
        // second option and the b-prefixed ones.
        if (nowType == 0) {
            option0.setSelected(true);
            option1.setSelected(false);
            goReg1.setBackgroundResource(R.drawable.abooking0300);
            goReg2.setBackgroundResource(R.drawable.abooking0400);
        } else {
            option0.setSelected(false);
            option1.setSelected(true);
            goReg1.setBackgroundResource(R.drawable.bbooking0300);
            goReg2.setBackgroundResource(R.drawable.bbooking0400);
        }

        // 顯示文字去掉
        goRegText1.setText("");
        goRegText2.setText("");

        // 將記錄點去掉
        Arrays.fill(step1, 0);
        Arrays.fill(step2, 0);
        Arrays.fill(isReady, 0);
    }

    private View.OnClickListener functionButtom = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageButton button;
            // The tag is parsed as an int, so every button wired here needs a numeric tag. Tags
            // with no case, such as 2 or 3, fall to the default branch and return to the menu.
            switch (Integer.valueOf(v.getTag().toString())) {
            case 0: // 第一步
                // Step one depends on the mode: a date picker in mode 0, the doctor list in mode
                // 1.
                if (nowType == 0) {
                    button = (ImageButton) v;
                    getDate(button);
                } else {
                    button = (ImageButton) v;
                    getDoctorType2(button);
                }
                break;
            case 1:
                // Step two is refused with the order alert until step one has set its flag.
                if (isReady[0] == 1) {
                    if (nowType == 0) {
                        button = (ImageButton) v;
                        getDoctorType1(button);
                    } else {
                        button = (ImageButton) v;
                        getDateType2(button);
                    }
                } else {
                    ShowAlertDialog(1);
                }
                break;
            case 4:
                // For example, flags 1 and 0 sum to 1 and bring up the empty-field alert; only 1 +
                // 1 = 2 opens the input page.
                int add = 0;
                for (int i = 0; i < isReady.length; i++) {
                    add += isReady[i];
                }

                // 如果都準備好的話就...
                if (add == 2) {
                    gotoDataInputPage();
                } else {
                    showInputNullAlertDialog();
                }
                break;
            case 5: // 清除
                changeFunctionArea();
                break;
            // Switching mode also wipes all progress through changeFunctionArea.
            case 6:
                nowType = 0;
                changeFunctionArea();
                break;
            case 7:
                nowType = 1;
                changeFunctionArea();
                break;
            default: // 回傳
                backToMenu();
            }
        }
    };

    /**
     * Plain notice whose only button closes it.
     */
    private void showInputNullAlertDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("輸入錯誤");
        b.setMessage("各選項都不可空白，不便之處還請見諒，謝謝");
        b.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    @Override
    protected void onResume() {
        // If the shared object was marked not to continue, for instance by onUserLeaveHint, it is
        // restarted when this screen comes back.
        share.cf.nslog("on resume");
        super.onResume();
        // 如果重新啟動會有問題就回傳
        if (!share.isContinue())
            share.restart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 使用統計計算點
        share.cf.startLog(context, "YOUR_ANALYTICS_KEY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // A true gotoNextPage means this pause is in-app navigation, so logging and the shared
        // object stay open. Otherwise both are shut down.
        if (!share.isGotoNextPage()) {
            share.cf.stopLog();
            share.close();
        }
    }

    public void returnToMenu(View v) {
        backToMenu();
    }

    /**
     * The flag is set before finish so the pause that follows does not close the shared object.
     * The caller receives 1001 as the result code.
     */
    private void backToMenu() {
        share.setGotoNextPage(true);
        setResult(1001);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and back both return to the menu. The key code is then swapped for the digit 0, so
        // the superclass handles an ordinary key instead of running its own back handling on an
        // activity already finishing.
        if (keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_BACK) {
            share.setGotoNextPage(true);
            backToMenu();
            // 改以其他按鍵交給系統處理
            keyCode = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves the app, for example through home. Without the in-app
        // navigation flag, the shared session is marked to stop, its handle is removed and the
        // caller is told to close and reset.
        if (!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();
            this.setResult(CommandPool.closeAndReset);
            this.finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    /**
     * 選擇日期的dialog設定
     */
    protected void getDate(final ImageButton button) {
        // today is captured when the picker opens, and the listener compares the chosen day
        // against it.
        final Calendar c = Calendar.getInstance(Locale.TAIWAN);
        final Calendar today = Calendar.getInstance(Locale.TAIWAN);
        Date today0 = new Date();
        today.setTime(today0);

        // A previous choice reopens the picker on that date. Because the month is stored 0-based,
        // month index 0 and day 5 become "-1-5" after the year for the yyyy-MM-dd parser. A parse
        // failure leaves c at the current time.
        if (step1[0] > 0) {
            // 確認日期是否是正確日期
            String temp = "" + step1[0] + "-" + (step1[1] + 1) + "-"
                    + step1[2];
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            try {
                c.setTime(formatter.parse(temp));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // With no earlier choice, the picker opens on tomorrow, the earliest day the listener
            // accepts.
            c.setTime(today0);
            c.add(Calendar.DAY_OF_MONTH, 1); // 明天
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dateDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                            int monthOfYear, int dayOfMonth) {

                        TextView textview;
                        // Calendar.set keeps the current time of day, so on the same day
                        // selectDate falls just after the instant held in today.
                        Calendar selectDate = Calendar.getInstance();
                        selectDate.set(year, monthOfYear, dayOfMonth);

                        // Any earlier day fails here, because its instant precedes today's.
                        if (today.after(selectDate)) {
                            ShowAlertDialog(0);
                            return;
                        }
                        // 如果是當天，那就要顯示其他訊息
                        if (((((selectDate.getTimeInMillis() - today
                                .getTimeInMillis()) / 1000) / 60) / 60) / 24 == 0) {
                            // Picking today leaves a gap of a few milliseconds, which the integer
                            // divisions reduce to 0 days. Tomorrow gives roughly 86,400,000 ms,
                            // which is 1 day.
                            ShowAlertDialog(10);
                            return;
                        }
                        button.setBackgroundResource(R.drawable.booking0302); // 底圖變色
                        textview = (TextView) findViewById(R.id.step1Text); // 找textview出來改顏色
                        textview.setTextColor(Color.WHITE);
                        textview.setText(String.valueOf(year) + "年"
                                + String.valueOf(monthOfYear + 1) + "月"
                                + String.valueOf(dayOfMonth) + "日"
                                + CommandPool.weekday[selectDate
                                        .get(Calendar.DAY_OF_WEEK)]);
                        // The picker's 0-based month is stored as given. The weekday becomes
                        // DAY_OF_WEEK minus 1, so Monday (2) is stored as 1.
                        step1[0] = year;
                        step1[1] = monthOfYear;
                        step1[2] = dayOfMonth;
                        step1[3] = selectDate.get(Calendar.DAY_OF_WEEK) - 1;
                        if (step1[3] < 0)
                            step1[3] = 7;
                        // Step one is marked done before the table lookup; getDayClinicHour clears
                        // the flag again if no session matches.
                        isReady[0] = 1;
                        if (selectDate.get(Calendar.DAY_OF_WEEK) == 1) {
                            isReady[0] = 1; // 星期日
                        }
                        // An empty booking table brings up the wait alert, and no lookup runs.
                        if (bookingList.isEmpty()) {
                            ShowAlertDialog(2); // 檢查有沒有掛號表
                            return;
                        }
                        // Passes a 1-based month, because booking items are compared in that form.
                        getDayClinicHour(year, monthOfYear + 1, dayOfMonth);
                    }
                }, year, month, day);

        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, "確定",
                dateDialog);
        dateDialog.show();
    }

    // 讀取當天所有診次
    private void getDayClinicHour(int year, int month, int day) {
        // Scans the whole table and collects every session on the given year, 1-based month and
        // day, in table order until the sort below.
        Boolean findThisDate = false;
        clinicHourLists.clear();
        for (int i = 0; i < bookingList.size(); i++) {
            BookingItem item = bookingList.get(i);
            if (item.getYear() == year && item.getMonth() == month
                    && item.getDay() == day) {
                clinicHourLists.add(item);
                findThisDate = true; // 有抓到版了
            }
        }

        ImageButton imageButton;
        TextView textview;

        if (findThisDate) {
            // 將資料依照deptname,time,docname由小到大排列
            Collections.sort(clinicHourLists, new Comparator<BookingItem>() {

                @Override
                public int compare(BookingItem lhs, BookingItem rhs) {
                    // Each side becomes the department name, time number and doctor name joined as
                    // text, compared character by character. The department therefore decides
                    // first, and time digits compare as characters, so within one department time
                    // 10 sorts before time 2.
                    String lhsStr = String.format("%s%d%s",
                            lhs.getDeptName(), lhs.getTime(), lhs.getDocName());
                    String rhsStr = String.format("%s%d%s",
                            rhs.getDeptName(), rhs.getTime(), rhs.getDocName());
                    return lhsStr.compareTo(rhsStr);
                }
            });

            // 底圖變色
            imageButton = (ImageButton) findViewById(R.id.step2);
            // Step two goes back to its unfinished image for the current mode, since a new date
            // voids the earlier session choice.
            if (nowType == 0) {
                imageButton.setBackgroundResource(R.drawable.abooking0400);
            } else {
                imageButton.setBackgroundResource(R.drawable.bbooking0400);
            }

            // 找textview出來改顏色
            textview = (TextView) findViewById(R.id.step2Text);
            textview.setTextColor(Color.WHITE);
            textview.setText("");

            // Any earlier step-two choice no longer counts. nowSelectItem keeps its old value, but
            // confirm now needs step two again.
            isReady[1] = 0;
        } else {
            // A day with no sessions undoes step one, so step two stays locked.
            isReady[0] = 0;
            ShowAlertDialog(3);
        }
    }

    // 在此function中間實作所有的alertdialog
    private void ShowAlertDialog(int type) {
        // Each case number selects a fixed title and message; a number with no case shows only the
        // button. Case 6 reads the first entry of backResult, so that list must hold at least one
        // entry.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        switch (type) {
        case 0:
            b.setTitle("日期錯誤");
            b.setMessage("選擇時間已過，請重新選擇");
            break;
        case 1:
            b.setTitle("順序錯誤");
            b.setMessage("請先選擇看診日期");
            break;
        case 2:
            b.setTitle("請稍候");
            b.setMessage("目前尚未取得門診表，請稍候再試");
            break;
        case 3:
            b.setTitle("門診時間錯誤");
            b.setMessage("該時段無醫生門診資訊，請重新填寫");
            break;
        case 4:
            b.setTitle("日期錯誤");
            b.setMessage("選擇提示時間過久，請重新選擇");
            break;
        case 5:
            b.setTitle("傳輸錯誤");
            b.setMessage("目前無法完成註冊，可能是網路問題，請檢查網路設定或是稍候再試。");
            break;
        case 6:
            b.setTitle("掛號失敗");
            b.setMessage(String.format("錯誤訊息：%s", backResult.get(0)));
            break;
        case 7:
            b.setTitle("日期錯誤");
            b.setMessage("查無該科別的日期，可能是選擇錯誤，請重新選擇");
            break;
        case 8:
            b.setTitle("掛號失敗");
            b.setMessage("可能原因有\n1.開放預約號已滿,請掛現場號.\n2.當診可預約時間已超過,請掛現場號.\n3.該醫師請假或調整看診時段,請於門診時間來電查詢");
            break;
        case 9:
            b.setTitle("輸入錯誤");
            b.setMessage("請詳細檢查是否有欄位尚未輸入");
            break;
        case 10:
            b.setTitle("日期錯誤");
            b.setMessage("不接受當日門診掛號，請重新選擇");
            break;
        case 11:
            b.setTitle("掛號失敗");
            b.setMessage("發生不明錯誤，請稍候再試");
            break;
        }
        // The button only closes the dialog; no step state changes.
        b.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    // 看診科別及時段dialog
    protected void getDoctorType1(final ImageButton but) {
        // Labels are built in clinicHourLists order, so the tapped index maps straight back to a
        // session. getTime is used as an index into CommandPool.timeList and must stay within that
        // array.
        items = new String[clinicHourLists.size()];
        String tempTimeStr;
        BookingItem tempItem;
        for (int i = 0; i < clinicHourLists.size(); i++) {
            tempItem = clinicHourLists.get(i);
            tempTimeStr = CommandPool.timeList[tempItem.getTime()];
            items[i] = String.format("%s %s %s", tempItem.getDeptName(),
                    tempTimeStr, tempItem.getDocName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇看診科別、時段與醫生");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView textView;
                ImageButton imageButton;

                // Keeps the whole session; the step text then shows only its time and doctor name.
                nowSelectItem = clinicHourLists.get(which);

                textView = (TextView) findViewById(R.id.step2Text);
                String show = String.format("%s %s",
                        CommandPool.timeList[nowSelectItem.getTime()],
                        nowSelectItem.getDocName());

                textView.setText(show);
                imageButton = (ImageButton) findViewById(R.id.step2);
                imageButton.setBackgroundResource(R.drawable.booking0402);
                // With both flags now 1, confirm opens the input page.
                isReady[1] = 1;
            }
        });
        builder.create().show();
    }

    // 看診醫師dialog
    protected void getDoctorType2(final ImageButton but) {
        // Copies doctorList, already sorted in reverse at load, into labels in the same order.
        items = new String[doctorList.size()];
        for (int i = 0; i < doctorList.size(); i++) {
            items[i] = doctorList.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇看診醫師");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String doctor = doctorList.get(which);
                // Splits on single spaces: index 0 must be the department and index 1 the doctor
                // name, so each entry needs at least one space.
                String[] docd = doctor.split(" ");
                clinicHourLists.clear();
                // Collects every session of that department and doctor, on any date.
                for (int i = 0; i < bookingList.size(); i++) {
                    BookingItem item = bookingList.get(i);
                    if (item.getDeptName().equals(docd[0])
                            && item.getDocName().equals(docd[1])) {
                        clinicHourLists.add(item);
                    }
                }
                if (clinicHourLists.size() > 0) {
                    // 子資料要重新放好
                    // 依照日期時序排列
                    Collections.sort(clinicHourLists,
                            new Comparator<BookingItem>() {

                                @Override
                                public int compare(BookingItem lhs,
                                        BookingItem rhs) {
                                    // Builds a sortable number. For month 3, day 15, time 2, the
                                    // tail is 3000 + 150 + 2 = 3152, added to the year times
                                    // 100000. The order holds while time is a single digit, and a
                                    // four-digit year keeps the key within int range.
                                    int dateLhs = lhs.getYear() * 100000
                                            + lhs.getMonth() * 1000
                                            + lhs.getDay() * 10 + lhs.getTime();
                                    int dateRhs = rhs.getYear() * 100000
                                            + rhs.getMonth() * 1000
                                            + rhs.getDay() * 10 + rhs.getTime();
                                    return dateLhs - dateRhs;
                                }
                            });

                    TextView textView = (TextView) findViewById(R.id.step1Text);
                    textView.setText(doctor);
                    textView.setTextColor(Color.WHITE);
                    ImageButton imageButton = (ImageButton) findViewById(R.id.step1);
                    imageButton.setBackgroundResource(R.drawable.booking0302);
                    // Only the flag records step one in this mode; the step1 array is left as it
                    // was.
                    isReady[0] = 1;
                } else {
                    isReady[0] = 0;
                    ShowAlertDialog(3);
                }
                // 將下一步的狀態清為未完成
                // 底圖變色
                ImageButton imageButton = (ImageButton) findViewById(R.id.step2);
                imageButton.setBackgroundResource(R.drawable.bbooking0400);

                // 找textview出來改顏色
                TextView textview = (TextView) findViewById(R.id.step2Text);
                textview.setTextColor(Color.WHITE);
                textview.setText("");

                // Runs after both outcomes, so picking a doctor always voids any earlier session
                // choice.
                isReady[1] = 0;
            }
        });

        // 顯示alertbox
        builder.create().show();
    }

    // 看診時段dialog
    protected void getDateType2(final ImageButton but) {
        // Lists the chosen doctor's sessions in the date order sorted in step one, each with its
        // date, weekday name and session time. The index order again matches clinicHourLists.
        items = new String[clinicHourLists.size()];
        String tempTimeStr;
        BookingItem tempItem;
        for (int i = 0; i < clinicHourLists.size(); i++) {
            tempItem = clinicHourLists.get(i);
            tempTimeStr = CommandPool.timeList[tempItem.getTime()];
            items[i] = String.format("%d年%d月%d日 %s %s診",
                    tempItem.getYear(), tempItem.getMonth(),
                    tempItem.getDay(), tempItem.getWeekDayName(),
                    tempTimeStr);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇看診時間與時段");
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextView textView;
                ImageButton imageButton;

                nowSelectItem = clinicHourLists.get(which);

                textView = (TextView) findViewById(R.id.step2Text);
                String show = String.format("%d年%d月%d日 %s %s診",
                        nowSelectItem.getYear(), nowSelectItem.getMonth(),
                        nowSelectItem.getDay(),
                        nowSelectItem.getWeekDayName(),
                        CommandPool.timeList[nowSelectItem.getTime()]);
                textView.setText(show);
                // The one-argument setTextSize uses scaled pixels, so this sets 16sp.
                textView.setTextSize(16);
                imageButton = (ImageButton) findViewById(R.id.step2);
                imageButton.setBackgroundResource(R.drawable.booking0402);
                isReady[1] = 1;
            }
        });
        builder.create().show();
    }

    @Override
    public void callBackFunction(int reqType) {
        // Any showing progress dialog is closed first, whatever the result code.
        super.callBackFunction(reqType);
        if (statusShower != null && statusShower.isShowing()) {
            statusShower.dismiss();
        }

        switch (reqType) {
        case CommandPool.isGetRegisterClinicList_False:
        case CommandPool.isGetRegisterClinicList_UnKnow:
        case CommandPool.isGetStartOnlineBookingStep1_Error:
        case CommandPool.isGetStartOnlineBookingStep1_Error_WrongDate:
            // All four listed failure codes show the same no-date alert. It is posted to the UI
            // thread, so it works from whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowAlertDialog(7); // 無該天的日期，請返回重試
                }
            });
            break;
        }
    }

    private void loadDataFromGetBookingList() {
        // 取得資料
        maxDate = share.getBookingListTable.getMaxDateString();
        // bookingList and doctorList are the objects the shared table returns, and the step
        // dialogs read them directly.
        bookingList = share.getBookingListTable.getBookingList();
        doctorList = share.getBookingListTable.getDoctorList();

        // 依照名稱反序排列
        Collections.sort(doctorList, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

    }

    // Alert dialog 讓使用者確認是否掛號
    private void showRegisterNoDialog(String msg) {
        // Shows a reply message with two choices. The neutral button goes on to the input page
        // with the current nowSelectItem; the negative button has no listener and just closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("掛號回覆");
        builder.setMessage(msg);
        builder.setNeutralButton("確定掛號", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                gotoDataInputPage();
            }
        });
        builder.setNegativeButton("放棄掛號", null);
        builder.show();
    }

    // 跳到上傳的輸入頁面的動作
    private void gotoDataInputPage() {
        // 跳到輸入頁面
        Intent intent = new Intent();
        // Setting gotoNextPage before the new activity starts keeps onPause from closing the
        // shared object while the input page is open. Request code 0 is what onActivityResult then
        // receives.
        intent.setClass(OnLineBookingSetup.this,
                OnLineBookingSetupDataInput.class);

        // putExtra accepts a BookingItem only through its Serializable or Parcelable overload.
        intent.putExtra(CommandPool.onLineBookingParaValue, nowSelectItem);
        share.setGotoNextPage(true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the input page closes this screen as well. Any other result leaves it
        // open with the current selections.
        if (resultCode == RESULT_OK) {
            this.finish();
        }
    }

    private void ShowAlertDialog(String title, String message) {
        // Free-text variant: it closes the progress dialog first, then shows the given title and
        // message with a button that only closes it.
        if (statusShower != null && statusShower.isShowing())
            statusShower.dismiss();

        // 視窗
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setNeutralButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }
}
