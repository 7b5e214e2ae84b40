/*
 * Fetches a news listing page over the network and cuts each article link out of its HTML into a
 * NewsItem. The items are kept sorted newest-first by their date text, and an article reference
 * can be resolved into the address of the frame that shows its content. Each start method launches
 * an AsyncTask whose doInBackground makes the request, fills newsList or detailItemUrlString, and
 * reports a CommandPool code through parentFunction.callBackFunction from the background thread.
 * Callers read results through getNewsList and getDetailItemUrlString after the matching callback.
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

public class GetNewsList {
    
    private Context context;
    /**
     * Shared by all tasks. parseNews appends to it, so a fresh load clears it first.
     */
    private ArrayList<NewsItem> newsList;
    /**
     * Compared and incremented only by startGetNewsListNextPage, and the page task formats nowPage
     * into its request.
     */
    private int nowPage;
    private int totalPage;
    private boolean isGetNewsList;
    
    private String detalUrlString;
    /**
     * Result of StartGetNewDetail. It keeps its previous value when a detail request fails.
     */
    private String detailItemUrlString;
    
    CommonFunctionCallBackActivity parentFunction;
    
    public ArrayList<NewsItem> getNewsList() {
        return newsList;
    }
    
    /**
     * Replaces the shared list. The next startGetNewsList, and its first-page task, will clear
     * whichever list is held at that time.
     */
    public void setNewsList(ArrayList<NewsItem> newsList) {
        this.newsList = newsList;
    }
    
    public boolean isGetProductList() {
        return isGetNewsList;
    }
    
    public void setGetProductList(boolean isGetNewsList) {
        this.isGetNewsList = isGetNewsList;
    }
    
    
    public GetNewsList(Context context){
        this.context  = context;
        isGetNewsList = false;
        parentFunction = (CommonFunctionCallBackActivity) context;
        newsList = new ArrayList<NewsItem>();
    }
    
    /**
     * Points the callback at the given context before starting, so the result reaches the current
     * screen. The cast throws ClassCastException if that context does not implement
     * CommonFunctionCallBackActivity.
     */
    public void startGetNewsList(Context context) {
        
        newsList.clear();
        
        parentFunction = (CommonFunctionCallBackActivity) context;
        new StartGetNewPageCount().execute();
    }
    
    public void startGetNewsDetail(Context context, String detalUrlString) {
        
        parentFunction = (CommonFunctionCallBackActivity) context;
        this.detalUrlString = detalUrlString;
        new StartGetNewDetail().execute();
    }
    
    /**
     * Starts a request only while nowPage is below totalPage. Otherwise GetNewsNextPage_NoNewPage
     * is reported at once, with no network call.
     */
    public void startGetNewsListNextPage() {
        
        if( nowPage < totalPage) {
            nowPage++;
            new StartGetNewsNextPage().execute();
        } else {
            parentFunction.callBackFunction(CommandPool.GetNewsNextPage_NoNewPage);
        }
    }
    
    /**
     * Splits the page at the opening of each article link and skips the text before the first one.
     * A piece missing "\">" or "\"time\">" throws ArrayIndexOutOfBoundsException, which the
     * calling task turns into the unknown-failure callback.
     */
    public void parseNews(String result){
        
        String [] temp = result.split(Pattern.quote("<a href=\"./web_news_detail"));
        
        
        for(int i = 1; i < temp.length ; i++ )
        {
            NewsItem item = new NewsItem();
            // The title is the text between the first "\">" and "<s", with tags and all whitespace
            // then removed. The piece ".php?id=5\">Flu <b>news</b><span" gives the title "Flunews"
            // and a URL path of ".php?id=5", the text up to the first quote.
            item.setTitle( temp[i].split("\"\\>")[1].split("\\<s")[0]);
            item.setTitle(item.getTitle().replaceAll("<[^>]*>|\\s", ""));
            item.setUrlString("http://www.clinic-two.example/nym/web_news_detail" +temp[i].split("\"")[0]);
            // The date is taken from the element after "time\">", with spaces and &nbsp; removed
            // so it compares as plain text.
            item.setDateString(temp[i].split("\"time\">")[1].split("\\<")[0].replaceAll(" ","").replaceAll("&nbsp;",""));
            
            newsList.add(item);
            
        }
        
        // Uses descending case-insensitive text order, not date order. Equal-length date strings
        // therefore sort newest first, but "9" would precede "10".
        Collections.sort(newsList, new Comparator<NewsItem>() {
            public int compare(NewsItem v1, NewsItem v2) {
                return v2.getDateString().compareToIgnoreCase(v1.getDateString());
            }
        });
    }
    
    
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
            taskParams.setUrlString("http://www.clinic-two.example/nym/web_news.php?cd=1");
            taskParams.setTag(101);
            
            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                // Only HTTP 200 is success. Any other code gives the network-error callback and
                // leaves the list cleared.
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    newsList.clear();
                    parseNews(taskReturn.getResponseMessage());
                    isGetNewsList = true;
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
            }
            
            return null;
        }
    }
    
    private class StartGetNewsNextPage extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            
            // Reads nowPage after it has been incremented. The parsed items are appended to the
            // current list, and the whole list is re-sorted.
            String urlString = String.format(Locale.getDefault(),"http://www.clinic-one.example/yzNews.aspx?page=%d&", nowPage);
            
            TaskParams taskParams = new TaskParams();
            taskParams.setUrlString(urlString);
            taskParams.setTag(101);
            
            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    parseNews(taskReturn.getResponseMessage());
                    isGetNewsList = true;
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Finish);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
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
            taskParams.setUrlString("http://www.clinic-one.example/yzNewsContent.aspx?r=" +detalUrlString);
            taskParams.setTag(101);
            
            try {
                TaskReturn taskReturn = NetworkHelper.get(taskParams);
                if ( taskReturn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Takes the src value of the first "<IFRAME" tag. The match is case-sensitive,
                    // so a lower-case tag or a page without one throws
                    // ArrayIndexOutOfBoundsException and yields the unknown-failure callback.
                    detailItemUrlString = taskReturn.getResponseMessage().split("\\<IFRAME")[1].split("src=\"")[1].split("\"")[0];
                    parentFunction.callBackFunction(CommandPool.GetNewsDetailBack);
                } else {
                    parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_NetworkError);
                }
            } catch (Exception e) {
                nslog(e.getMessage());
                parentFunction.callBackFunction(CommandPool.isGetNewsList_Fail_unknow);
            }
            
            return null;
        }
    }
    
    public String getDetailItemUrlString() {
        return detailItemUrlString;
    }
    
    public void setParentFunction(CommonFunctionCallBackActivity parentFunction)
    {
        this.parentFunction = parentFunction;
    }
}
