/*
 * Fetches a list of health articles from a feed over the network and parses each entry into a
 * NewsItem. The items are kept in one shared list, sorted newest-first by their date text, and an
 * article reference can also be resolved into a detail page address. Each start method launches an
 * AsyncTask whose doInBackground makes the request, fills headthList or detailItemUrlString, and
 * then reports a CommandPool code through parentFunction.callBackFunction. That callback runs on
 * the background thread. Callers read results with getHeadthList or getDetailItemUrlString after
 * the matching callback arrives.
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

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

public class GetHealthList {
    
    private Context context;
    /**
     * Shared by all tasks. parseHealth appends to it rather than replacing it, so the first-load
     * path clears it before each fresh load.
     */
    private ArrayList<NewsItem> headthList;
    /**
     * nowPage and totalPage are only compared and incremented by startGetHealthListNextPage, and
     * the page task formats nowPage into its request.
     */
    private int nowPage;
    private int totalPage;
    /**
     * Set true after a feed response has been parsed, and read or written through isGetProductList
     * and setGetProductList.
     */
    private boolean isGetHealthList;
    
    /**
     * Raw article reference stored by startGetHealthDetail and read by StartGetNewDetail when it
     * runs.
     */
    private String detalUrlString;
    /**
     * Result of StartGetNewDetail. It keeps its previous value when a detail request fails.
     */
    private String detailItemUrlString;
    
    /**
     * Receives every outcome code. The casts in the constructor and the start methods throw
     * ClassCastException if the given Context does not implement CommonFunctionCallBackActivity.
     */
    CommonFunctionCallBackActivity parentFunction;
    
    public ArrayList<NewsItem> getHeadthList() {
        return headthList;
    }
    
    public boolean isGetProductList() {
        return isGetHealthList;
    }
    
    public void setGetProductList(boolean isGetHealthList) {
        this.isGetHealthList = isGetHealthList;
    }
    
    public GetHealthList(Context context){
        this.context  = context;
        isGetHealthList = false;
        parentFunction = (CommonFunctionCallBackActivity) context;
        headthList = new ArrayList<>();
    }
    
    /**
     * Points the callback at the given context before starting, so the result goes to the screen
     * that asked. The task clears the list again once a good response arrives.
     */
    public void startGetHealthList(Context context) {
        
        headthList.clear();
        
        parentFunction = (CommonFunctionCallBackActivity) context;
        new StartGetNewPageCount().execute();
    }
    
    public void startGetHealthDetail(Context context, String detalUrlString) {
        
        parentFunction = (CommonFunctionCallBackActivity) context;
        this.detalUrlString = detalUrlString;
        new StartGetNewDetail().execute();
    }
    
    /**
     * Starts a request only while nowPage is below totalPage. Otherwise it reports
     * GetHealthNextPage_NoNewPage at once, with no network call.
     */
    public void startGetHealthListNextPage() {
        
        if( nowPage < totalPage)
        {
            nowPage++;
            new StartGetHealthNextPage().execute();
        } else {
            parentFunction.callBackFunction(CommandPool.GetHealthNextPage_NoNewPage);
        }
    }
    
    /**
     * Splits the feed on "<item>" and skips the first piece, which is the text before the first
     * entry. Each entry must hold title, description and link elements wrapped in CDATA. If one is
     * missing, an ArrayIndexOutOfBoundsException is thrown, and the calling task turns it into the
     * unknown-failure callback.
     */
    public void parseHealth(String result) {
        
        String [] temp = result.split(Pattern.quote("<item>"));
        
        for(int i = 1; i < temp.length ; i++ )
        {
            
            NewsItem item = new NewsItem();
            
            item.setTitle( cleanXml (temp[i].split(Pattern.quote("<title>"))[1].split(Pattern.quote("</title>"))[0]));
            item.setMessage(cleanXml (temp[i].split(Pattern.quote("<description>"))[1].split(Pattern.quote("</description>"))[0]));
            
            // The date is the text after "CreateDate=" up to the next space. Entries without it
            // get an empty string, which sorts last.
            if ( temp[i].indexOf("CreateDate=") > -1) {
                item.setDateString( temp[i].split("CreateDate=")[1].split(" ")[0]);
            } else {
                item.setDateString("");
            }
            
            item.setUrlString( cleanXml (temp[i].split(Pattern.quote("<link>"))[1].split(Pattern.quote("</link>"))[0]));
            
            headthList.add(item);
            
        }
        
        // Sorts descending by case-insensitive text comparison, not by a parsed date, so "9" comes
        // before "10" because '9' is greater than '1'.
        Collections.sort(headthList, new Comparator<NewsItem>() {
            public int compare(NewsItem v1, NewsItem v2) {
                return v2.getDateString().compareToIgnoreCase(v1.getDateString());
            }
        });
    }
    
    /**
     * Returns the text between "<![CDATA[" and the first "]" after it, so "<![CDATA[Flu tips]]>"
     * gives "Flu tips". A "]" inside the text cuts the result short.
     */
    private String cleanXml(String itemString)
    {
        return itemString.split(Pattern.quote("<![CDATA["))[1].split(Pattern.quote("]"))[0];
    }
    
    public void nslog(String message)
    {
        if( message != null)
            Log.d(getClass().getSimpleName(), message);
    }
    
    private class StartGetNewPageCount extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... voids) {

            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString("https://rss.clinic-three.example/RssServlet.do?rss=NewsG2&type=P00151");
            taskParams.setTag(101);
            
            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                // Only HTTP 200 counts as success. Any other code gives the network-error callback
                // and leaves the list empty, as the start method cleared it.
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    headthList.clear();
                    parseHealth(taskReturn.getResponseMessage());
                    isGetHealthList = true;
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }

            return null;
        }
    }
    
    private class StartGetHealthNextPage extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... voids) {

            // nowPage is read when the task runs, after startGetHealthListNextPage has already
            // incremented it.
            String urlString = String.format(Locale.getDefault(),"http://www.clinic-one.example/yzHealth.aspx?page=%d&", nowPage);
            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString(urlString);
            taskParams.setTag(101);
            
            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The list is not cleared here, so the new page's items join the existing ones
                    // and the whole list is re-sorted.
                    parseHealth(taskReturn.getResponseMessage());
                    isGetHealthList = true;
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }

            return null;
        }
    }
    
    private class StartGetNewDetail extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            
            TaskParams taskParams = new TaskParams();
            
            // detalUrlString must hold at least two comma-separated values once double quotes are
            // removed; "\"12\",\"3\"" becomes rowid 12 and rtype 3. This split runs before the
            // try, so it is outside the failure callbacks.
            String [] temp = detalUrlString.replaceAll(Pattern.quote("\""),"").split(",");
            
            taskParams.setUrlString(String.format("http://www.clinic-one.example/ViewData.aspx?rowid=%s&rtype=%s",temp[0],temp[1]));
            taskParams.setTag(101);
            
            try {
                // Success here is a 302 redirect, not 200. The text returned as the response
                // message is treated as a path and appended to the site root to form
                // detailItemUrlString.
                TaskReturn taskReturn = NetworkHelper.get302(taskParams);
                if ( taskReturn.getResponseCode() == 302) {
                    nslog(taskReturn.getResponseMessage());
                    detailItemUrlString = "http://www.clinic-one.example" + taskReturn.getResponseMessage();
                    parentFunction.callBackFunction(CommandPool.GetHealthDetailBack);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetHealthList_Fail_unknow);
            }
            
            return null;
        }
    }
    
    public String getDetailItemUrlString() {
        return detailItemUrlString;
    }
    
    public void setParentFunction( CommonFunctionCallBackActivity parentFunction)
    {
        this.parentFunction = parentFunction;
    }
}
