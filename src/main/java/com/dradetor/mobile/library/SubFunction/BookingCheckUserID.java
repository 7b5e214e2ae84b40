/*
 * Checks a user's ID against a remote registration site by walking its web pages through a chain
 * of background tasks, then stores a shortened form of the user's name. startCheckUserID starts
 * GetStartPage, and each task starts the next one only after it gets the expected response: a 200
 * root page, a 302 that carries the key, a 200 form page whose hidden fields fill paraHashMap, a
 * 302 from submitting that form, and a 200 result page that is parsed. The tasks share sessionID,
 * urlStringBy302, refererString, key and paraHashMap, so the steps must run in this order. Each
 * outcome goes to the context's callBackFunction as a CommandPool code.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.HashMap;

public class BookingCheckUserID {
    private boolean isGetInternetData;
    private Context context;
    private String alertMessage;
    private String sessionID;
    CommonFunctionCallBack parentFunction;

    /**
     * Redirect target from the latest 302 step. GetStepA1Page sets it, and GetStepA1PageStep2 and
     * StartCheckUser read it. StartCheckUser then replaces it with the URL that
     * StartCheckUserStep2 fetches.
     */
    private String urlStringBy302;
    /**
     * Request parameters shared by the tasks. The map stays empty until GetStepA1PageStep2 clears
     * it and refills it with the form fields that StartCheckUser posts.
     */
    private HashMap<String, String> paraHashMap = new HashMap<>();
    /**
     * Cookies gathered across all steps, created lazily by cookieMapToString; a later response
     * overwrites any entry with the same key.
     */
    private HashMap<String, String> mCookieMap;
    private String refererString;
    /**
     * Text cut from the first redirect after "Thekey=". It is appended to several submitted form
     * values.
     */
    private  String key;
    private UserInfo userInfo;
    private ArrayList<String> backResult;
    public ArrayList<String> getBackResult() {
        return backResult;
    }

    public void setBackResult(ArrayList<String> backResult) {
        this.backResult = backResult;
    }
    //constructor
    public BookingCheckUserID(){};
    /**
     * The context must implement CommonFunctionCallBack, or the cast throws ClassCastException;
     * every result is delivered through it.
     */
    public BookingCheckUserID(Context context){
        setContext(context);
        setGetInternetData(false);
        parentFunction = (CommonFunctionCallBack)context;
        backResult = new ArrayList<>();

    }
    /**
     * Merges the response's cookies into mCookieMap and rebuilds the Cookie header from the merged
     * values only, each followed by "; ". For example, stored {a: "a=1"} plus new {b: "b=2"} gives
     * "a=1; b=2; " or "b=2; a=1; ", since HashMap order is not fixed. A null argument throws
     * NullPointerException, which the calling task's catch reports as a failure.
     */
    private String cookieMapToString(HashMap<String,String> cookieMap){
        if(mCookieMap == null){
            mCookieMap = new HashMap<>();
        }
        for (String key :cookieMap.keySet()) {
            mCookieMap.put(key,cookieMap.get(key));
        }
        StringBuilder sb = new StringBuilder();
        for (String key: mCookieMap.keySet()) {
            sb.append(mCookieMap.get(key));
            sb.append("; ");
        }
        return sb.toString();
    }
    //function
    public void startCheckUserID(UserInfo userInfo){

        this.userInfo = userInfo;
        GetStartPage task = new GetStartPage();
        task.execute();

    }
    /**
     * Sends the logout request with the current sessionID as its cookie. The result only goes to
     * nslog, and no callback is made.
     */
    public void  logout(){
        Logout task = new Logout();
        task.execute();
    }
    public void setGetInternetData(boolean isGetInternetData){
        this.isGetInternetData = isGetInternetData;

    }
    public boolean isGetInternetData(){
        return this.isGetInternetData;
    }
    /**
     * Keeps parentFunction in step with the context. After the no-arg constructor, this must be
     * called before startCheckUserID, because every step reports through parentFunction.
     */
    public void setContext(Context context){
        this.context = context;
        parentFunction = (CommonFunctionCallBack)context;
    }
    public Context getContext(){
        return this.context;
    }

    public String getSessionID() {
        return sessionID;
    }
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }
    public void nslog(String message){
    }



    private class Logout extends AsyncTask<Void , Void , Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString("https://registration.aftygh.gov.tw/logout.asp");
            params.setTag(101);
            params.setCharsetString("big5");
            // Reuses paraHashMap as the check left it, so after a full run it still holds the
            // submitted form fields.
            params.setParams(paraHashMap);
            params.getHeader().put("Referer","https://registration.aftygh.gov.tw/stepa1.asp");
            params.getHeader().put("Cookie" , sessionID);

            try{
                TaskReturn taskReturn = NetworkHelper.get(params);
                if(taskReturn.getResponseCode() == 200){
                    nslog("logout suceess");
                }else{
                    nslog("logout false");
                }
            }catch (Exception e){
                nslog(e.getMessage());
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }
    }
    /**
     * Final step: fetches the page named by the second redirect, sends the earlier redirect URL as
     * Referer, and reads the user's name from the result.
     */
    private class StartCheckUserStep2 extends AsyncTask<Void , Void , Void>{
        @Override        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString(urlStringBy302);
            params.setTag(101);
            params.setCharsetString("big5");
            params.setParams(paraHashMap);
            params.getHeader().put("Referer",refererString);
            params.getHeader().put("Cookie" , sessionID);
            try{
                TaskReturn taskReturn = NetworkHelper.get(params);
                if(taskReturn.getResponseCode() == 200){
                    // Cookies are merged before parsing, so sessionID stays current even if
                    // parsing fails afterwards.
                    sessionID = cookieMapToString(taskReturn.getCookieMap());
                    // Takes the text after the first centred 9pt Arial cell, up to the next "<".
                    // If that marker is missing, the [1] index throws and the catch reports
                    // StartCheckUser_Fail_Unknow.
                    String testString = taskReturn.getResponseMessage().split("<td style='font-size:9pt;font-family:Arial' align='center'>")[1];
                    String name = testString.split("<")[0];
                    // Strips any leftover tags: the pattern matches "<", one or more characters
                    // other than ">", then ">".
                    name = name.replaceAll("<{1}[^>]{1,}>{1}","");
                        // When the name cell holds this fixed marker text, the site did not accept
                        // the user. The alert text is then taken from the first tableline1 cell up
                        // to its input element, with tags and CRLF pairs removed. It is kept for
                        // getAlertMessage before the no-data code is sent.
                        if(name.indexOf("目前尚未登入") > -1){
                            testString = taskReturn.getResponseMessage().split("<td class=\"tableline1\" align=\"center\">")[1];
                            alertMessage = testString.split("<input")[0];
                            alertMessage = alertMessage.replaceAll("<{1}[^>]{1,}>{1}","");
                            alertMessage = alertMessage.replaceAll("\r\n","");
                            parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NoData);

                        }else{
                            // locate the first run of CJK characters as the user's name
                            int startIndex;
                            startIndex = -1;
                            int endIndex = -1;
                            // startIndex becomes the first character strictly between 0x4E00 and
                            // 0x9FFF, and endIndex the first later character outside that range.
                            // For example, "ID: 王小明 (x)" gives start 4 and end 7, so the answer is
                            // "王小明".
                            for (int index =0; index< name.length();index++){
                                char ch = name.charAt(index);
                                if(startIndex == -1){
                                    if(ch > 0x4e00 && ch < 0x9fff){
                                        startIndex = index;
                                    }
                                }else if(ch <= 0x4e00 || ch >=0x9fff){
                                    endIndex = index;
                                    break;
                                }
                            }
                            String answer = "";
                            // endIndex is only ever set after startIndex, so this branch means no
                            // such character was found. The name is then the second
                            // space-separated word after removing newline-tab pairs and trimming:
                            // "Mr Lee" gives "Lee". Text with no space throws and is reported as
                            // Fail_Unknow.
                            if(startIndex == -1 && endIndex == -1){
                                name = name.replaceAll("\n\t","");
                                name =name.trim();
                                answer = name.split(" ")[1];
                            }else{ 
                                // a name that ends the text has no end index
                                answer = name.substring(startIndex , endIndex == -1 ? name.length() : endIndex);
                            }
                            // Keeps only the first and last characters, joined by ◎: "王小明" becomes
                            // "王◎明", and a one-character name gives "王◎王". An empty answer throws
                            // and is reported as Fail_Unknow.
                            answer = String.format("%s◎%s" , answer.substring(0 , 1) , answer.substring(answer.length()-1));
                            nslog(answer);

                            userInfo.setUserName(answer);
                            userInfo.setLegal(true);
                            // Saves userInfo.toWriteString() under "user" in the private
                            // "UserInfo" preferences. commit writes synchronously, so the data is
                            // stored before the finish code is sent.
                            SharedPreferences metaInfo = context.getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
                            metaInfo.edit().putString("user" , userInfo.toWriteString()).commit();
                            parentFunction.callBackFunction(CommandPool.StartCheckUser_Finish);
                        }

                }else{
                    // Any status other than 200 is reported as a network error, and the step is
                    // not retried.
                    parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NetworkError);

                }
            }catch (Exception e){
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_Unknow);
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }
    }
    /**
     * Posts the filled form to the check page without following the redirect; only a 302 counts as
     * success.
     */
    private class StartCheckUser extends AsyncTask<Void , Void , Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString("https://reg.814.mnd.gov.tw/check.asp");
            params.setTag(101);
            params.setParams(paraHashMap);
            params.getHeader().put("Referer",urlStringBy302);
            params.getHeader().put("Cookie" , sessionID);
            params.setCharsetString("Big5");
            try{
                TaskReturn taskReturn = NetworkHelper.postAndGet302(params);
                if(taskReturn.getResponseCode() == 302){
                    String responseMessage = taskReturn.getResponseMessage();

                    sessionID = cookieMapToString(taskReturn.getCookieMap());
                    // The old redirect URL is kept as the Referer for the next step before
                    // urlStringBy302 is replaced.
                    refererString = urlStringBy302;

                    // The response message is used as a path under the site root. Dropping "amp;"
                    // turns HTML-escaped "&amp;" separators into "&", so "r.asp?a=1&amp;b=2"
                    // becomes "r.asp?a=1&b=2".
                    urlStringBy302 = String.format("https://reg.814.mnd.gov.tw/%s" , responseMessage);
                    urlStringBy302 =urlStringBy302.replaceAll("amp;","");

                    StartCheckUserStep2 startCheckUserStep2 = new StartCheckUserStep2();
                    startCheckUserStep2.execute();
                }else{
                    parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NetworkError);
                }
            }catch (Exception e){
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_Unknow);
            }
            return null;
        }
        @Override
        public void onPreExecute() {

        }
    }
    /**
     * Loads the form page named by the first redirect and rebuilds paraHashMap from it before
     * starting StartCheckUser.
     */
    private class GetStepA1PageStep2 extends AsyncTask<Void , Void , Void>{
        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString(urlStringBy302);
            params.getHeader().put("Referer","https://reg.814.mnd.gov.tw/");
            params.getHeader().put("Cookie" , sessionID);
            params.setParams(paraHashMap);
            params.setTag(101);
            try{
                TaskReturn taskReturn = NetworkHelper.get(params);
                if(taskReturn.getResponseCode() == 200){
                    sessionID = cookieMapToString(taskReturn.getCookieMap());

                    // Cleared so that nothing left from an earlier request is posted along with
                    // the new form.
                    paraHashMap.clear();

                    // Each hidden field's value is the text between NAME" value=" and the next
                    // quote, and is sent back unchanged. A missing field throws and is reported as
                    // Fail_Unknow.
                    String testString = taskReturn.getResponseMessage().split("__VIEWSTATEGENERATOR\" value=\"")[1];
                    String viewstategenerator = testString.split("\"")[0];
                    testString = taskReturn.getResponseMessage().split("__VIEWSTATE\" value=\"")[1];
                    String viewstate = testString.split("\"")[0];
                    testString = taskReturn.getResponseMessage().split("__EVENTVALIDATION\" value=\"")[1];
                    String eventvalidation = testString.split("\"")[0];


                    paraHashMap.put("__VIEWSTATEGENERATOR" , viewstategenerator);
                    paraHashMap.put("__VIEWSTATE",viewstate);
                    paraHashMap.put("__EVENTVALIDATION", eventvalidation);
                    // Several fields send their value followed by "+" and the key, and Dir2 adds
                    // the key twice. For key "k1" and ID "A1", IDNo becomes "A1+k1". The birth
                    // year, month and day fields are sent empty, and the Fake_ fields carry the
                    // plain ID and birthday.
                    paraHashMap.put("HospArea" , "1+"+key);
                    paraHashMap.put("IDNo" , userInfo.getUserID()+"+"+key);
                    paraHashMap.put("birthyear" , "");
                    paraHashMap.put("birthmonth" , "");
                    paraHashMap.put("birthday" , "");
                    paraHashMap.put("birthdate" , userInfo.toBirthdayString()+"+"+key);
                    paraHashMap.put("Submit1" ,"查核身份");
                    paraHashMap.put("Fake_birthdate" , userInfo.toBirthdayString());
                    paraHashMap.put("Fake_IDNo" , userInfo.getUserID());
                    paraHashMap.put("Dir2","1+"+key+"+"+key);
                    paraHashMap.put("hid_Thekey" , key);
                    paraHashMap.put("LabelInfo" , "+"+key);
                    paraHashMap.put("OrderInfo" , "+"+key);

                    StartCheckUser startCheckUser = new StartCheckUser();
                    startCheckUser.execute();
                }else{
                    parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NetworkError);
                }
            }catch (Exception e){
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_Unknow);
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }
    }
    /**
     * Posts to the step page without following the redirect; the 302 it returns carries the key
     * that every later step needs.
     */
    private class GetStepA1Page extends AsyncTask<Void , Void , Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString("https://reg.814.mnd.gov.tw/stepA1.asp");
            params.getHeader().put("Referer","https://reg.814.mnd.gov.tw/");
            params.getHeader().put("Cookie" , sessionID);
            params.setTag(101);
            try{
                TaskReturn taskReturn = NetworkHelper.postAndGet302(params);
                nslog(String.valueOf(taskReturn.getResponseCode()));
                if(taskReturn.getResponseCode() == 302){
                    sessionID = cookieMapToString(taskReturn.getCookieMap());
                    urlStringBy302 = String.format("https://reg.814.mnd.gov.tw/%s" , taskReturn.getResponseMessage());
                    // Everything after "Thekey=" becomes key, including any later query text:
                    // "...?Thekey=k1" gives "k1". A redirect without it throws and is reported as
                    // Fail_Unknow.
                    key = urlStringBy302.split("Thekey=")[1];
                    GetStepA1PageStep2 getStepA1PageStep2 = new GetStepA1PageStep2();
                    getStepA1PageStep2.execute();
                }else{
                    parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NetworkError);
                }
            }catch (Exception e){
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_Unknow);
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }
    }
    /**
     * First step: a plain GET of the site root, used only to collect the first session cookies.
     */
    private class GetStartPage extends  AsyncTask<Void , Void , Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString("https://reg.814.mnd.gov.tw/");
            params.setTag(101);
            try{
                TaskReturn taskReturn = NetworkHelper.get(params);
                if(taskReturn.getResponseCode() == 200  ){
                    sessionID = cookieMapToString(taskReturn.getCookieMap());
                    GetStepA1Page getStepA1Page = new GetStepA1Page();
                    getStepA1Page.execute();
                }else{
                    parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_NetworkError);
                }
            }catch (Exception e){
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.StartCheckUser_Fail_Unknow);
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }
    }
}
