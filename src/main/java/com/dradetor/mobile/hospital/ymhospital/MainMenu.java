/*
 * Runs the hospital app's main menu: a list of paired image buttons, each tagged with a function
 * code from 1001 upward, that allFunctionkButtonlistener turns into either a direct activity start
 * or a data fetch through loaders kept on the ApplicationShare. When a loader reports back through
 * callBackFunction, or its data is already present, a department sub-list is shown in an overlay
 * whose rows are tagged with position plus 2000. The row listeners map a tap back to deptList and
 * open Register, OnLineClinicHourList or Team. nowSelectFunction and deptList are the shared state
 * tying these steps together. The share's gotoNextPage and continue flags decide whether onPause
 * closes the share and onResume restarts it.
 */
package com.dradetor.mobile.hospital.ymhospital;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingSetup;
import com.dradetor.mobile.hospital.ymhospital.CPQ.CPQDataInput;
import com.dradetor.mobile.hospital.ymhospital.Function.FansClub;
import com.dradetor.mobile.hospital.ymhospital.Function.Floor;
import com.dradetor.mobile.hospital.ymhospital.Function.Info;
import com.dradetor.mobile.hospital.ymhospital.Function.Map;
import com.dradetor.mobile.hospital.ymhospital.Function.NewsList;
import com.dradetor.mobile.hospital.ymhospital.Function.Notice;
import com.dradetor.mobile.hospital.ymhospital.Function.OnLineClinicHourList;
import com.dradetor.mobile.hospital.ymhospital.Function.Team;
import com.dradetor.mobile.hospital.ymhospital.Register.Register;
import com.dradetor.mobile.hospital.ymhospital.Remind.RemindDataList;
import com.dradetor.mobile.hospital.ymhospital.Setup.Setup;
import com.dradetor.mobile.library.SubFunction.GetBookingListTable;
import com.dradetor.mobile.library.SubFunction.GetClinicHourList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Home screen activity; it also acts as the callback target for the shared loaders, which report
 * progress as CommandPool codes to callBackFunction.
 */
public class MainMenu extends CommonFunctionCallBackActivity {

    /**
     * Main list; each row holds a left and a right function button built by MainFuncationAdapter.
     */
    private ListView mainScroll;
    /**
     * Overlay container for the department sub-lists; hiding it with GONE is how back/home and
     * code 2005 close a sub-list.
     */
    private RelativeLayout subFunction;
    /**
     * Left sub-list, used only for the clinic timetable departments (code 1002).
     */
    private ListView subFunction_left;
    /**
     * Right sub-list, shared by the live-progress departments (1001) and the team departments
     * (1009).
     */
    private ListView subFunction_right;
    /**
     * Progress dialog shown while a loader fetches data; onStart, hideCovery, cancel and the exit
     * dialog dismiss it.
     */
    public ProgressDialog statusShower = null;
    private Context baseActivity;
    /**
     * Function code of the last main button pressed; callBackFunction and ShowSubTable both branch
     * on it, so it must be set before a fetch or a sub-list starts. It is reset to 0 on exit and
     * on some activity results.
     */
    private int nowSelectFunction;
    private ApplicationShare share;
    /**
     * Department names behind the sub-list currently shown; row tags minus 2000 index into it.
     * Null means no department data, which showDeptList passes on as "no data".
     */
    private String[] deptList;

    /**
     * Listener for live-progress rows. The first row (index 0) is handled specially when the
     * user's department string is shorter than 3 characters: the user is offered the setup screen
     * instead of a department.
     */
    private View.OnClickListener showLiveDataByDept = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            share.cf.nslog(view.getTag().toString());
            // Row tags are position + 2000, so a tag of "2003" gives index 3.
            final int index = Integer.parseInt(view.getTag().toString()) - 2000;
            // Only index 0 triggers the setup prompt; any other row, or a long enough department
            // string, goes straight to showDeptList.
            if (index == 0 && share.getUserDeptString().length() < 3) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(baseActivity);
                builder1.setTitle("訊息提示");
                builder1.setMessage("您目前沒有設定常用看診項目，是否切換到系統設定功能內設定經常看診科別？");
                builder1.setNeutralButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent();
                                intent.putExtra(CommandPool.intenType, CommandPool.register);
                                intent.setClass(MainMenu.this, Setup.class);
                                // Setting gotoNextPage before starting Setup keeps onPause from
                                // calling share.close while this screen hands off to Setup.
                                share.setGotoNextPage(true);
                                share.cf.nslog("Goto next page");
                                startActivityForResult(intent, CommandPool.mainmenu);
                            }
                        });
                builder1.setNegativeButton("取消", null);

                builder1.show();
            } else {
                // For index 0 with a configured department string this still opens Register with
                // deptList[0].
                showDeptList(index);
            }
        }
    };

    /**
     * Listener for team rows; converts the tag back to a deptList index and opens Team.
     */
    private View.OnClickListener showTeamByDept = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            share.cf.nslog(view.getTag().toString());
            int index = Integer.parseInt(view.getTag().toString()) - 2000;
            showTeam(index);
        }
    };
    /**
     * Listener for timetable rows; converts the tag back to a deptList index and opens
     * OnLineClinicHourList.
     */
    private View.OnClickListener showTimetableByDept = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            share.cf.nslog(view.getTag().toString());
            int index = Integer.parseInt(view.getTag().toString()) - 2000;
            showTimetable(index);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainmenu);
        // The status bar color is only changed on API 23 and above; older devices keep the theme's
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.argb(255, 0, 85, 42));
        }
        share = (ApplicationShare) getApplication();
        // Starting with gotoNextPage false means a later pause that is not a hand-off to one of
        // this app's pages leads to share.close.
        share.setGotoNextPage(false);

        SharedPreferences preferences = getSharedPreferences("common", MODE_PRIVATE);
        String value = preferences.getString("firstTime", "0");
        // The guide overlay appears until showGuide has stored "1" under "firstTime"; any other
        // stored value, or none (default "0"), shows it.
        if (!value.equals("1")) {
            ImageButton imageButton = (ImageButton) findViewById(R.id.guideBtm);
            imageButton.setVisibility(View.VISIBLE);
            // Tag "0" puts showGuide on its first step.
            imageButton.setTag("0");
        }

        baseActivity = this;
        nowSelectFunction = 0;
        mainScroll = (ListView) findViewById(R.id.baseView);
        subFunction_left = (ListView) findViewById(R.id.subFunctionLeftView);
        subFunction_right = (ListView) findViewById(R.id.subFunctionRightView);
        subFunction = (RelativeLayout) findViewById(R.id.baseLayout2);
        // Eight rows of two buttons give 16 slots, but the adapter only sets up codes 1 to 15, so
        // the last right slot gets no image, tag or visibility change.
        mainScroll.setAdapter(new MainFuncationAdapter(this, R.layout.main_menu_item, new String[8]));
        // Permissions are checked on every creation of the menu, not just on first run.
        checkPermission();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A progress dialog left open from before the activity stopped is closed when the menu
        // becomes visible again.
        if(statusShower!=null && statusShower.isShowing())statusShower.dismiss();
        // Registers this activity as the current parent for the shared helper so its dialogs and
        // callbacks target this screen.
        share.cf.changeParentFunction(this.getPackageName(), this);
        share.cf.startLog(this, "YOUR_LOG_APP_ID");
        final SharedPerferenceHelper userList = new SharedPerferenceHelper(this, "UserInfo.ini");
        share.cf.nslog(userList.getData("notification"));
        // A pending notification is stored as one string, "date#memo#title"; the literal string
        // "null" marks that there is none.
        final String notificationCursor = userList.getData("notification");
        if (notificationCursor != null && !notificationCursor.equals("null")) {
            String[] notification = notificationCursor.split("#");
            // Only a value that splits into exactly three parts is shown; for example "d#m#t"
            // fills date, memo and title, while "d#m" is ignored and stays stored.
            if (notification.length == 3) {
                // Only the date part gets the label prefix.
                notification[0] = "發佈日期:" + notification[0];

                final Dialog dialog = new Dialog(this,
                        android.R.style.Theme_Black_NoTitleBar);
                dialog.setContentView(R.layout.notification_view);
                dialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(0));

                // The order of ids matches the split order: part 0 to date, part 1 to memo, part 2
                // to title.
                int[] id = {R.id.date, R.id.memo, R.id.title};
                for (int i = 0; i < 3; i++) {
                    TextView textView = (TextView) dialog.findViewById(id[i]);
                    textView.setText(notification[i]);
                }
                Button button = (Button) dialog.findViewById(R.id.dissmiss);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Writing "null" marks the notification as read so the next onStart does
                        // not show it again.
                        userList.saveItTo("notification", "null");
                        dialog.dismiss();
                    }
                });
                // Dismissing in any other way, such as the back key, also clears the notification,
                // so it is shown once in either case.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        userList.saveItTo("notification", "null");
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        share.cf.nslog(getClass().getSimpleName() + " on resume");
        super.onResume();
        // When the continue flag is false (after an exit, a reset result, or at startup), the
        // share is restarted on return to this screen.
        if (!share.isContinue()) share.restart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // Pausing for a reason other than moving to one of this app's pages closes the share; the
        // matching restart happens in onResume.
        if (!share.isGotoNextPage()) share.close();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        share.cf.nslog("destory");
    }

    /**
     * Cancel handler for the progress dialogs; the argument is not used, it just dismisses
     * statusShower.
     */
    protected void cancel(boolean cancel) {
        statusShower.dismiss();
    }

    /**
     * Null-safe dismissal of the progress dialog, called at the start of the sub-list runnables
     * once their data has arrived.
     */
    private void hideCovery() {
        if(statusShower!=null && statusShower.isShowing()){
            statusShower.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and home either close an open sub-list or ask whether to leave; they never fall
        // through to the default back behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            // With a sub-list visible, both sub-lists are made invisible and the overlay is
            // removed, returning to the main buttons.
            if (subFunction.getVisibility() == View.VISIBLE) {

                subFunction_left.setVisibility(View.INVISIBLE);
                subFunction_right.setVisibility(View.INVISIBLE);
                subFunction.setVisibility(View.GONE);

            } else {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("離開？");
                builder1.setMessage("請問是否離開陽明醫院?");
                builder1.setNeutralButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The progress dialog is closed before finishing so it is not left
                        // attached to a finished activity.
                        if (statusShower != null && statusShower.isShowing()) statusShower.dismiss();
                        // Clearing the continue flag here means the share is restarted the next
                        // time onResume runs.
                        share.setContinue(false);
                        nowSelectFunction = 0;
                        finish();
                    }
                });
                builder1.setNegativeButton("取消", null);

                builder1.show();
            }
            // swallow back/home so the default handling does not close the activity
            keyCode = KeyEvent.KEYCODE_0;
        }
        // keyCode has been replaced for back/home, so the superclass only ever sees other keys or
        // KEYCODE_0.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Receives CommandPool result codes from the shared loaders. A result only leads to a sub-list
     * or a new page when it matches the function in nowSelectFunction, so a late result for a
     * function the user has left is mostly ignored. The exception is an unmatched code, which
     * shows the generic network-delay alert.
     */
    @Override
    public void callBackFunction(int inputInt) {

        share.cf.nslog("This is call back "+String.valueOf(inputInt));
        Intent intent = new Intent();
        boolean goToNextPage = false;
        switch (inputInt) {
            case CommandPool.isGetRegisterListData_No:
                share.cf.showAlertDialog(this,"看診進度","讀取看診進度失敗，可能是網路問題，請稍候再試。",0);
                break;
            case CommandPool.isGetRegisterListData_Finsh:

                // Register data only matters if the user pressed the live-progress button (1001).
                if(nowSelectFunction==1001){
                    if(share.getRegisterTable.getDeptList()!=null){
                        // More than 2 departments show the picker. With 2 or fewer, the first one
                        // is opened directly: for example, a size of 2 sets deptList to both names
                        // and opens Register with deptList[0].
                        if(share.getRegisterTable.getDeptList().size()>2){
                            // Re-attaching the register table to this activity before showing the
                            // list.
                            share.getRegisterTable.changeParent(this);
                            showDeptListByLife();
                        }else{
                            deptList = share.getRegisterTable.getDeptList().toArray(new String[0]);
                            showDeptList(0);
                        }
                    }else{
                        // No department list: deptList is cleared so showDeptList sends "no data"
                        // instead of indexing an old array.
                        deptList = null;
                        showDeptList(0);
                    }
                }
                break;
            case CommandPool.isGetRegisterClinicList_False:
            case CommandPool.isGetRegisterClinicList_UnKnow:
                share.cf.showAlertDialog(this,"掛號","讀取掛號門診表失敗，可能是網路問題，請稍候再試。",0);
                break;
            // The same clinic-hour result serves two functions: 1002 shows the timetable
            // departments and 1005 opens the reminder list.
            case CommandPool.isGetClinicHourListDataReturn_Finsh:
                if (nowSelectFunction == 1002) {
                    showDeptListByTimeTable();
                } else if (nowSelectFunction == 1005) {

                    intent.setClass(this, RemindDataList.class);
                    goToNextPage = true;
                }
                break;
            case CommandPool.isGetClinicHourListDataReturn_No:
                share.cf.showAlertDialog(baseActivity,"網路問題","尚未取得門診資訊，請檢查網路連線是否可以使用並稍候再試!!",0);
                break;
            case CommandPool.isGetRegisterClinicList_Finish:
                // Booking data finishing only opens the booking setup if the user is still on
                // function 1003.
                if(nowSelectFunction==1003){
                    intent.setClass(MainMenu.this, OnLineBookingSetup.class);
                    goToNextPage = true;
                }
                break;
            default:
                share.cf.showAlertDialog(baseActivity,"網路延誤","目前尚未取得門診相關資訊，請稍候再試!!",0);
        }
        // Pages opened from a callback use request code 0, and gotoNextPage is set first so
        // onPause does not close the share.
        if (goToNextPage) {
            share.setGotoNextPage(true);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Click handler for the main buttons; the view's tag is the function code set by
     * MainFuncationAdapter (1001 to 1015) or 2005, and it becomes nowSelectFunction.
     */
    public void allFunctionkButtonlistener(View view) {
        Log.d("alex", String.valueOf(view.getTag()));
        Intent intent = new Intent();
        boolean goToNextPage = false;
        // A tag that is not numeric would make parseInt throw here.
        nowSelectFunction = Integer.parseInt(String.valueOf(view.getTag()));

        // The register table's parent is cleared for every button; only the 1001 branch sets it
        // back to this activity.
        share.getRegisterTable.changeParent(null);

        switch (nowSelectFunction) {
            // Any code without its own case, such as 1015, opens Info.
            default:
                intent.setClass(MainMenu.this, Info.class);
                goToNextPage = true;
                break;
            // 2005 closes the sub-list overlay without starting anything.
            case 2005:
                subFunction_left.setVisibility(View.INVISIBLE);
                subFunction_right.setVisibility(View.INVISIBLE);
                subFunction.setVisibility(View.GONE);
                break;
            case 1014:
                intent.setClass(MainMenu.this, Setup.class);
                goToNextPage = true;
                break;
            case 1001:
                // Live progress needs register data already fetched. If it has not been fetched,
                // the user sees the failure alert and a new fetch starts; pressing the button
                // again after it finishes will then work.
                if(share.getRegisterTable.isGetInternetData()){
                    // The threshold here is more than 3 departments. At 3 or fewer, the second
                    // entry opens directly: for example, 3 names open Register with deptList[1].
                    if(share.getRegisterTable.getDeptList().size()>3){
                        share.getRegisterTable.changeParent(this);
                        subFunction.setVisibility(View.VISIBLE);
                        showDeptListByLife();
                    }else{
                        deptList = share.getRegisterTable.getDeptList().toArray(new String[0]);
                        showDeptList(1);
                    }
                }else{
                    share.cf.showAlertDialog(this,"看診進度","讀取看診進度失敗，可能是網路問題，請稍候再試。",0);
                    share.getRegisterTable.startToGetRegisterData();
                }
                break;
            case 1002:
                // Timetable has three states. With no loader yet, one is created with this
                // activity as context while the progress dialog waits. With data already loaded,
                // the list is shown at once. Otherwise the existing loader is pointed at this
                // activity and restarted, and the result arrives in callBackFunction.
                if (share.getClinicHourList == null) {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診表資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    // Touching outside does not close the waiting dialog; only the back key
                    // cancels it, through cancel.
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getClinicHourList = new GetClinicHourList(this);
                } else if (share.getClinicHourList.isGetInternetData()) {
                    showDeptListByTimeTable();
                } else {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診表資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getClinicHourList.setContext(this);
                    share.getClinicHourList.startToGetClinicHourTable();
                }
                break;
            case 1003:
                // Booking follows the same three states, but a new booking loader is also started
                // explicitly; the finish code isGetRegisterClinicList_Finish then opens
                // OnLineBookingSetup from callBackFunction.
                if (share.getBookingListTable == null) {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診掛號資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getBookingListTable = new GetBookingListTable(this);
                    share.getBookingListTable.startToGetClinicHourTable();
                } else if (share.getBookingListTable.isGetInternetData()) {
                    intent.setClass(MainMenu.this, OnLineBookingSetup.class);
                    goToNextPage = true;
                } else {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診掛號資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getBookingListTable.setContext(this);
                    share.getBookingListTable.startToGetClinicHourTable();
                }
                break;
            case 1004:
                intent.setClass(MainMenu.this, OnLineBookingReaderDataInput.class);
                goToNextPage = true;
                break;
            case 1005:
                // Reminders reuse the clinic-hour loader; once its data is in, RemindDataList
                // opens either here or from callBackFunction.
                if (share.getClinicHourList == null) {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診表資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getClinicHourList = new GetClinicHourList(this);
                } else if (share.getClinicHourList.isGetInternetData()) {
                    intent.setClass(MainMenu.this, RemindDataList.class);
                    goToNextPage = true;
                } else {
                    statusShower = ProgressDialog.show(this, "門診資訊", "等待最新門診表資訊", true, true,
                            new android.content.DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancel(true);
                                }
                            });
                    statusShower.setCanceledOnTouchOutside(false);
                    share.getClinicHourList.setContext(this);
                    share.getClinicHourList.startToGetClinicHourTable();
                }
                break;
            case 1006:
                // Dials the number stored under "operator" in the shared memo list; no page is
                // opened.
                share.cf.callThePhone(share.getMemoList.getMemo("operator"), "嘉義陽明醫院");
                break;
            case 1007:
                intent.setClass(MainMenu.this, CPQDataInput.class);
                goToNextPage = true;
                break;
            case 1008:
                intent.setClass(MainMenu.this, NewsList.class);
                goToNextPage = true;
                break;
            case 1009:
                // Team departments come straight from the memo list, so no fetch or waiting dialog
                // is needed.
                showDeptListByTeam();
                break;
            case 1010:
                intent.setClass(MainMenu.this, Notice.class);
                goToNextPage = true;
                break;
            case 1011:
                intent.setClass(MainMenu.this, Floor.class);
                goToNextPage = true;
                break;
            case 1012:

                intent.setClass(MainMenu.this, Map.class);
                goToNextPage = true;

                break;
            case 1013:
                intent.setClass(MainMenu.this, FansClub.class);
                goToNextPage = true;
                break;
        }
        if (goToNextPage) {
            share.setGotoNextPage(true);
            share.cf.nslog("Goto next page");
            // Pages opened from the menu use the function code as request code, and gotoNextPage
            // is set first so onPause does not close the share.
            startActivityForResult(intent, nowSelectFunction);
        }
    }

    /**
     * Shows live-progress departments in the right list. It runs on the UI thread because it is
     * also reached from callBackFunction, and deptList is re-read from the register table at that
     * moment.
     */
    private void showDeptListByLife() {
        runOnUiThread(new Runnable() {
            public void run() {
                deptList = share.getRegisterTable.getDeptList().toArray(new String[0]);
                subFunction.setVisibility(View.VISIBLE);
                subFunction_right.setVisibility(View.VISIBLE);
                subFunction_right.setAdapter(new ShowSubTable(baseActivity, R.layout.sub_menu_item, deptList));
            }
        });
    }
    /**
     * Shows timetable departments in the left list. It closes the waiting dialog first, since this
     * is where a clinic-hour fetch ends up.
     */
    private void showDeptListByTimeTable() {
        // The size is logged on the calling thread; a null department list would throw here before
        // the runnable is posted.
        share.cf.nslog(String.valueOf(share.getClinicHourList.getDeptList().size()));
        runOnUiThread(new Runnable() {
            public void run() {
                hideCovery();
                subFunction.setVisibility(View.VISIBLE);
                deptList = share.getClinicHourList.getDeptList().toArray(new String[0]);
                subFunction_left.setVisibility(View.VISIBLE);
                subFunction_left.setAdapter(new ShowSubTable(baseActivity, R.layout.sub_menu_item, deptList));
            }
        });
    }

    /**
     * Shows team departments from the memo list in the right list; rows get showTeamByDept because
     * nowSelectFunction is 1009.
     */
    private void showDeptListByTeam() {
        share.cf.nslog(String.valueOf(share.getMemoList.getDeptList().size()));
        runOnUiThread(new Runnable() {
            public void run() {
                hideCovery();
                subFunction.setVisibility(View.VISIBLE);
                deptList = share.getMemoList.getDeptList().toArray(new String[0]);
                subFunction_right.setVisibility(View.VISIBLE);
                subFunction_right.setAdapter(new ShowSubTable(baseActivity, R.layout.sub_menu_item, deptList));
            }
        });
    }

    /**
     * Handles what a child page returns; the request code is not looked at, only the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // This activity becomes the helper's parent again, since the child page may have taken it
        // over.
        share.cf.changeParentFunction(this.getPackageName(), baseActivity);
        share.cf.nslog("Get at mainmenu");

        switch (resultCode) {
            // Result 1001 gives the register table back to this activity and clears the selected
            // function.
            case 1001:

                share.getRegisterTable.changeParent(this);
                nowSelectFunction=0;
                break;
            // closeAndReset hides any open sub-list and clears the continue flag, so onResume
            // restarts the share.
            case CommandPool.closeAndReset:
                subFunction.setVisibility(View.GONE);
                share.setContinue(false);
                nowSelectFunction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Builds each main-menu row with two image buttons; the drawable name and the tag come from
     * the slot number.
     */
    public class MainFuncationAdapter extends ArrayAdapter<String> {

        public MainFuncationAdapter(Context context, int textViewResourceId,
                                    String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * A new row is inflated on each call; convertView is not reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            int[] leftRightId = {R.id.left, R.id.right};
            View rowView = inflater.inflate(R.layout.main_menu_item, parent, false);
            for (int i = 0; i < 2; i++) {
                String buttonId;

                // Slot numbers run left to right, two per row: position 0 gives slots 1 and 2, and
                // position 7 gives 15 and 16.
                int rowcount = i + position * 2 + 1;
                // Slot 16 and beyond are skipped, so the menu has 15 working buttons.
                if (rowcount < 16) {
                    // Slot 3 gives the drawable name "home0300"; getIdentifier finds the drawable
                    // by that name at run time and returns 0 if no such resource exists.
                    buttonId = String.format("home%02d00", rowcount);
                    ImageButton button = (ImageButton) rowView.findViewById(leftRightId[i]);
                    int id = getResources().getIdentifier(buttonId, "drawable",
                            getPackageName());
                    button.setBackgroundResource(id);
                    button.setVisibility(View.VISIBLE);
                    // The tag is the slot plus 1000, so slot 3 is tagged "1003", the code
                    // allFunctionkButtonlistener switches on.
                    rowcount += 1000;
                    button.setTag(String.valueOf(rowcount));
                }
            }
            return rowView;
        }
    }

    /**
     * Opens Register for deptList[FunctionCode], or with "no data" when deptList is null. The
     * continue flag is set so onResume does not restart the share when the user comes back.
     */
    public void showDeptList(int FunctionCode) {

        share.setContinue(true);
        Intent intent = new Intent();
        intent.setClass(this, Register.class);

        if (deptList == null)
            intent.putExtra(CommandPool.departSelectType, "no data");
        else
            intent.putExtra(CommandPool.departSelectType, deptList[FunctionCode]);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the clinic timetable for one department; FunctionCode must be a valid index into the
     * current deptList.
     */
    public void showTimetable(int FunctionCode) {
        share.cf.nslog(deptList[FunctionCode]);
        share.setContinue(true);
        Intent intent = new Intent();
        intent.setClass(this, OnLineClinicHourList.class);
        intent.putExtra(CommandPool.departSelectType, deptList[FunctionCode]);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the doctor team page for one department; FunctionCode must be a valid index into the
     * current deptList.
     */
    public void showTeam(int FunctionCode) {
        share.cf.nslog(deptList[FunctionCode]);
        share.setContinue(true);
        Intent intent = new Intent();
        intent.setClass(this, Team.class);
        intent.putExtra(CommandPool.departSelectType, deptList[FunctionCode]);
        startActivityForResult(intent, 0);
    }

    /**
     * Builds the department rows for whichever sub-list is shown; each row is one button plus its
     * label.
     */
    public class ShowSubTable extends ArrayAdapter<String> {
        public ShowSubTable(Context context, int textViewResourceId,
                            String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View rowView = inflater.inflate(R.layout.sub_menu_item, parent, false);
            ImageButton button = (ImageButton) rowView.findViewById(R.id.btm);

            // The listener is chosen from nowSelectFunction when the row is built, so the same
            // adapter serves all three sub-lists. Any other code leaves the row without a click
            // listener.
            switch (nowSelectFunction) {
                case 1002:
                    button.setOnClickListener(showTimetableByDept);
                    break;
                case 1009:
                    button.setOnClickListener(showTeamByDept);
                    break;
                case 1001:
                    button.setOnClickListener(showLiveDataByDept);
                    break;
                default:
                    break;
            }
            // listeners subtract 2000 to get back the deptList position
            button.setTag(String.valueOf(position + 2000));
            // Longer names get smaller text: more than 8 characters use 14sp, 6 to 8 use 16sp, and
            // 5 or fewer use 18sp; a 6-character name therefore gets 16sp.
            TextView message = (TextView) rowView.findViewById(R.id.btmText);
            if (getItem(position).length() > 8)
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            else if (getItem(position).length() > 5)
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            else
                message.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            message.setTypeface(null, Typeface.BOLD);
            // Bold is applied both as the view's typeface and as a span over the whole text.
            Spannable string = Spannable.Factory.getInstance().newSpannable(
                    getItem(position));
            string.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(), 0);
            message.setText(string);
            return rowView;
        }
    }


    /**
     * Two-step first-run guide on the overlay button. Tag "0" switches to the second image and
     * moves the tag to "1". Tag "1" hides the button and stores "firstTime" = "1", so onCreate no
     * longer shows it.
     */
    public void showGuide(View v) {

        ImageButton button = (ImageButton) v;
        // The tag has to be numeric text, or this conversion throws before the switch.
        int id = Integer.valueOf(v.getTag().toString());
        switch (v.getTag().toString()) {
            case "0":
                button.setBackgroundResource(R.mipmap.guide02);
                button.setTag("1");
                break;

            case "1":
                button.setVisibility(View.GONE);
                getSharedPreferences("common", MODE_PRIVATE).edit().putString("firstTime", "1").commit();
                break;
        }

    }

    /**
     * Asks for confirmation and, on "確定", stores "privacy" = "0" in the "common" preferences. It
     * then reloads the saved user info, sets legal to false and writes it back.
     */
    private void showResetMessage(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("刪除設定值");
        builder1.setMessage("請問是否需要重設預設使用者資訊，並且在下次開啟本App時顯示宣告頁與設定頁?");
        builder1.setNeutralButton("確定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        getSharedPreferences("common", MODE_PRIVATE).edit().putString("privacy","0").commit();
                        UserInfo userInfo = share.cf.reloadUserInfo();
                        userInfo.setLegal(false);
                        share.cf.writeUserInfo(userInfo);
                    }
                });
        builder1.setNegativeButton("取消", null);
        builder1.show();
    }

    /**
     * Requests the runtime permissions the menu's features use, with request code 123 and a
     * rationale that names only what is still missing.
     */
    private void checkPermission(){
        // From API 33 both calling and notification posting are asked for, since
        // POST_NOTIFICATIONS is a runtime permission only from that level.
        if (Build.VERSION.SDK_INT >= 33) {
            String[] perms = {Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS};
            String body = "";
            // Once this check finds at least one permission missing, one of the three branches
            // below always matches, so body and perms are always set before the request.
            if (!EasyPermissions.hasPermissions(this, perms)) {
                // Both missing: both are requested with the combined text. Only one missing: just
                // that permission is requested with its own text.
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE) && !EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    body = "請授權App使用電話的權限以提供撥打電話功能使用與授權推播權限提供院內傳送最新訊息，若您選擇不予授權，撥打電話功能與訊息功能將會失效。";
                    perms = new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS};
                } else if (!EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
                    body = "請授權App內撥打電話到醫院的功能需要使用電話，請問是否授權使用，若您選擇不予授權，撥打電話功能將會失效。";
                    perms = new String[]{Manifest.permission.CALL_PHONE};
                } else if (!EasyPermissions.hasPermissions(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    body = "請授權推播權限提供院內最新訊息使用，若您選擇不予授權，將收不到院內的通知訊息。";
                    perms = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                }
                EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(this, 123, perms)
                                .setRationale(body)
                                .setTheme(R.style.ThemePermission)
                                .setNegativeButtonText("現在不授權使用，下次再決定")
                                .setPositiveButtonText("我再選擇一次")
                                .build());
            }
        }else {
            // Below API 33 only the phone permission is requested, and only if it is not yet
            // granted.
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
                EasyPermissions.requestPermissions(
                        new PermissionRequest.Builder(this, 123, Manifest.permission.CALL_PHONE)
                                .setRationale("App內撥打電話到醫院的功能需要使用電話，請問是否授權使用，若您選擇不予授權，撥打電話功能將會失效。")
                                .setTheme(R.style.ThemePermission)
                                .setNegativeButtonText("現在不授權使用，下次再決定")
                                .setPositiveButtonText("我再選擇一次")
                                .build());
            }
        }
    }
}
