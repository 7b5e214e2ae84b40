/*
 * Downloads a weekly clinic timetable, caches the decompressed text in the "booking" shared
 * preferences, and parses each line into ClinicItem objects indexed several ways: today's sessions
 * by time and room, sessions by department name then day index, a flat booking list, a sorted
 * department list and a list of doctor labels. The constructor casts the Context to
 * CommonFunctionCallBack and starts the download at once, so the host must implement that
 * interface. Parsing runs on an AsyncTask worker thread and ends with
 * callBackFunction(isGetClinicHourListDataReturn_Finsh) or
 * callBackFunction(isGetClinicHourListDataReturn_No). Callers read the results through the getters
 * afterwards.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.AboutTimeClass;
import com.dradetor.mobile.library.common.CommonFunction;
import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class GetClinicHourList {

    private Context context;
    /**
     * Receives the completion codes. It is set both here and in setContext from the same Context
     * cast, so a Context that does not implement CommonFunctionCallBack throws ClassCastException
     * during construction.
     */
    CommonFunctionCallBack parentFunction;

    /**
     * False while a successful response is being parsed. It becomes true once a request finishes
     * without throwing, whatever the response code.
     */
    private boolean isGetInternetData;
    private boolean isSingleWeek;

    /**
     * Keys are "deptID-deptName" and values the department name. Sorting the keys orders deptList
     * by the ID as text, and one name under two IDs appears twice in deptList.
     */
    private HashMap<String, String> deptMap = new HashMap<String, String>();

    /**
     * Holds only the sessions whose day index equals today's, keyed "time-roomID": time 2 in room
     * "R5" gives "2-R5". A later line with the same key replaces the earlier one.
     */
    private HashMap<String, ClinicItem> todayClinicHourList = new HashMap<String, ClinicItem>();
    /**
     * Maps department name to day index, written as a string, to that day's sessions in table
     * order.
     */
    private HashMap<String, HashMap<String, ArrayList<ClinicItem>>> clinicHourLst = new HashMap<String, HashMap<String, ArrayList<ClinicItem>>>();
    private ArrayList<String> deptList = new ArrayList<String>();
    /**
     * Holds the latest session date seen, written "year:month:day" without zero padding, so month
     * 3 appears as "3". It is not reset between downloads, so it keeps its old value when a table
     * has no rows.
     */
    private String maxDateString;

    /**
     * Unique "deptName docName 醫師" labels, in first-seen order until the sort after parsing.
     */
    private ArrayList<String> doctorList = new ArrayList<String>();
    private ArrayList<ClinicItem> bookingList = new ArrayList<ClinicItem>();

    private long clinicTableTimestamp;

    /**
     * The download starts before the constructor returns.
     */
    public GetClinicHourList(Context c){

        setContext(c);
        parentFunction=(CommonFunctionCallBack)c;
        isSingleWeek = AboutTimeClass.isSingleWeek();
        setGetInternetData(false);
        startToGetClinicHourTable();
    }

    /**
     * Each call runs a new task that rebuilds the maps and lists from the new table.
     */
    public void startToGetClinicHourTable(){

        // The handle goes into the public getClinicTable field. A new call replaces it without
        // cancelling any earlier task.
        getClinicTable = new GetClinicTable().execute();
    }

    public void nslog(String msg){
        if (msg == null)
            return;
        Log.d(getClass().getSimpleName(), msg);
    }

    public void setGetInternetData(boolean r_getInternetData)
    {
        isGetInternetData = r_getInternetData;
    }
    public boolean isGetInternetData()
    {
        return isGetInternetData;
    }

    private class GetClinicTable extends AsyncTask<Void, Void, Void>
    {
        @Override
        public void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            int tag = 101;
            String urlString = "https://clinic-data.example/common/showWeeklyClinicTable?method=show&clinicID=0026";

            TaskReturn returnString;

            TaskParams task1 = new TaskParams();
            task1.setUrlString(urlString);
            task1.setTag(tag);

            try
            {
                returnString = NetworkHelper.get(task1);
                if (returnString.getResponseCode() == 200)//抓到資料
                {
                    // The shared collections are cleared only after a 200 response, so a request
                    // that fails leaves the previous table in place.
                    isGetInternetData = false;
                    todayClinicHourList.clear();
                    clinicHourLst.clear();
                    deptMap.clear();
                    deptList.clear();
                    doctorList.clear();
                    bookingList.clear();
                    int todayDay = AboutTimeClass.getTodayDay();
                    // The same decompressed text is cached under key "clinic" with a synchronous
                    // commit, run on this worker thread.
                    String str = CommonFunction.decompress(returnString.getResponseMessage());
                    context.getSharedPreferences("booking", Context.MODE_PRIVATE).edit().putString("clinic",str).commit();
                    String[] lineList = str.split("\n");
                    int maxDate=-1;
                    for(int i=0; i<lineList.length; i++)
                    {
                        String clinicString = lineList[i];
                        // Lines of three characters or fewer are skipped, such as blank lines or
                        // the empty piece after a trailing newline.
                        if (clinicString.length()>3)
                        {
                            ClinicItem clinic = new ClinicItem(clinicString);
                            if (clinic.getDayIndex() == todayDay)
                            {
                                String key = String.format(Locale.getDefault(), "%d-%s", clinic.getTime(), clinic.getRoomID());
                                todayClinicHourList.put(key, clinic);
                                nslog(clinic.toString());
                            }
                            deptMap.put(String.format(Locale.getDefault(), "%s-%s",  clinic.getDeptID(), clinic.getDeptName()), clinic.getDeptName());
                            // Gets or creates the department's day map and that day's list. The
                            // puts below change nothing for existing entries but store newly
                            // created ones.
                            HashMap<String, ArrayList<ClinicItem>> clinicDeptLst = clinicHourLst.get(clinic.getDeptName());
                            if (clinicDeptLst == null)
                                clinicDeptLst = new HashMap<String, ArrayList<ClinicItem>>();
                            String dayIndexStr = String.valueOf(clinic.getDayIndex());
                            ArrayList<ClinicItem> clinicDayLst = clinicDeptLst.get(dayIndexStr);
                            if (clinicDayLst == null)
                                clinicDayLst = new ArrayList<ClinicItem>();
                            clinicDayLst.add(clinic);
                            clinicDeptLst.put(dayIndexStr,clinicDayLst);
                            clinicHourLst.put(clinic.getDeptName(),clinicDeptLst);

                            bookingList.add(clinic);
                            String doctorName = String.format("%s %s 醫師", clinic.getDeptName(), clinic.getDocName());
                            // Packs the date into one comparable integer: year Y, month 3, day 7
                            // gives Y*10000+307. The first row always beats the starting value of
                            // -1.
                            int nowDate = clinic.getYear()* 10000+clinic.getMonth()*100+clinic.getDay();
                            if (maxDate<nowDate) {
                                maxDate = nowDate;
                                String str_MaxDate = String.format("%d:%d:%d", clinic.getYear(), clinic.getMonth(), clinic.getDay());
                                setMaxDateString(str_MaxDate);
                            }
                            // A linear scan keeps the labels unique, so building the list takes
                            // time quadratic in the number of rows.
                            Boolean isExitsName = false;
                            for (String doctorName1: doctorList)
                            {
                                if (doctorName1.equals(doctorName))
                                    isExitsName = true;
                            }
                            if (isExitsName == false)
                                doctorList.add(doctorName);
                        }
                    }
                    // The keys are copied and sorted because HashMap order is unspecified. The
                    // sort compares text, so key "10-x" comes before "9-y".
                    ArrayList<String> lst = new ArrayList<String>();
                    for (String n:deptMap.keySet())
                        lst.add(n);

                    Collections.sort(lst);
                    for (String n:lst)
                        deptList.add(deptMap.get(n));

                    // the first doctor entry keeps its position; a table without sessions has
                    // no doctors to sort
                    if (doctorList.size() > 1)
                        Collections.sort(doctorList.subList(1,doctorList.size()));
                }

                // Reached after any response code, so the flag and callback 10052 also fire when
                // the request did not return 200 and nothing was parsed. An exception skips both
                // and reports 10051 instead.
                isGetInternetData = true;
                parentFunction.callBackFunction(CommandPool.isGetClinicHourListDataReturn_Finsh);
            }
            catch (Exception e)
            {
                nslog(e.getLocalizedMessage());
                // If the exception came after the clear, the collections hold only the rows parsed
                // so far and isGetInternetData stays false.
                parentFunction.callBackFunction(CommandPool.isGetClinicHourListDataReturn_No);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
        }

    }



    public AsyncTask<Void, Void, Void> getClinicTable;

    /**
     * Also re-casts the Context to the callback interface, so a new Context receives later
     * completion codes.
     */
    public void setContext(Context context) {
        this.parentFunction = (CommonFunctionCallBack)context;
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * These getters return the live collections, which the worker thread clears and refills on
     * each download.
     */
    public HashMap<String, String> getDeptMap() {
        return deptMap;
    }

    /**
     * The setters only swap the reference. The next download then clears and fills the object that
     * was passed in.
     */
    public void setDeptMap(HashMap<String, String> deptMap) {
        this.deptMap = deptMap;
    }

    public HashMap<String, ClinicItem> getTodayClinicHourList() {
        return todayClinicHourList;
    }

    public void setTodayClinicHourList(HashMap<String, ClinicItem> todayClinicHourList) {
        this.todayClinicHourList = todayClinicHourList;
    }

    public HashMap<String, HashMap<String, ArrayList<ClinicItem>>> getClinicHourLst() {
        return clinicHourLst;
    }

    public void setClinicHourLst(HashMap<String, HashMap<String, ArrayList<ClinicItem>>> clinicHourLst) {
        this.clinicHourLst = clinicHourLst;
    }

    public ArrayList<String> getDeptList() {
        return deptList;
    }

    public void setDeptList(ArrayList<String> deptList) {
        this.deptList = deptList;
    }

    public String getMaxDateString() {
        return maxDateString;
    }

    public void setMaxDateString(String maxDateString) {
        this.maxDateString = maxDateString;
    }

    public ArrayList<String> getDoctorList() {
        return doctorList;
    }

    public void setDoctorList(ArrayList<String> doctorList) {
        this.doctorList = doctorList;
    }

    public ArrayList<ClinicItem> getBookingList() {
        return bookingList;
    }

    public void setBookingList(ArrayList<ClinicItem> bookingList) {
        this.bookingList = bookingList;
    }

    public long getClinicTableTimestamp() {
        return clinicTableTimestamp;
    }

    public void setClinicTableTimestamp(long clinicTableTimestamp) {
        this.clinicTableTimestamp = clinicTableTimestamp;
    }
}
