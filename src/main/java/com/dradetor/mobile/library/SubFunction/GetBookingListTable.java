/*
 * Downloads a weekly clinic table, decompresses it and turns each line into a BookingItem. From
 * those items it collects the bookable ones, the distinct department-and-doctor labels and the
 * latest date seen. startToGetClinicHourTable runs the GetClinicTable task. On success the task
 * replaces the lists and maxDateString, caches the raw text, sets isGetInternetData and sends a
 * CommandPool code to the context's callBackFunction, so the getters should be read after that
 * code arrives.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;

import com.dradetor.mobile.library.common.CommonFunction;
import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.Collections;

public class GetBookingListTable {
    private Context context;
    private boolean isGetInternetData;
    private String maxDateString;
    private ArrayList<String> doctorList;
    /**
     * Holds the task from the latest startToGetClinicHourTable call. Calling it again starts
     * another download without stopping the first.
     */
    public AsyncTask<Void,Void,Void> getClinicTable;
    private ArrayList<BookingItem> bookingList;
    CommonFunctionCallBack parentFunction;

    /**
     * The context must implement CommonFunctionCallBack, or the cast throws ClassCastException.
     */
    public GetBookingListTable(Context context){
        bookingList = new ArrayList<>();
        setContext(context);
        parentFunction = (CommonFunctionCallBack) context;
        setGetInternetData(false);
    }
    public void startToGetClinicHourTable(){
        getClinicTable =  new GetClinicTable().execute();

    }
    public boolean isGetInternetData() {
        return isGetInternetData;
    }

    public void setGetInternetData(boolean getInternetData) {
        isGetInternetData = getInternetData;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
        this.parentFunction = (CommonFunctionCallBack)context;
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

    public ArrayList<BookingItem> getBookingList() {
        return bookingList;
    }

    public void setBookingList(ArrayList<BookingItem> bookingList) {
        this.bookingList = bookingList;
    }

    private void returnMessageBack(int code){
        parentFunction.callBackFunction(code);
    }
    public void nslog(String message){
    }
    private class GetClinicTable extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            TaskParams params = new TaskParams();
            params.setUrlString("https://clinic-api.example/common/showWeeklyClinicTable?method=show&clinicID=0026");
            params.setTag(101);
            try{
                TaskReturn taskReturn = NetworkHelper.get(params);
                if(taskReturn.getResponseCode() == 200){
                    int maxDateInt=-1;
                    String compressText = taskReturn.getResponseMessage();
                    String decompressText=CommonFunction.decompress(compressText);
                    String[] timeLineArray=decompressText.split("\n");
                    doctorList = new ArrayList<>();
                    // New lists are built on each run, so a list reference a caller got earlier
                    // keeps its old contents.
                    bookingList = new ArrayList<>();
                    BookingItem bookingItem;
                    for (int i = 0; i < timeLineArray.length; i++) {
                        bookingItem=new BookingItem(timeLineArray[i]);
                        // Items whose URL is the string "null" stay out of bookingList, but they
                        // still add their doctor label and count toward the latest date.
                        if(!bookingItem.getUrlString().equals("null")){
                            bookingList.add(bookingItem);
                        }
                        String doctorString=String.format("%s %s",bookingItem.getDeptName(),bookingItem.getDocName());
                        // Packs the date into one comparable int. For the same year, month 3 day 5
                        // adds 305 and month 11 day 2 adds 1102, so the later date is larger.
                        // maxDateString keeps the date unpadded as year:month:day, for example
                        // ending in ":3:5".
                        int qureyDateInt=bookingItem.getYear()*10000+bookingItem.getMonth()*100+bookingItem.getDay();
                        if(maxDateInt<qureyDateInt){
                            maxDateString=String.format("%d:%d:%d",bookingItem.getYear(),bookingItem.getMonth(),bookingItem.getDay());
                            maxDateInt=qureyDateInt;
                        }

                        // A linear scan, so each label is added once, in the order first seen.
                        Boolean hasExisted = false;
                        for (String oneDoctor :doctorList ) {
                            if(oneDoctor.equals(doctorString)){
                                hasExisted = true;
                            }
                        }
                        if(false == hasExisted){
                            doctorList.add(doctorString);
                        }
                    }
                    // Only entries from index 1 onward are sorted, in descending order; the first
                    // label seen stays first.
                    Collections.sort(doctorList.subList(1,doctorList.size()),Collections.<String>reverseOrder());
                    // The decompressed text is cached under "booking" in the private "booking"
                    // preferences. commit writes it synchronously, before the finish code is sent.
                    context.getSharedPreferences("booking",Context.MODE_PRIVATE).edit().
                            putString("booking",decompressText).
                            commit();
                    isGetInternetData=true;

                    parentFunction.callBackFunction(CommandPool.isGetRegisterClinicList_Finish);
                }
                else{
                    // A status other than 200 leaves the earlier lists and maxDateString as they
                    // were.
                    parentFunction.callBackFunction(CommandPool.isGetRegisterClinicList_False);
                }
            }
            catch (Exception e){
                // Any exception, from decompression, item parsing or the cache write, lands here
                // and is reported as isGetRegisterClinicList_UnKnow; isGetInternetData is left
                // unchanged.
                nslog(e.getLocalizedMessage());
                returnMessageBack(CommandPool.isGetRegisterClinicList_UnKnow);
            }
                return null;
            }

        @Override
        public void onPreExecute() {

        }
    }


}
