/*
 * Startup screen that unpacks the bundled doctor archive when it is missing, then either jumps
 * straight to MainMenu when the stored "privacy" flag is "1" or shows a form for an ID number,
 * birth year, month and day, and an optional password. Form buttons carry numeric tags:
 * inputDataDialog opens an InputHelper dialog per tag, and callBackFunction receives answers,
 * keeping only the password. The check button validates the fields into share.newUserInfo, may ask
 * about a password, saves the user data, and then asks whether to show the page again, which
 * writes the flag and moves on. gotoNextPage sets a flag on the shared application object so that
 * onPause does not close it while switching screens.
 */
package com.dradetor.mobile.hospital.ymhospital;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.common.InputHelper;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.common.UnzipAssets;
import com.dradetor.mobile.library.data.CommandPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends CommonFunctionCallBackActivity {
    /**
     * Alias of the activity, used inside the anonymous listeners and runnables where this would
     * mean the inner object.
     */
    final Context context = this;
    public ProgressDialog statusShower = null;
    private FrameLayout base;
    private InputHelper inputHelper;
    private ApplicationShare share;
    /**
     * Set only by callBackFunction for tag 1005; stays null when no password was typed.
     */
    private String password;

    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };

    @Override
    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        // The no-title feature must be requested before any setContentView call, which is why it
        // comes ahead of both layout branches.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set the status bar color for Android 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            getWindow().setStatusBarColor(Color.argb(255,0,163,129));
        }
        share = (ApplicationShare) getApplication();
        // Registers this activity with the shared application object under its simple class name,
        // "MainActivity".
        share.changeParent(getClass().getSimpleName(), this);
        share.newUserInfo.setContext(this);

        share.cf.startLog(context,"YOUR_ANALYTICS_API_KEY");

        // Runs on every create, including the fast path that skips the form.
        checkTeamFile();
        SharedPreferences setting = context.getSharedPreferences("common", MODE_PRIVATE);
        // A missing flag reads as "0", so a first launch shows the form; inputHelper and base are
        // assigned only in the form branch, and the form handlers need them.
        if (setting.getString("privacy", "0").equals("1")) {
            setContentView(R.layout.main_image);
            gotoNextPage();
        } else {
            inputHelper = new InputHelper(this);
            setContentView(R.layout.main);
            base = (FrameLayout) findViewById(R.id.base);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume; onPause pairs it with share.close() unless a page change is
        // under way.
        share.restart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!share.isGotoNextPage())
            share.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void cancel(boolean a) {
        statusShower.dismiss();
    }


    /**
     * The button tag is parsed as an int, so a non-numeric tag throws NumberFormatException. Tag
     * 1012 skips validation and goes straight to the show-again question, 1006 hides the privacy
     * view, and unknown tags are only logged.
     */
    public void allFunctionkButtonlistener(View btn) {
        int fun_index = Integer.parseInt(btn.getTag().toString());

        switch (fun_index) {
            case 1012:
                showThisPageNextTime();
                break;
            case 1011:
            // An empty checkMsg means every field passed; the checks are nested, so only the first
            // failing field sets a message, and fields that passed before it are already written
            // to newUserInfo.
            String checkMsg = "";
            Button be=(Button)base.findViewWithTag("1001");
            // The ID must be exactly 10 characters; typing 9 characters gives a message quoting
            // length 9. A valid ID is stored uppercased.
            if ( be.getText().length()!=10 )
                checkMsg= String.format("所輸入身分證長度為%d，長度不正確，請再確認一次",be.getText().length());
            else {
                share.newUserInfo.setUserID(be.getText().toString().toUpperCase());

                be=(Button)base.findViewWithTag("1002");
                // -1 marks empty text, so an empty field fails the range check below along with
                // any value outside 0 to 200. A year of 85 is accepted, while 1996 is rejected.
                int checkvalue=-1;
                if ( be.getText().toString().length() > 0 )
                    checkvalue = share.cf.isNumeric(be.getText().toString());

                if ( !(checkvalue<=200 && checkvalue>=0 ) ) {
                    if ( be.getText().length()>0 )
                        checkMsg= String.format("您所輸入的年為%s,請輸入國曆年份，勿使用西元年或是空白",be.getText());
                    else
                        checkMsg="您所輸入的出生年為空白,請輸入國曆年份，勿使用西元年或是空白";
                } else {
                    share.newUserInfo.setBirthday_Year(checkvalue);
                    // do check Month
                    be=(Button)base.findViewWithTag("1003");
                    if ( be.getText().toString().length()>0 )
                        checkvalue = share.cf.isNumeric(be.getText().toString());
                    else
                        checkvalue=-1;

                    // Month must be 1 to 12; for example 13 or an empty field both fail.
                    if ( !(checkvalue<=12 && checkvalue>=1) ) {
                        if ( be.getText().length()>0 )
                            checkMsg= String.format("您所輸入的月份為%s,月份輸入不正確",be.getText());
                        else
                            checkMsg="請輸入出生月份";
                    } else {
                        share.newUserInfo.setBirthday_Month(checkvalue);
                        // do check day
                        be=(Button)base.findViewWithTag("1004");
                        if ( be.getText().toString().length()>0 )
                            checkvalue = share.cf.isNumeric(be.getText().toString());
                        else
                            checkvalue=-1;

                        // Only the range 1 to 31 is checked; the month is not consulted, so 31
                        // passes with month 2.
                        if ( !(checkvalue<=31 && checkvalue>=1) ) {
                            if ( be.getText().length()>0 )
                                checkMsg= String.format("您所輸入的出生日為%s,日期輸入不正確",be.getText());
                            else
                                checkMsg="請輸入出生日";
                        } else
                            share.newUserInfo.setBirthday_Day(checkvalue);
                    }
                }
            }

            // On failure an alert is shown and nothing is saved to preferences or file.
            if ( checkMsg.length()>0 ) {
                share.cf.showAlertDialog(this,"驗證錯誤",checkMsg,0);
                return;
            }

            // An empty password button leads to the reminder dialog; any text goes straight to
            // saving.
            be=(Button)base.findViewWithTag("1005");
            if ( be.getText().toString().length()==0 ) {
                askForInputPassword();
            } else {
                afterCheckUser();
            }


            break;
            case 1006:
                ((RelativeLayout)findViewById(R.id.privaceView)).setVisibility(View.GONE);
                break;
            default:
                share.cf.nslog(String.valueOf(fun_index));
        }
    }

    private void afterCheckUser() {
        // The password setter runs only for a non-empty value; with no password typed, an empty
        // one is saved.
        if ( password!=null && password.length()>0 ) {
            share.newUserInfo.setPassword(password.toUpperCase());
            share.newUserInfo.setHavePassword(true);
        }
        // Marks the user as legal, stores the serialized user info and the uppercased password, or
        // "" when none, in the "setup" preferences, writes the file, and then asks about showing
        // the page again.
        share.newUserInfo.setLegal(true);
        SharedPerferenceHelper shp = new SharedPerferenceHelper(this, "setup");
        shp.saveItTo(CommandPool.userInfoString, share.newUserInfo.toWriteString());
        shp.saveItTo(CommandPool.passwordString, password == null ? "" : password.toUpperCase());
        share.newUserInfo.writeToFile();
        showThisPageNextTime();
    }

    /**
     * The tag picks the dialog title and textType: 1 for the ID and password, 2 for the numeric
     * date fields. An unknown tag falls through with an empty title and type 2.
     */
    public void inputDataDialog(View v) {
        int fun_index = Integer.parseInt(v.getTag().toString());
        String title = "";
        int textType = 2;
        switch (fun_index) {
            case 1001:
                title = "請輸入身分證號字號:";
                textType = 1;
                break;
            case 1002:
                title = "請輸入出生年";
                textType = 2;
                break;
            case 1003:
                title = "請輸入出生月";
                textType = 2;
                break;
            case 1004:
                title = "請輸入出生日";
                textType = 2;
                break;
            case 1005:
                title = "請輸入帳號驗證密碼";
                textType = 1;
                break;
        }

        inputHelper.inputDataDialog(v, title, textType);
    }

    @Override
    public void callBackFunction(int fun_no, String answer) {
        if ( fun_no==1005)
            password=answer;
    }

    /**
     * "設定" has no listener, so it only closes the dialog and leaves the user on the form to enter
     * a password. "不需要" clears havePassword and continues to saving.
     */
    private void askForInputPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "再次提醒";
        String msg = "設定密碼可以讓您的資訊受到較佳的保護，請問要設定嗎？";
        builder.setTitle(title);
        builder.setMessage(msg);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == AlertDialog.BUTTON_NEGATIVE) {
                    share.newUserInfo.setHavePassword(false);
                }
                afterCheckUser();
            }
        };

        builder.setNeutralButton("設定", null);
        builder.setNegativeButton("不需要", listener);
        builder.show();
    }

    /**
     * Same choice as showThisPageNextTime, but the dialog is built on the calling thread.
     */
    private void askForShowThisPageNextTime() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = "再次提醒";
        String msg = "您好，歡迎使用本系統\n請問下次開啟App時是否還要顯示本頁？";
        builder.setTitle(title);
        builder.setMessage(msg);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences setting = context.getSharedPreferences("common", MODE_PRIVATE);

                if (which == AlertDialog.BUTTON_NEGATIVE) {
                    setting.edit().putString("privacy", "0").commit();
                } else {
                    setting.edit().putString("privacy", "1").commit();
                }
                gotoNextPage();

            }
        };
        builder.setNeutralButton("不再顯示", listener);
        builder.setNegativeButton("再次顯示", listener);

        builder.show();
    }

    private void showThisPageNextTime() {
        // Builds the dialog on the UI thread, so callers need not already be on it.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                String title = "再次提醒";
                String msg = "下次是否還需要顯示本設定頁?";

                builder.setTitle(title);
                builder.setMessage(msg);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences setting = context.getSharedPreferences("common", MODE_PRIVATE);

                        // "再次顯示" (negative) stores "0", so the form shows on the next launch;
                        // "不再顯示" (neutral) stores "1", so onCreate goes straight to MainMenu.
                        // commit() writes synchronously before the activity finishes.
                        if (which == AlertDialog.BUTTON_NEGATIVE) {
                            setting.edit().putString("privacy", "0").commit();
                        } else {
                            setting.edit().putString("privacy", "1").commit();
                        }
                        gotoNextPage();
                    }
                };
                builder.setNeutralButton("不再顯示", listener);
                builder.setNegativeButton("再次顯示", listener);

                builder.show();
            }
        });
    }

    private void gotoNextPage() {
        // Must be set before finish() triggers onPause, otherwise onPause would call
        // share.close().
        share.setGotoNextPage(true);
        Intent CTmenu = new Intent();
        CTmenu.setClass(this, MainMenu.class);
        startActivity(CTmenu);
        // Removes this screen from the back stack, so back from MainMenu does not return here.
        finish();
    }

    private View.OnClickListener returnToLastPage = new View.OnClickListener() {
        public void onClick(View v) {
            gotoNextPage();
        }
    };

    /**
     * Back or home goes to the menu unless share reports a first run. The key code is then
     * replaced with KEYCODE_0, so the default back handling does not finish the activity.
     */
    public boolean onKeyDown(int code, KeyEvent msg) {
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_HOME) {
            if (!share.isFirstTime())
                gotoNextPage();
            // pass a harmless key code on instead of back/home
            code = KeyEvent.KEYCODE_0;
        }
        return super.onKeyDown(code, msg);
    }

    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // Each root asset is copied to the app's external files directory under the same name. A
        // failing file is logged and the loop continues, and both streams are closed in finally
        // with close errors ignored.
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(getExternalFilesDir(null), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out)
            throws IOException {
        // Copies in 1 KB chunks, writing only the bytes read, so a final partial chunk is not
        // padded. The caller closes both streams.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public void checkTeamFile() {
        // memo.txt inside the doctor folder serves as the marker that doctor.zip was unpacked into
        // the files directory. If unzipping fails, the error is only printed, and the unzip is
        // tried again on the next launch because the marker is still absent.
        File dfile = new File(context.getFilesDir() + "/doctor/memo.txt");
        if (!dfile.exists()) {
            // unpack the bundled doctor data when it is not there yet
            try {
                UnzipAssets.unZip(context, "doctor.zip",context.getFilesDir().toString(), true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
