/*
 * Keeps a list of drug records read from a JSON document with "field", "pictureUrl" and "data"
 * entries, cached under filesDir/doctor. startToGetDrugsList loads the cached medical.txt if it
 * exists. It starts an AsyncTask download of the named file when either medical.txt or that named
 * file is missing. A download that parses as JSON is saved under its own name and as medical.txt,
 * then reloaded on the UI thread. reloadData refills the list and sends isGetDrugsList_Finish to
 * the Context, which must be a CommonFunctionCallBackActivity.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.CommandPool;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GetDrugsList {

    CommonFunctionCallBackActivity parentFunction;

    private Context context;

    private boolean isBack;
    private boolean isGetInternetData;

    /**
     * The remote file name. A local file of the same name under filesDir/doctor stops further
     * downloads.
     */
    private String nowMedicineFileName;

    private ArrayList<JSONObject> drugsList;
    /**
     * Column names taken from "field" split on '#', so "a#b#c" gives three names.
     */
    private String[] fieldList;
    private String imageBaseUrl;

    public GetDrugsList(Context c) {

        setContext(c);
        parentFunction = (CommonFunctionCallBackActivity) c;
        drugsList = new ArrayList<JSONObject>();
        setGetInternetData(false);
    }

    /**
     * Reads the file on the calling thread. The named file's content is never read here; only its
     * presence matters, and medical.txt always supplies the data loaded.
     */
    public void startToGetDrugsList(Context c,boolean r_isBack,String r_nowMedicineFileName) {

        setContext(c);
        parentFunction = (CommonFunctionCallBackActivity)c;
        drugsList.clear();
        isBack = r_isBack;
        nowMedicineFileName = r_nowMedicineFileName;
        String path = c.getFilesDir()+"/doctor/medical.txt";
        File fileName = new File(path);
        StringBuilder text = new StringBuilder();

        // With a cache, the stored data is reported first and any download replaces it later.
        // Without one, the list stays empty until a download succeeds.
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
            // A read error still reloads the partial text. If that text is not valid JSON,
            // reloadData still reports finish.
            reloadData(text.toString());
            String fileNamePath = c.getFilesDir()+"/doctor/"+r_nowMedicineFileName;
            File fileName1= new File(fileNamePath);
            if (!fileName1.exists())
                new GetDrugsListTable().execute();
        }
        else
            new GetDrugsListTable().execute();

    }

    /**
     * Clears the list first. On a JSON error the list stays empty or keeps the items added before
     * the error, and isGetDrugsList_Finish is still sent, so callers cannot tell a failure from an
     * empty table.
     */
    public void reloadData(String s) {

        JSONObject jsonMedical;
        JSONArray jsonArray;
        drugsList.clear();
        try {
            jsonMedical = new JSONObject(s);
            fieldList = jsonMedical.getString("field").split("#");
            imageBaseUrl = jsonMedical.getString("pictureUrl");
            jsonArray = jsonMedical.getJSONArray("data");

            for (int i = 0; i<jsonArray.length();i++){
                drugsList.add(jsonArray.getJSONObject(i));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        parentFunction.callBackFunction(CommandPool.isGetDrugsList_Finish);
    }

    /**
     * Creates filesDir/doctor if needed and overwrites the target file. IO errors are only
     * printed, with no callback.
     */
    public void saveIt(String r_savePath,String r_inputData) {
        try
        {
            File dir = new File(context.getFilesDir()+"/doctor");
            if(!dir.isDirectory())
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
            e.printStackTrace();
        }

    }

    private class GetDrugsListTable extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            int tag = 101;
            String urlString = "https://storage.example/team/clinic-a/"+nowMedicineFileName;



            TaskParams task1 = new TaskParams();

            task1.setUrlString(urlString);
            task1.setTag(tag);

            TaskReturn returnString;
            try
            {
                returnString = NetworkHelper.get(task1);
                // A non-200 response sends no callback, yet isGetInternetData below is still set
                // true.
                if (returnString.getResponseCode() == 200) {
                    boolean apiChange = false;
                    StringBuilder text = new StringBuilder();
                    text.append(returnString.getResponseMessage());
                    text.append("\n");
                    // only store the download if it parses as JSON
                    try
                    {
                        // Parsing here only checks validity. The object is discarded and
                        // reloadData parses the text again.
                        JSONObject jsonMedical = new JSONObject(text.toString());
                        apiChange = true;
                    }
                    catch (Exception e_1) {
                        nslog("Drugs get new file is not ledge");
                    }
                    if(apiChange)
                    {
                        // Saving under the requested name means the next start call finds it and
                        // skips the download. Saving as medical.txt means that call loads this
                        // data.
                        saveIt(nowMedicineFileName,text.toString());
                        saveIt("medical.txt",text.toString());
                        // The shared list is refilled, and the screen told, on the UI thread.
                        final String data = text.toString();
                        parentFunction.runOnUiThread(new Runnable() {
                            public void run() {
                                reloadData(data);
                            }
                        });
                    }

                }
                isGetInternetData =true;
            } catch (Exception e) {
                // Exceptions are only logged. No callback is sent and isGetInternetData keeps its
                // previous value.
                nslog(e.getLocalizedMessage());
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

    public Context getContext() {
        return context;
    }

    public void setContext(Context c) {
        this.context = c;

    }

    public ArrayList<JSONObject> getDrugsList() {
        return drugsList;
    }

    public void setDrugsList(ArrayList<JSONObject> s) {
        drugsList = s;
    }

    public String[] getFieldList() {
        return fieldList;
    }

    public void setFieldList(String[] r_FieldList) {
        fieldList = r_FieldList;
    }
    public String getImageBaseUrl() {
        return imageBaseUrl;
    }

    public void setImageBaseUrl(String r_imageBaseUrl) {
        imageBaseUrl = r_imageBaseUrl;
    }
}
