/*
 * Shows clinic registration rows for a chosen department, with one memo row added at the end.
 * onCreate registers this activity with the shared register table through changeParent and draws
 * at once. When the table reports isGetRegisterListData_Finsh through callBackFunction,
 * showRegister rebuilds the list. The inner MyCustomAdapter builds each row from the activity's
 * allDocList and totalCount fields. Doctor photos are cached under files/doctor and downloaded on
 * a worker thread when missing. The lifecycle follows the same shared gotoNextPage and continue
 * flags as the team page, and it also starts logging in onStart and stops it in onPause when
 * leaving without the flag.
 */
package com.dradetor.mobile.hospital.ymhospital.Register;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.ApplicationShare;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.RegisterItem;
import com.dradetor.mobile.library.data.UserDefaultDeptItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Register extends CommonFunctionCallBackActivity {
    /**
     * Rows for the list: either a filtered list this activity builds, or the table's own list for
     * the department.
     */
    private ArrayList<RegisterItem> allDocList = new ArrayList<RegisterItem>();
    private ListView base;
    /**
     * Row count for the adapter: clinic rows plus one memo row. With 5 clinics there are 6 rows,
     * and the memo sits at position 5.
     */
    private int totalCount = 0;
    private int deptIndex;
    private String targetDeptName;
    private Context context;
    private int height, width;
    private ApplicationShare share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registerlist);
        share = ((ApplicationShare) getApplication());
        share.setGotoNextPage(false);

        // Lets the table's loading callback reach this activity's callBackFunction.
        share.getRegisterTable.changeParent(this);
        Intent intent = getIntent();
        targetDeptName = intent.getStringExtra(CommandPool.departSelectType);
        base = (ListView) findViewById(R.id.base);
        context = this;
        BitmapDrawable tmpdroid = (BitmapDrawable) getResources()
                .getDrawable(R.mipmap.lived00);
        height = tmpdroid.getIntrinsicHeight();
        width = tmpdroid.getIntrinsicWidth();
        // Draws with the data already in the table; the list is drawn again when the table reports
        // fresh data.
        showRegister();
    }

    @Override
    protected void onResume() {
        share.cf.nslog("on resume");
        super.onResume();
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
        if (!share.isGotoNextPage()) {
            // Logging stops only on the same paths that close the shared state.
            share.cf.stopLog();
            share.close();
        }

    }

    public void returnToMenu(View v) {
        backToMenu();
    }

    private void backToMenu() {
        share.setGotoNextPage(true);
        // Result code 1001 tells the caller that the user came back deliberately.
        this.setResult(1001);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                share.setGotoNextPage(true);
                backToMenu();
                // hand a neutral key on to the default handling
                keyCode = KeyEvent.KEYCODE_0;
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving without the flag ends the session and finishes with closeAndReset, as on the
        // team page.
        if (!share.isGotoNextPage()) {
            share.setContinue(false);
            share.removeHandle();
            this.setResult(CommandPool.closeAndReset);
            this.finish();
            share.cf.nslog("onUserLeaveHint");
        }
    }

    @Override
    public void callBackFunction(int idByCode) {
        super.callBackFunction(idByCode);
        switch (idByCode) {
            // The table has new data, so the list is rebuilt from it.
            case CommandPool.isGetRegisterListData_Finsh:
                share.cf.nslog("Get data at register");
                showRegister();
                break;
        }
    }

    private void showRegister() {
        if (allDocList == null) {
            return;
        }
        // The work is posted to the UI thread because setAdapter and the Toast must run there,
        // whichever thread calls showRegister.
        runOnUiThread(new Runnable() {

            public void run() {
                // The special "我的科別" name keeps the rows from the all-departments list whose
                // department name contains any of the user's saved department names. The break
                // adds each row once, even when several saved names match.
                if (targetDeptName.equals("我的科別")) {
                    allDocList.clear();
                    String allDept = "所有科別";
                    for (RegisterItem tmpRegister : share.getRegisterTable
                            .getRegisterByDept().get(allDept)) {
                        for (UserDefaultDeptItem userDefault : share
                                .getUserDeptList()) {
                            if (tmpRegister.getDeptName() != null
                                    && tmpRegister.getDeptName().indexOf(
                                    userDefault.getName()) > -1) {
                                allDocList.add(tmpRegister);
                                break;
                            }
                        }
                    }
                    // When nothing matches, a Toast explains the fallback and all departments are
                    // shown.
                    if (allDocList.size() == 0) {
                        Toast.makeText(context, "目前沒有您所設定的科別，因此顯示所有目前正在看診中的診間看診資訊。",
                                Toast.LENGTH_LONG).show();
                        // A copy of the table's list, so a later clear() in the branch above
                        // leaves the table's own list alone.
                        allDocList = new ArrayList<RegisterItem>(share.getRegisterTable.getRegisterByDept()
                                .get(allDept));
                    }
                } else {
                    // Here the table's own list is used directly, not a copy.
                    allDocList = share.getRegisterTable.getRegisterByDept()
                            .get(targetDeptName);
                }
                // Adds one row for the memo. It must be set before the adapter is built, because
                // getView compares positions against it.
                totalCount = allDocList.size() + 1;

                share.cf.nslog(targetDeptName + " "
                        + String.valueOf(allDocList.size()));
                // An array of nulls; only its length matters, giving the adapter its row count.
                // getView reads allDocList by position.
                String[] docList = new String[totalCount];
                ArrayAdapter<String> adapter = (new MyCustomAdapter(
                        context, R.layout.registerlistitem, docList));
                base.setAdapter(adapter);
            }
        });
    }


    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(Context context, int textViewResourceId,
                               String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A fresh row is inflated for every position and convertView is ignored, so nothing
            // carries over from another row.
            View row = getLayoutInflater().inflate(
                    R.layout.registerlistitem, parent, false);
            // the last row holds the memo text instead of a doctor entry
            if (position == totalCount - 1) {
                ((LinearLayout) row.findViewById(R.id.part1)).setVisibility(View.GONE);
                ((LinearLayout) row.findViewById(R.id.part2)).setVisibility(View.VISIBLE);
                TextView part2Memo = (TextView) row.findViewById(R.id.part2Memo);
                part2Memo.setVisibility(View.VISIBLE);
                // The memo is as wide as the live00 drawable.
                part2Memo.setWidth(((BitmapDrawable) context.getResources().getDrawable(R.mipmap.live00)).getIntrinsicWidth());
                // The "registerOn" memo is shown when there are clinic rows, and the "registerOff"
                // memo when there are none.
                if (allDocList.size() > 0) {
                    part2Memo.setText(share.getMemoList.getMemo("registerOn"));
                } else {
                    part2Memo.setText(share.getMemoList.getMemo("registerOff"));
                }
                share.cf.nslog("Get it");
            } else {
                // Positions 0 to totalCount-2 map directly to allDocList.
                final RegisterItem item = allDocList.get(position);
                TextView textDept = (TextView) row.findViewById(R.id.dept);
                textDept.setText(item.getDeptName());

                // Rows with doctor ID "9999" skip photo loading, and their picture view keeps its
                // layout default.
                if (!item.getDoctorIDString().equals("9999")) {
                    final ImageView myPicture = ((ImageView) row
                            .findViewById(R.id.picture));
                    myPicture.getLayoutParams().height = height;
                    myPicture.getLayoutParams().width = width;
                    // Same cache scheme as the team list, keyed by the doctor ID.
                    String sdDir = context.getFilesDir() + "/doctor/"
                            + item.getDoctorIDString() + ".jpg";
                    File myFile = new File(sdDir);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (!myFile.exists()) {
                        myPicture.setImageResource(R.mipmap.lived00);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                Log.d("imgload", "DOWNLOAD FILE");
                                downloadFile(
                                        "https://storage.example/team/clinic/"
                                                + item.getDoctorIDString()
                                                + ".jpg", myPicture, null,
                                        item.getDoctorIDString() + ".jpg");
                            }
                        });
                        t.start();// 執行緒開始

                    } else {
                        Bitmap btp = decodeFile(sdDir);
                        myPicture.setImageBitmap(btp);
                    }
                }

                ((TextView) row.findViewById(R.id.dayTime)).setText(item
                        .getTimeString());
                ((TextView) row.findViewById(R.id.titleName)).setText(item
                        .getTitle());
                TextView doctorName = ((TextView) row.findViewById(R.id.doctorName));
                // A missing doctor name shows as empty text.
                if (item.getDoctor() != null) {
                    doctorName.setText(item.getDoctor());
                } else {
                    doctorName.setText("");
                }
                ((TextView) row.findViewById(R.id.roomNO)).setText(item.getRoom() + "診");
                ((TextView) row.findViewById(R.id.registerNo)).setText(String
                        .valueOf(item.getNo()));
            }
            return row;
        }
    }

    /**
     * Unlike the team list, a finished download is set directly on the ImageView it was started
     * for, on the UI thread, once the file is saved. The image and frameLayout arguments have no
     * other use here, and frameLayout is not read.
     */
    public void downloadFile(String fileUrl, final ImageView image,
                             final FrameLayout frameLayout, String fileName) {

        URL myFileUrl = null;

        try {

            myFileUrl = new URL(fileUrl);

        } catch (MalformedURLException e) {

            e.printStackTrace();

        }

        try {

            HttpURLConnection conn = (HttpURLConnection) myFileUrl
                    .openConnection();

            conn.setDoInput(true);

            conn.connect();

            // The whole response is buffered in memory before it is decoded.
            byte[] bytes = getBytes(conn.getInputStream());
            conn.disconnect();

            // A null result from decodeByteArray makes compress fail in the inner try, whose catch
            // removes the file.
            final Bitmap
                    bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            String sdDir = context.getFilesDir() + "/doctor/" + fileName;
            File file = new File(sdDir);
            // Quality 90 JPEG under the name getView checks. A missing doctor folder makes the
            // stream fail, and the inner catch handles it.
            try (FileOutputStream fOut = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
                runOnUiThread(new Runnable() {
                    public void run() {
                        image.setImageBitmap(bmp);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // a picture that was not written whole leaves no file behind
                file.delete();
            }

        } catch (IOException e) {

            e.printStackTrace();

        }

    }

    /**
     * Reads 1024-byte chunks until read returns -1 and returns all bytes read.
     */
    private byte[] getBytes(InputStream is) throws IOException {
        int len;
        int size = 1024;
        byte[] buf;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        buf = new byte[size];
        while ((len = is.read(buf, 0, size)) != -1)
            bos.write(buf, 0, len);
        buf = bos.toByteArray();

        return buf;
    }

    /**
     * Returns null for a null path or a file BitmapFactory cannot decode.
     */
    public Bitmap decodeFile(String f) {

        Bitmap b = null;

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inPurgeable = true;

        // inNativeAlloc is hidden and may be missing, so it is set by reflection
        try {

            Field field = BitmapFactory.Options.class
                    .getField("inNativeAlloc");

            // Failures to set the field are swallowed, and decoding goes on without it.
            field.setBoolean(o, true); // Enable inNativeAlloc

        } catch (IllegalArgumentException e1) {

        } catch (SecurityException e1) {

        } catch (IllegalAccessException e1) {

        } catch (NoSuchFieldException e1) {

        }

        if (f != null) {

            b = BitmapFactory.decodeFile(f, o);

        }

        return b;

    }
}
