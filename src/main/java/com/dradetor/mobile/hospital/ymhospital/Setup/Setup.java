/*
 * Lets the user edit saved setup data: a list of frequently visited departments, a list of default
 * users and a verification password, all kept in the "setup" preferences as newline-separated
 * text. onCreate loads both lists, and it either reuses the shared clinic-hour data or starts
 * fetching it behind a progress dialog. callBackFunction fills the department-name array once that
 * fetch finishes. Department edits stay in memory until returnSelectPage writes everything back
 * and finishes. User deletions and the "clear" action write at once. The shared gotoNextPage flag
 * must be set before any planned exit, or onPause and onUserLeaveHint treat the exit as leaving
 * the app.
 */
package com.dradetor.mobile.hospital.ymhospital.Setup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.SubFunction.GetClinicHourList;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserDefaultDeptItem;
import com.dradetor.mobile.library.data.UserInfo;

import java.util.ArrayList;

public class Setup extends CommonFunctionCallBackActivity {

    private ListView deptListView;
    private ListView userListView;
    private ApplicationShare share;
    /**
     * Both adapters are rebuilt by showDeptItem/showUserItem after every change to their backing
     * list rather than notified in place.
     */
    private MyDeptListCustomAdapter userDeptLIstBaseAdapter;
    private MyUserListCustomAdapter userListBaseAdapter;
    private ArrayList <UserDefaultDeptItem> userDeptList;
    private ArrayList<UserInfo> userList;
    private ProgressDialog statusShower;
    /**
     * Department names offered by addDeptToList; filled only from share.getClinicHourList, either
     * in onCreate or after the fetch callback.
     */
    private String[] deptList;
    private int clinicID;
    /**
     * Empty string means no password has been set; it is never null after onCreate.
     */
    private String password;
    /**
     * True only when the starting intent carried CommandPool.register, which makes
     * returnSelectPage report result 1001 back to the caller.
     */
    private boolean isBackToRegister;
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 把布局給予這activit
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);
        context = this;
        // The -1 default means an intent without this extra is treated as not coming back to
        // registration.
        int isBackToRegisterFlag = getIntent().getIntExtra(CommandPool.intenType,
                -1);
        if (isBackToRegisterFlag == CommandPool.register)
            isBackToRegister = true;
        else
            isBackToRegister = false;
        share = (ApplicationShare) this.getApplication();
        // Cleared on entry so that a later pause without an explicit navigation closes the shared
        // session.
        share.setGotoNextPage(false);
        deptListView = (ListView) findViewById(R.id.deptListView);
        deptListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                askforDeleteItem(position);

            }

        });
        userListView = (ListView) findViewById(R.id.userListView);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                askforDeleteUserItem(position);

            }

        });

        final ImageButton reTBT = (ImageButton) findViewById(R.id.ret);
        reTBT.setOnClickListener(returnToLastPage);
        userDeptList = new ArrayList<UserDefaultDeptItem>();
        SharedPerferenceHelper shareP = new SharedPerferenceHelper(this,
                "setup");
        // Stored text is one record per line, as written by returnSelectPage; a null value means
        // nothing has been saved yet.
        if (shareP.getData(CommandPool.deptInfoString) != null) {

            String userDeptStrings[] = shareP.getData(CommandPool.deptInfoString).split(
                    "\n");
            for (String userDeptString : userDeptStrings) {
                // Lines of 10 characters or fewer, including the empty last piece left by the
                // trailing newline, are skipped rather than parsed.
                if (userDeptString.length() > 10) {
                    UserDefaultDeptItem tempItem = new UserDefaultDeptItem(
                            userDeptString);
                    userDeptList.add(tempItem);
                }

            }
            showDeptItem();
        }
        userList = new ArrayList<UserInfo>();
        if (shareP.getData(CommandPool.userInfoString) != null) {

            String userDeptStrings[] = shareP.getData(CommandPool.userInfoString).split(
                    "\n");
            for (String userDeptString : userDeptStrings) {
                if (userDeptString.length() > 10) {
                    UserInfo tempItem = new UserInfo(userDeptString);
                    userList.add(tempItem);
                }

            }
            showUserItem();
        }
        // An unset password reads back as null and is normalised to the empty string so later
        // length checks are safe.
        password = shareP.getData(CommandPool.passwordString);
        if (password == null)
            password = "";
        if (password.length() > 0) {
            final Button btn = (Button)this.findViewById(R.id.passwordBtm);
            // Only a mask is shown; the real password stays in the field.
            btn.setText("xxxx");
        }
        // With no cached clinic-hour data, a fetch is started and the dialog stays up until
        // callBackFunction dismisses it; cancelling it saves and leaves through cancel().
        if (share.getClinicHourList == null) {
            statusShower = ProgressDialog.show(this, "資訊更新", "部門資訊更新中....",
                    true, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }

                    });
            share.getClinicHourList = new GetClinicHourList(this);

        } else {
            // toArray is given a correctly sized array so the names are copied into it in list
            // order.
            deptList = new String[share.getClinicHourList.getDeptList().size()];
            deptList = share.getClinicHourList.getDeptList().toArray(deptList);
        }

    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
        // A false continue flag, for example after onUserLeaveHint, makes the shared session
        // restart on return.
        if (!share.isContinue())
            share.restart();

    }

    @Override
    protected void onPause() {
        super.onPause();
        share.cf.nslog("pause");
        // Any pause that was not preceded by setGotoNextPage(true) is taken as leaving the app and
        // closes the shared session.
        if (!share.isGotoNextPage())
            share.close();
    }

    public void returnToMenu(View v) {
        backToMenu();

    }

    private void backToMenu() {
        // Marks the exit as intentional so the onPause that follows finish() does not close the
        // shared session.
        share.setGotoNextPage(true);
        finish();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 按返回键或home键
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                share.setGotoNextPage(true);
                backToMenu();
                // Passing a different key to the superclass keeps its default back handling from
                // running again after finish() has already been called.
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // 如果沒有往下一頁運行的動作就結束自己全部
        if (!share.isGotoNextPage()) {
            // 清除所有的trace
            share.setContinue(false);
            share.removeHandle();
            setResult(CommandPool.closeAndReset);
            // 把自己作掉
            finish();
            share.cf.nslog("onUserLeaveHint");

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from a child finishes this screen as a planned navigation; closeAndReset
        // finishes it without setting the flag.
        if (resultCode == RESULT_OK) {
            share.setGotoNextPage(true);
            this.finish();
        }
        if (resultCode == CommandPool.closeAndReset)
            this.finish();
        // Result code 1 re-reads the user list from preferences, so users saved by the started
        // screen appear here.
        if(resultCode == 1 ){
            SharedPerferenceHelper shareP = new SharedPerferenceHelper(this,
                    "setup");
            userList.clear();
            if (shareP.getData(CommandPool.userInfoString) != null) {

                String userDeptStrings[] = shareP.getData(CommandPool.userInfoString).split(
                        "\n");
                for (String userDeptString : userDeptStrings) {
                    if (userDeptString.length() > 10) {
                        UserInfo tempItem = new UserInfo(userDeptString);
                        userList.add(tempItem);
                    }

                }
                showUserItem();
            }
        }

    }

    @Override
    public void callBackFunction(int code) {
        // 如果回傳來的code是10052代表部門資料已經取得
        super.callBackFunction(code);
        // Once the fetch completes, the department names are copied for the add dialog.
        if (code == CommandPool.isGetClinicHourListDataReturn_Finsh) {
            if (statusShower != null && statusShower.isShowing())
                statusShower.dismiss();
            deptList = new String[share.getClinicHourList.getDeptList().size()];
            deptList = share.getClinicHourList.getDeptList().toArray(deptList);

        }

    }

    public void allFunctionkButtonlistener(View v) {
        // 一併處理
        int btnCODE = Integer.parseInt(v.getTag().toString());
        switch (btnCODE) {
            case 1011:
                // 如果是返回要把自己關閉
                returnSelectPage();
                break;
            case 1012:
                askforCleanItem();
                break;
            default:
                Toast.makeText(this, "not yet", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Persists both lists and the password, then exits. With users but no password it first shows
     * a warning and stays open unless the user chooses to skip.
     */
    private void returnSelectPage() {
        // 把變更資料寫到shareprefrence
        StringBuilder sb = new StringBuilder();
        for (UserDefaultDeptItem item : userDeptList) {
            // Each record is followed by a newline, matching the split in onCreate; an empty list
            // stores an empty string.
            sb.append(item.toString()).append("\n");
        }
        StringBuilder userInfoBuilder = new StringBuilder();
        for (UserInfo item : userList) {

            userInfoBuilder.append(item.toWriteString()).append("\n");

        }
        SharedPerferenceHelper shareP = new SharedPerferenceHelper(this,
                "setup");
        shareP.saveItTo(CommandPool.deptInfoString, sb.toString());
        shareP.saveItTo(CommandPool.userInfoString, userInfoBuilder.toString());
        shareP.saveItTo(CommandPool.passwordString, password);
        // Called after saving so the shared copy of the department list matches what was just
        // written.
        share.reloadUserDeptList();
        if (password.length() == 0 && userList.size() > 0) {

            AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
            warningBuilder.setTitle("離開？");
            warningBuilder
                    .setMessage("設定密碼將減少被盜用掛號資訊的可能，請記得再回來設定密碼！！");
            warningBuilder.setNeutralButton("我不設定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The skip path repeats the same register result as the normal path
                            // below, so both exits report identically.
                            if (isBackToRegister && userDeptList.size() > 0)
                                setResult(1001, new Intent().putExtra(CommandPool.intenType, CommandPool.register));
                            share.setGotoNextPage(true);
                            finish();

                        }

                    });
            // A null listener just dismisses the dialog and leaves the user on this screen to set
            // the password.
            warningBuilder.setNegativeButton("我要設定驗證密碼", null);
            warningBuilder.show();
            return;

        }
        // Result 1001 is only set when started for registration and at least one department is
        // saved; otherwise the caller gets the default result.
        if (isBackToRegister && userDeptList.size() > 0) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra(CommandPool.intenType, CommandPool.register);
            setResult(1001, returnIntent);
        }
        share.setGotoNextPage(true);

        this.finish();

    }

    // 進度視窗被取消時呼叫的function
    protected void cancel(boolean isUserCancel) {
        // The dialog is closed before returnSelectPage, which may show another dialog and finishes
        // the activity.
        statusShower.dismiss();
        returnSelectPage();

    }

    private View.OnClickListener returnToLastPage = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            returnSelectPage();

        }

    };

    public void addDeptToList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("請選擇想要加入的門診名稱");
        // The chosen index refers to deptList as it was when the dialog was built.
        builder.setItems(deptList, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String indexString = deptList[which];
                boolean addItFlag = true;
                // The whole list is scanned; an item counts as a duplicate only when both name and
                // clinic ID match, so duplicates are silently ignored.
                for (UserDefaultDeptItem tmpItem : userDeptList) {
                    if (tmpItem.getName().equals(indexString)
                            && clinicID == tmpItem.getClinicID()) {
                        addItFlag = false;// 找到有重複這一項目

                    }
                }
                if (addItFlag) {
                    UserDefaultDeptItem selectItem = new UserDefaultDeptItem();
                    selectItem.setClinicID(clinicID);
                    selectItem.setName(indexString);
                    userDeptList.add(selectItem);
                    showDeptItem();
                }
                share.cf.nslog(indexString);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    public void addNewUser(View v) {

        Intent i = new Intent();
        i.setClass(this, SetupAddNewDataInput.class);
        // Set before starting the child screen so this activity's onPause does not close the
        // shared session; the result comes back through onActivityResult.
        share.setGotoNextPage(true);

        startActivityForResult(i, 0);

    }

    private void showDeptItem() {
        // 設個假裝的東西 讓view顯示

        String[] deptArray = new String[userDeptList.size()];
        userDeptLIstBaseAdapter = new MyDeptListCustomAdapter(this,
                R.layout.dataitem, deptArray);
        deptListView.setAdapter(userDeptLIstBaseAdapter);

    }

    private void showUserItem() {
        // 設個假裝的東西 讓view顯示

        String[] userArray = new String[userList.size()];
        userListBaseAdapter = new MyUserListCustomAdapter(this,
                R.layout.dataitem, userArray);
        userListView.setAdapter(userListBaseAdapter);

    }

    private void askforDeleteItem(final int position) {
        UserDefaultDeptItem chooseItem = userDeptList.get(position);
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
        warningBuilder.setTitle("刪除經常看診科別");
        warningBuilder.setMessage("請問是否確定刪除" + chooseItem.getName() + "?");
        warningBuilder.setNeutralButton("確定刪除",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal is in memory only; it is saved when returnSelectPage runs.
                        userDeptList.remove(position);
                        showDeptItem();

                    }

                });
        warningBuilder.setNegativeButton("我按錯了", null);
        warningBuilder.show();

    }

    private void askforCleanItem() {
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
        warningBuilder.setTitle("清除");
        warningBuilder.setMessage("請問是否確定清除所有預設資訊並重置密碼?");
        warningBuilder.setNeutralButton("確定清除",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears both lists and the password in memory, on screen and in the
                        // "setup" preferences. It also resets the "privacy" and "firstTime" flags
                        // in the "common" preferences and marks the stored user info as not legal.
                        userDeptList.clear();
                        userList.clear();
                        showDeptItem();
                        showUserItem();
                        password = "";
                        final Button btn = (Button)findViewById(R.id.passwordBtm);
                        btn.setText("");
                        SharedPerferenceHelper shareP = new SharedPerferenceHelper(context,
                                "setup");
                        shareP.saveItTo(CommandPool.deptInfoString, "");
                        shareP.saveItTo(CommandPool.userInfoString, "");
                        shareP.saveItTo(CommandPool.passwordString, password);
                        SharedPreferences sharedPrefs = getSharedPreferences(
                                "common", MODE_PRIVATE);
                        // Two separate edit/commit calls write the flags one after the other, each
                        // committed synchronously.
                        sharedPrefs.edit().putString("privacy", "0").commit();
                        sharedPrefs.edit().putString("firstTime", "0").commit();
                        UserInfo info = share.cf.reloadUserInfo();
                        info.setLegal(false);
                        share.cf.writeUserInfo(info);
                    }

                });
        warningBuilder.setNegativeButton("我按錯了", null);
        warningBuilder.show();

    }

    private void askforDeleteUserItem(final int position) {
        UserInfo chooseItem = userList.get(position);
        AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
        warningBuilder.setTitle("刪除預設使用者");
        warningBuilder.setMessage("請問是否確定刪除帳號為"
                + chooseItem.toHideUserIDString() + "的資訊?");
        warningBuilder.setNeutralButton("確定刪除",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike department deletes, the remaining users are written to
                        // preferences immediately, so this change survives even if the screen is
                        // left without saving.
                        userList.remove(position);
                        StringBuilder writeDataBuilder = new StringBuilder();
                        for (UserInfo oneUserData : userList) {
                            writeDataBuilder.append(oneUserData.toWriteString());
                            if (userList.size() - 1 > 0)
                                writeDataBuilder.append("\n");
                        }
                        SharedPerferenceHelper shareP = new SharedPerferenceHelper(context,
                                "setup");
                        shareP.saveItTo(CommandPool.userInfoString,
                                writeDataBuilder.toString());
                        showUserItem();

                    }

                });
        warningBuilder.setNegativeButton("我按錯了", null);
        warningBuilder.show();

    }
    public void inputDataDialog(final View v) {

        // Once set, a password cannot be changed here; the only route is the clear action, which
        // the message points to.
        if (password.length() >= 1) {
            showMessage("抱歉，您已經設定過了驗證密碼。" +
                    "為了維護系統安全、您的個人資料與隱私等" +
                    "，如果您忘記了原先設定的密碼，請使用\"清除\"功能，清除功能會將您所有的資訊重設，包括已經設定過的使用者資訊與經常看診科別。");
            return;
        }
        LayoutInflater li = LayoutInflater.from(context);
        final View promptsView = li.inflate(R.layout.datainputdialog, null);
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(context);		// set datainputdialog to be the layout of the alertdialog builder
        alertDialogBuilder.setView(promptsView);
        final TextView etUserInput2 = (TextView) promptsView.findViewById(R.id.textView1);
        final EditText etUserInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        // The field is prefilled with the button's current text.
        etUserInput.setText(((Button)v).getText().toString());
        etUserInput2.setText("請輸入驗證密碼");
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("確定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // An empty entry leaves the password unchanged and only shows a
                                // message; a non-empty one is stored in upper case and masked on
                                // the button, but it is persisted only by returnSelectPage.
                                if (etUserInput.getText().length() >= 1) {
                                    ((Button)v).setText("xxxx");
                                    password =
                                            etUserInput.getText().toString().toUpperCase();
                                } else {
                                    showMessage("密碼至少要一個字，請重新輸入");
                                }
                            }
                        })
                .setNegativeButton("",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }


    /**
     * Row adapter for users; each row shows userList.get(position) in its hidden-ID form, so
     * userList and the adapter's count must stay in step.
     */
    public class MyUserListCustomAdapter extends ArrayAdapter<String> {

        public MyUserListCustomAdapter(Context context, int user_acc_item,
                                       String[] userArray) {
            super(context, user_acc_item, userArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = getLayoutInflater();
            // A fresh row view is inflated on every call and convertView is not reused.
            convertView = li.inflate(R.layout.dataitem, parent, false);
            TextView txt = (TextView) convertView.findViewById(R.id.text1);
            txt.setText(userList.get(position).toHideUserIDString());
            return convertView;
        }

    }

    /**
     * Row adapter for departments; row text is the name of userDeptList.get(position).
     */
    public class MyDeptListCustomAdapter extends ArrayAdapter<String> {

        public MyDeptListCustomAdapter(Context context, int user_dept_item,
                                       String[] userDeptArray) {
            super(context, user_dept_item, userDeptArray);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = getLayoutInflater();
            convertView = li.inflate(R.layout.dataitem, parent, false);
            // 裝上layout
            // 抓ID
            TextView txt = (TextView) convertView.findViewById(R.id.text1);
            txt.setText(userDeptList.get(position).getName());
            return convertView;
        }

    }
    /**
     * Shows a one-button message; the empty handler means the button only dismisses the dialog.
     */
    private void showMessage(String str){
        AlertDialog.Builder builderSetUpFinish = new AlertDialog.Builder(this);
        builderSetUpFinish.setMessage(str);
        builderSetUpFinish.setNeutralButton("確定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builderSetUpFinish.show();
    }
}
