/*
 * Loads a list of health-check articles from a JSON array of objects with "Date", "Title" and
 * "Url", turning each into a NewsItem with an empty message. startToGetHealchCHeckList reads the
 * named file from filesDir/doctor when it exists and reports isGetHealthCheckList_Finish at once.
 * Otherwise an AsyncTask downloads the file, saves it under the same name and fills the list on
 * the UI thread. Failures reach the Context, which must be a CommonFunctionCallBackActivity, with
 * separate codes for JSON, disk and network errors.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.NewsItem;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetHealthCheckList {

    CommonFunctionCallBackActivity parentFunction;
    private boolean isBack;
    /**
     * Set true only after a 200 download. A load from the cached file leaves it unchanged.
     */
    private boolean isGetInternetData;

    private Context context;

    private String nowhCheckFileName;

    private ArrayList<NewsItem> hCheckList;

    public GetHealthCheckList(Context c){
        context = c;
        parentFunction = (CommonFunctionCallBackActivity)c;
        hCheckList = new ArrayList<NewsItem>();
        setGetInternetData(false);
    }

    /**
     * The list is cleared here rather than in reloadData, so each load appends to an empty list. A
     * cached file is never refreshed from the network; only a missing file triggers a download.
     */
    public void startToGetHealchCHeckList(Context c,boolean r_isBack,String r_nowhCheckFileName){
        context = c;
        parentFunction = (CommonFunctionCallBackActivity)c;
        hCheckList.clear();
        isBack = r_isBack;
        nowhCheckFileName = r_nowhCheckFileName;
        String path = c.getFilesDir()+"/doctor/"+r_nowhCheckFileName;
        File fileName = new File(path);
        StringBuilder text = new StringBuilder();

        if (fileName.exists())
        {
            try {
                BufferedReader br = new BufferedReader(new FileReader(fileName));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
                // keep whatever was read so far
            }
            // reloadData may already have sent isGetHealthCheckList_Fail_JsonError.
            // isGetHealthCheckList_Finish follows in either case.
            reloadData(text.toString());
            parentFunction.callBackFunction(CommandPool.isGetHealthCheckList_Finish);
        }
        else
            new GetHealthCheckListTable().execute();

    }

    /**
     * Appends one NewsItem per array element without clearing. Any error, such as a missing
     * "Title" key, stops at that element, keeps the items before it and sends
     * isGetHealthCheckList_Fail_JsonError.
     */
    public void reloadData(String s) {

        try {
            JSONTokener tokenerHospital = new JSONTokener(s);

            // The text must be a top-level array such as [{"Date":"…","Title":"…","Url":"…"}]. An
            // object at the top fails here.
            JSONArray jsonArrayHealthCheck = new JSONArray(tokenerHospital);

            for (int i = 0; i<jsonArrayHealthCheck.length();i++){

                JSONObject jsHealthCheckItem = jsonArrayHealthCheck.getJSONObject(i);
                NewsItem item = new NewsItem();
                item.setDateString(jsHealthCheckItem.getString("Date"));
                item.setTitle(jsHealthCheckItem.getString("Title"));
                item.setUrlString(jsHealthCheckItem.getString("Url"));
                item.setMessage("");
                hCheckList.add(item);
            }

        }
        catch (Exception e) {
            parentFunction.callBackFunction(CommandPool.isGetHealthCheckList_Fail_JsonError);
        }
    }

    /**
     * A disk error sends isGetHealthCheckList_Fail_DiskError. On the download path the data is
     * then still reloaded and finish is still reported.
     */
    public void saveIt(String r_savePath,String r_inputData) {
        try
        {
            File dir = new File(context.getFilesDir()+"/doctor");
            if (!dir.isDirectory())
                dir.mkdir();
            String path = context.getFilesDir()+"/doctor/"+r_savePath;
            File fileName = new File(path);

            try (FileWriter fw = new FileWriter(fileName)) {
                fw.append(r_inputData);
                fw.flush();
            }
            nslog("Save it");
        }
        catch (IOException e) {
            parentFunction.callBackFunction(CommandPool.isGetHealthCheckList_Fail_DiskError);
        }

    }

    private class GetHealthCheckListTable extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            int tag = 101;
            String urlString = "https://storage.example/team/clinic-b/"+nowhCheckFileName;



            TaskParams task1 = new TaskParams();

            task1.setUrlString(urlString);
            task1.setTag(tag);

            TaskReturn returnString;
            try
            {
                returnString = NetworkHelper.get(task1);
                // A non-200 response sends no callback and leaves the list empty.
                if (returnString.getResponseCode() == 200) {
                    StringBuilder text = new StringBuilder();
                    text.append(returnString.getResponseMessage());
                    text.append("\n");
                    saveIt(nowhCheckFileName,text.toString());
                    isGetInternetData= true;
                    // The shared list is refilled, and the screen told, on the UI thread.
                    final String data = text.toString();
                    parentFunction.runOnUiThread(new Runnable() {
                        public void run() {
                            reloadData(data);
                            parentFunction.callBackFunction(CommandPool.isGetHealthCheckList_Finish);
                        }
                    });
                }
            } catch (Exception e) {
                // A failed download is reported as 10251 from the background thread.
                parentFunction.callBackFunction(CommandPool.isGetHealthCheckList_Fail_NetworkError);
            }
            return null;
        }
    }

    public void nslog(String r_logString)
    {
        if (r_logString == null)
            return;

        String tag = this.getClass().getSimpleName();
        Log.d(tag, r_logString);
    }

    public boolean isGetInternetData() {
        return isGetInternetData;
    }

    public void setGetInternetData(boolean r_isGetInternetData)
    {
        this.isGetInternetData=r_isGetInternetData;
    }

    public CommonFunctionCallBackActivity getParentFunction() {
        return parentFunction;
    }

    public void setParentFunction(CommonFunctionCallBackActivity r_parentFunction) {
        this.parentFunction = r_parentFunction;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Also re-casts the Context, so it must implement CommonFunctionCallBackActivity.
     */
    public void setContext(Context c) {
        context = c;
        parentFunction = (CommonFunctionCallBackActivity)c;
    }

    public boolean isBack() {
        return isBack;
    }

    public void setBack(boolean r_isBack) {
        isBack = r_isBack;
    }

    /**
     * Returns the live list. After a download it is refilled on the UI thread.
     */
    public ArrayList<NewsItem> gethCheckList() {
        return hCheckList;
    }

    public void sethCheckList(ArrayList<NewsItem> h) {
        hCheckList = h;
    }
}
