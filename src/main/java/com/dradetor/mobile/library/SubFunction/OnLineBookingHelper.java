/*
 * Scrapes a clinic registration web site to book an appointment, list or cancel existing bookings,
 * and fetch chronic-prescription records. Each of these is a chain of HTTP steps identified by
 * numeric tags. A public start method sends the first request. Each AsyncTask's onPostExecute
 * reads the tag carried back in TaskReturn and either issues the next request itself or hands the
 * page to a step method, which parses the HTML by string splitting and then sends the next request
 * or ends the chain. The steps share sessionID, refertUrl, userInfo and bookingItem, so one flow
 * should finish before another starts on the same instance. Outcomes reach the caller through
 * CommonFunctionCallBack.callBackFunction with a CommandPool code, while results and error text
 * are left in backResult, cpqResult, cpqString and alertMessage for the caller to read.
 */
package com.dradetor.mobile.library.SubFunction;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CPQItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.data.UserInfo;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class OnLineBookingHelper {
    /**
     * Bookings parsed from the list page by createBookingItem. The list is cleared and refilled in
     * place on each parse, so a caller holding the reference from getBackResult sees it change.
     */
    private ArrayList<BookingItem> backResult;
    private ArrayList<String> para = new ArrayList<String>();
    /**
     * Form fields for the POST steps; booking_106, reader_202 and cpq_402 each clear and refill
     * this one map before sending it.
     */
    HashMap<String, String> paraHashMap = new HashMap<String, String>();
    /**
     * The booking being made or cancelled. Booking steps read its department, URL fragment and
     * room ID, and booking_108 writes the register and remind numbers back into it.
     */
    private BookingItem bookingItem;
    private UserInfo userInfo;
    /**
     * Referer for the next request. It is set when a flow first redirects, then moved to each new
     * redirect location after the current request's header has been filled from its old value.
     */
    private String refertUrl;
    /**
     * Text for the caller to show; written before every error callback and by cpq_404 when no
     * records are found.
     */
    private String alertMessage;
    /**
     * Cookie header value built from the first redirect's cookies in steps 101, 201 and 401, then
     * sent on every later request of the flow. startCancalBooking relies on it having been set by
     * an earlier flow.
     */
    private StringBuilder sessionID;
    private Context context;
    CommonFunctionCallBack parentFunction;
    private boolean isGetInternetData;
    /**
     * Prescription rows parsed by createCPQItem, cleared on each parse.
     */
    private ArrayList<CPQItem> cpqResult;
    /**
     * Heading text taken from the prescription result page; left unchanged when the page lacks the
     * result title.
     */
    private String cpqString;

    /**
     * The context doubles as the callback target, so it must implement CommonFunctionCallBack or
     * the cast throws ClassCastException.
     */
    public OnLineBookingHelper(Context ctx) {
        this.context = ctx;
        this.parentFunction = (CommonFunctionCallBack)ctx;
        this.backResult = new ArrayList<>();
        this.cpqResult = new ArrayList<>();
    }

    public ArrayList<BookingItem> getBackResult() {
        return backResult;
    }

    public void setBackResult(ArrayList<BookingItem> backResult) {
        this.backResult = backResult;
    }


    /**
     * 將cookieMap轉成String
     */
    private HashMap<String, String> mCookieMap;

    /**
     * Merges cookieMap into mCookieMap, which persists across calls so cookies from earlier flows
     * stay in later headers. It then joins only the values, each followed by "; ". For example, a
     * merged map holding the single value "k=v" gives "k=v; ". Keys are not written, and HashMap
     * iteration order decides the order of the values.
     */
    private String cookieMapToString(HashMap<String, String> cookieMap) {
        if (mCookieMap == null) {
            mCookieMap = new HashMap<>();
        }
        for (String key : cookieMap.keySet()) {
            mCookieMap.put(key, cookieMap.get(key));
        }
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : mCookieMap.keySet()) {
            String value = mCookieMap.get(key);
            stringBuilder.append(value);
            stringBuilder.append("; ");
        }

        return stringBuilder.toString();
    }


    /**
     * Starts the booking chain (tags 101 to 108) for the item set through setBookingItem. The item
     * must be set first because steps 102 onward read it. Step 101 expects a redirect, which
     * Get302 follows with the department page request.
     */
    public void startBooking(UserInfo info) {
        this.userInfo = info;

        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg?act=div&hosp_mark=SYM&come_from=/NymWeb/indexSYM.html");
        mParams.setCharsetString("Big5");
        // The tag travels with the request and comes back in TaskReturn, which is how
        // onPostExecute picks the next step.
        mParams.setTag(101);
        new Get302().execute(mParams);
    }


    /**
     * Starts the booking-list chain (tags 201 to 204). The given context replaces the callback
     * target, so results go to whichever context was passed last.
     */
    public void startGetBookingList(Context ctx, UserInfo info) {
        this.userInfo = info;
        this.parentFunction = (CommonFunctionCallBack)ctx;
        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg?act=query_0&hosp_mark=SYM&come_from=/NymWeb/indexSYM.html");
        mParams.setCharsetString("Big5");
        mParams.setTag(201);
        new Get302().execute(mParams);
    }


    /**
     * Cancels a booking with a single GET whose query is built from the item. The cancel redirect
     * (301) is followed to the refreshed list (302), which is parsed into backResult. It reuses
     * refertUrl and sessionID from an earlier flow on this instance.
     */
    public void startCancalBooking(Context ctx, BookingItem bookingItem) {
        this.context = ctx;
        this.parentFunction = (CommonFunctionCallBack)ctx;
        this.bookingItem = bookingItem;
        // apn is the stored time slot plus one, so slot 0 is sent as 1. Each date field is
        // zero-padded to its width, so year 113, month 3, day 5 reads 0113/03/05.
        String urlString = String.format("https://www.regsite.example:8443/NymWeb/ym/reg/Reg?act=del&hosp_mark=SYM&view_date=%04d/%02d/%02d&apn=%d&clinic=%s&view_no=%d",
                bookingItem.getYear(), this.bookingItem.getMonth(), this.bookingItem.getDay(),
                bookingItem.getTime() + 1, this.bookingItem.getEncodeRoomID(),
                this.bookingItem.getRegisterNo());

        TaskParams mParams = new TaskParams();
        mParams.setUrlString(urlString);
        mParams.setCharsetString("Big5");
        mParams.getHeader().put("Referer", this.refertUrl);
        mParams.getHeader().put("Cookie", this.sessionID.toString());
        mParams.setTag(301);
        new Get302().execute(mParams);
    }


    /**
     * Starts the chronic-prescription chain (tags 401 to 404). It logs in with userInfo's birthday
     * and ID like the list chain, but uses the query_ref actions.
     */
    public void startGetCPQList(Context ctx, UserInfo info) {
        this.userInfo = info;
        this.parentFunction = (CommonFunctionCallBack)ctx;
        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg?act=query_ref0&hosp_mark=SYM&come_from=/NymWeb/indexSYM.html");


        mParams.setCharsetString("Big5");
        mParams.setTag(401);
        new Get302().execute(mParams);
    }


    /**
     * Getter, Setter
     */
    public Context getContext() {
        return context;
    }

    /**
     * Replaces the callback target along with the context, with the same cast requirement as the
     * constructor.
     */
    public void setContext(Context context) {
        this.parentFunction = (CommonFunctionCallBack)context;
        this.context = context;
    }

    public BookingItem getBookingItem() {
        return bookingItem;
    }

    public void setBookingItem(BookingItem bookingItem) {
        this.bookingItem = bookingItem;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage) {
        this.alertMessage = alertMessage;
    }

    public ArrayList<CPQItem> getCpqResult() {
        return cpqResult;
    }

    public void setCpqResult(ArrayList<CPQItem> cpqResult) {
        this.cpqResult = cpqResult;
    }

    public String getCpqString() {
        return cpqString;
    }

    public void setCpqString(String cpqString) {
        this.cpqString = cpqString;
    }

    /**
     * Function Section 方法
     */


    /**
     * 訂掛號流程
     * 101 GET302 取得科別頁面網址及cookie
     * 102 GET CALLBACK 解析科別頁面，找出所選科別
     * 103 GET302 取得門診頁面網址
     * 104 GET CALLBACK 解析門診頁面，找出所選門診
     * 105 GET302 取得輸入資料頁面網址
     * 106 GET CALLBACK 送出輸入資料
     * 107 POST302 進行訂掛號
     * 108 GET CALLBACK 取得是否成功資訊
     */

    /**
     * 讀取掛號流程
     * 201 GET302 取得輸入資料頁面網址及cookie
     * 202 GET CALLBACK 送出輸入資訊
     * 203 POST302 取得掛號清單網址
     * 204 GET CALLBACK 取得掛號清單
     *
     * 取消掛號流程
     * 301 GET302 取消掛號
     * 302 GET CALLBACK 取得取消後的掛號清單
     */


    /**
     * 取得慢性處方箋流程
     * 401 GET302 取得輸入資料頁面網址及cookie
     * 402 GET CALLBACK 送出輸入資訊
     * 403 POST302 取得慢性處方箋資料網址
     * 404 GET CALLBACK 取得慢性處方箋資料
     */


    private void nslog(String message) {
        // Writes to the debug log under the "devlog" tag; null messages are skipped.
        if (message != null)
            Log.d("devlog", message);
    }



    /**
     * Returns today's date in the Asia/Taipei zone as a year counted from 1911, followed by month
     * and day. For example, 2024-03-05 gives 113 + "03" + "05" = "1130305". Month and day keep
     * their zero padding from the yyyy-MM-dd pattern.
     */
    private String getToday() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        String[] date = df.format(new Date()).split("-");
        int year = Integer.valueOf(date[0]) - 1911;
        String thisDay = String.format(Locale.getDefault(), "%d%s%s", year, date[1], date[2]);
        return thisDay;
    }


    /**
     * Step 102: finds the first segment of the department page that holds both the chosen
     * department name and "NymWeb", and requests it as 103 with the session cookie. Splitting on
     * the anchor opener makes each segment start with the link target, so the part before the
     * first quote is the path appended to the host. With no match, alertMessage is set and the
     * error callback runs.
     */
    private void booking_102_CheckDept(TaskReturn returnValue) {
        String[] str = returnValue.getResponseMessage().split("\\<a href=\"");
        boolean checkAns = false;
        for (String string : str) {
            if ((string.indexOf(bookingItem.getDeptName()) > -1) &&
                    (string.indexOf("NymWeb") > -1)) {
                String[] dep = string.split("\"");
                String newUrl = "https://www.regsite.example:8443" + dep[0];
                TaskParams mParams = new TaskParams();
                mParams.setUrlString(newUrl);
                mParams.setCharsetString("Big5");
                mParams.getHeader().put("Referer", "https://www.regsite.example:8443/NymWeb/ym/reg/RegDiv.jsp");
                mParams.getHeader().put("Cookie", this.sessionID.toString());
                mParams.setTag(103);
                new Get302().execute(mParams);

                checkAns = true;
                break;
            }
        }
        if (!checkAns) {
            this.alertMessage = String.format("找不到您所選擇的%s，可能是網頁有異動，請稍後再試。",
                    bookingItem.getDeptName());
            this.parentFunction.callBackFunction(CommandPool.isGet_Error);
        }

    }

    /**
     * Step 104: looks on the clinic page for the first link containing the item's stored URL
     * fragment. Its relative target is resolved against the reg directory and requested as 105. If
     * none is found, an error is reported that names the date and the doctor.
     */
    private void booking_104_CheckDoctor(TaskReturn returnValue) {
        String[] str = returnValue.getResponseMessage().split("\\<a href=\"");
        boolean checkAns = false;
        for (String dep : str) {
            if (dep.indexOf(bookingItem.getUrlString()) > -1) {
                String newUrl = "https://www.regsite.example:8443/NymWeb/ym/reg/" +
                        dep.split("\"")[0];
                TaskParams mParams = new TaskParams();
                mParams.setUrlString(newUrl);
                mParams.setCharsetString("Big5");
                mParams.getHeader().put("Referer", this.refertUrl);
                mParams.getHeader().put("Cookie", this.sessionID.toString());
                mParams.setTag(105);
                new Get302().execute(mParams);
                checkAns = true;
                break;
            }
        }
        if (!checkAns) {
            this.alertMessage = String.format("找不到您所選擇%d年%d月%d日%s醫師門診，" +
                            "可能是已經額滿或是停診。",
                    bookingItem.getYear(), bookingItem.getMonth(), bookingItem.getDay(),
                    bookingItem.getDocName(), bookingItem.getDeptName());
            this.parentFunction.callBackFunction(CommandPool.isGet_Error);
        }
    }

    /**
     * Step 106: the page from 105 only needs to have loaded; its content is not read. This step
     * posts the patient's ID and birthday, both as y/m/d and as separate yyy, mm and dd fields,
     * with act reg_2, and expects a redirect handled as 107.
     */
    private void booking_106_InputData(TaskReturn returnValue) {
        paraHashMap.clear();
        paraHashMap.put("act", "reg_2");
        paraHashMap.put("birth_date", String.format("%d/%d/%d",
                userInfo.getBirthday_Year(), userInfo.getBirthday_Month(), userInfo.getBirthday_Day()));
        paraHashMap.put("id_no", userInfo.getUserID());
        paraHashMap.put("yyy", String.valueOf(userInfo.getBirthday_Year()));
        paraHashMap.put("mm", String.valueOf(userInfo.getBirthday_Month()));
        paraHashMap.put("dd", String.valueOf(userInfo.getBirthday_Day()));

        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg");
        mParams.setTag(107);
        mParams.setParams(paraHashMap);
        mParams.setCharsetString("big5");
        mParams.getHeader().put("Referer", this.refertUrl);
        mParams.getHeader().put("Cookie", this.sessionID.toString());
        new Post302().execute(mParams);
    }

    /**
     * Step 108: an error page is recognised by its title text. The message is cut from after the
     * centred div up to the first input; paragraph ends become newlines, and spaces, tags and CRLF
     * pairs are removed before the error callback runs.
     */
    private void booking_108_Finish(TaskReturn returnValue) {
        if (returnValue.getResponseMessage().indexOf("網路掛號系統錯誤訊息") > -1) {
            alertMessage = returnValue.getResponseMessage().split("\\<div align=\"center\"\\> ")[1];
            alertMessage = alertMessage.split("\\<input")[0];
            alertMessage = alertMessage.replaceAll("</p>", "\n");
            alertMessage = alertMessage.replaceAll(" ", "");
            alertMessage = alertMessage.replaceAll("<[^>]+>", "");
            alertMessage = alertMessage.replaceAll("\r\n", "");
            this.parentFunction.callBackFunction(CommandPool.isGet_Error);
        } else {
            // Success path: each cell opened by "<td nowrap>" is checked for the room ID followed
            // by the clinic suffix (spaces ignored) and for the number marker. The number lies
            // between the first ";" and the marker, so a cell ending "; 23 號" yields 23. Only the
            // first matching cell is used; if none matches, no callback runs.
            String[] checkString = returnValue.getResponseMessage().split("<td nowrap>");
            for (String str : checkString) {
                if ((str.replaceAll(" ", "").indexOf(this.bookingItem.getRoomID() + "診") > -1) &&
                        (str.indexOf("號") > -1)) {
                    String[] getNo = str.split(";");
                    getNo = getNo[1].split("號");
                    getNo[0] = getNo[0].trim();
                    this.bookingItem.setRegisterNo(Integer.parseInt(getNo[0]));
                    // The remind number is five before the register number, with a floor of 1: 12
                    // gives 7, and anything under 6 gives 1.
                    if (this.bookingItem.getRegisterNo() < 6) {
                        this.bookingItem.setRemindNo(1);
                    } else {
                        this.bookingItem.setRemindNo(this.bookingItem.getRegisterNo() - 5);
                    }
                    this.parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingStep2_Finish);

                    break;
                }
            }
        }
    }


    /**
     * Step 202: posts the login form with act query, plus the hospital mark and origin page
     * fields, using the cookie captured in 201. The redirect is followed as 203.
     */
    private void reader_202_PrepareInputData(TaskReturn returnValue) {
        paraHashMap.clear();
        paraHashMap.put("act", "query");
        paraHashMap.put("hosp_mark", "SYM");
        paraHashMap.put("come_from", "/NymWeb/indexSYM.html");
        paraHashMap.put("birth_date", String.format("%d/%d/%d",
                userInfo.getBirthday_Year(), userInfo.getBirthday_Month(), userInfo.getBirthday_Day()));
        paraHashMap.put("id_no", userInfo.getUserID());
        paraHashMap.put("yyy", String.valueOf(userInfo.getBirthday_Year()));
        paraHashMap.put("mm", String.valueOf(userInfo.getBirthday_Month()));
        paraHashMap.put("dd", String.valueOf(userInfo.getBirthday_Day()));

        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg");
        mParams.setTag(203);

        mParams.setParams(paraHashMap);
        mParams.setCharsetString("big5");
        mParams.getHeader().put("Referer", this.refertUrl);
        mParams.getHeader().put("Cookie", this.sessionID.toString());
        new Post302().execute(mParams);
    }

    /**
     * Step 204: on an error page, the message is the text after the "錯誤訊息:" label up to the next
     * tag, rebuilt with the title line in front. Otherwise the table is parsed into backResult
     * before the finish callback.
     */
    private void reader_204_GetBookingList(TaskReturn returnValue) {
        if (returnValue.getResponseMessage().indexOf("網路掛號系統錯誤訊息") > -1) {
            this.alertMessage = returnValue.getResponseMessage().split("錯誤訊息:")[1];
            this.alertMessage = this.alertMessage.split("\\<")[0];
            this.alertMessage = "網路掛號系統錯誤訊息" + "\n" + "錯誤訊息:" + alertMessage;
            this.parentFunction.callBackFunction(CommandPool.isGet_Error);
        } else {
            createBookingItem(returnValue.getResponseMessage());
            this.parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingReader_Finish);
        }
    }

    /**
     * Step 302: handles the page shown after a cancel the same way as step 204, but signals the
     * cancel-finished code.
     */
    private void reader_302_AfterCancel(TaskReturn returnValue) {
        if (returnValue.getResponseMessage().indexOf("網路掛號系統錯誤訊息") > -1) {
            this.alertMessage = returnValue.getResponseMessage().split("錯誤訊息:")[1];
            this.alertMessage = this.alertMessage.split("\\<")[0];
            this.alertMessage = "網路掛號系統錯誤訊息" + "\n" + "錯誤訊息:" + alertMessage;
            this.parentFunction.callBackFunction(CommandPool.isGet_Error);
        } else {
            createBookingItem(returnValue.getResponseMessage());
            this.parentFunction.callBackFunction(CommandPool.isGetStartOnlineBookingCancal_Finish);
        }
    }

    /**
     * Step 402: the same login post as step 202 but with act query_ref, so the redirect (403)
     * leads to the prescription page.
     */
    private void cpq_402_InputCPQData(TaskReturn returnValue) {
        paraHashMap.clear();
        paraHashMap.put("act", "query_ref");
        paraHashMap.put("hosp_mark", "SYM");
        paraHashMap.put("come_from", "/NymWeb/indexSYM.html");
        paraHashMap.put("birth_date", String.format("%d/%d/%d",
                userInfo.getBirthday_Year(), userInfo.getBirthday_Month(), userInfo.getBirthday_Day()));
        paraHashMap.put("id_no", userInfo.getUserID());
        paraHashMap.put("yyy", String.valueOf(userInfo.getBirthday_Year()));
        paraHashMap.put("mm", String.valueOf(userInfo.getBirthday_Month()));
        paraHashMap.put("dd", String.valueOf(userInfo.getBirthday_Day()));

        TaskParams mParams = new TaskParams();
        mParams.setUrlString("https://www.regsite.example:8443/NymWeb/ym/reg/Reg");
        mParams.setTag(403);
        mParams.setParams(paraHashMap);
        mParams.setCharsetString("big5");
        mParams.getHeader().put("Referer", this.refertUrl);
        mParams.getHeader().put("Cookie", this.sessionID.toString());
        new Post302().execute(mParams);
    }


    /**
     * Step 404: site errors use isGetCPQ_ErrorMessage rather than the generic error code. An empty
     * parse and a non-empty one both report isGetCPQ_Finish; the empty case differs only in
     * setting alertMessage first.
     */
    private void cpq_404_GetCPQData(TaskReturn returnValue){
        if (returnValue.getResponseMessage().indexOf("網路掛號系統錯誤訊息") > -1) {
            this.alertMessage = returnValue.getResponseMessage().split("錯誤訊息:")[1];
            this.alertMessage = this.alertMessage.split("\\<")[0];
            this.alertMessage = "網路掛號系統錯誤訊息" + "\n" + "錯誤訊息:" + alertMessage;
            this.parentFunction.callBackFunction(CommandPool.isGetCPQ_ErrorMessage);
        } else {
            createCPQItem(returnValue.getResponseMessage());
            if (this.cpqResult.size() == 0) {
                this.alertMessage = "查詢慢性處方箋系統錯誤訊息" + "\n" + "錯誤訊息:" + "找不到慢箋資料！";
                this.parentFunction.callBackFunction(CommandPool.isGetCPQ_Finish);
            } else {
                this.parentFunction.callBackFunction(CommandPool.isGetCPQ_Finish);
            }
        }
    }


    /**
     * Rebuilds backResult from a booking-list page. Starting at index 1 skips the text before the
     * first <tr>, header rows containing the date label are skipped, and only rows with a cancel
     * link become items.
     */
    private void createBookingItem(String resultString) {
        this.backResult.clear();
        String[] myData = resultString.split("\\<tr\\>");
        for (int i = 1; i < myData.length; i++) {
            String checkString = myData[i];
            if (checkString.indexOf("日期") > -1)
                continue;
            if (checkString.indexOf("取消掛號") > -1) {
                BookingItem newItem = new BookingItem();
                // Cell ends become "#", all tags are removed, then every whitespace character is
                // removed. That leaves these columns: 0 is the date as year/month/day, 1 the
                // session, 2 the department, 4 the doctor and 5 the register number; column 3 is
                // not read.
                String rowString = checkString.replaceAll("</td>", "#");
                rowString = rowString.replaceAll("<[^>]+>", "");
                rowString = rowString.replaceAll("\\s*|\\t|\\r|\\n", "");
                String[] itemString = rowString.split("#");
                String[] cutDate = itemString[0].split("/");
                newItem.setYear(Integer.parseInt(cutDate[0]));
                newItem.setMonth(Integer.parseInt(cutDate[1]));
                newItem.setDay(Integer.parseInt(cutDate[2]));
                // Morning maps to 0, afternoon to 1, and any other label to 2; startCancalBooking
                // adds one to this value for apn.
                switch (itemString[1]) {
                    case "早上":
                        newItem.setTime(0);
                        break;
                    case "下午":
                        newItem.setTime(1);
                        break;
                    default:
                        newItem.setTime(2);
                        break;
                }
                newItem.setDeptName(itemString[2]);
                newItem.setDocName(itemString[4]);
                newItem.setRegisterNo(Integer.parseInt(itemString[5]));
                if (newItem.getRegisterNo() < 6) {
                    newItem.setRemindNo(1);
                } else {
                    newItem.setRemindNo(newItem.getRegisterNo() - 5);
                }
                // The room ID is the third comma-separated argument of the jsCancel call, taken
                // from between its first pair of single quotes. For example, jsCancel('a','b',
                // '0123',...) gives " '0123'", which is trimmed and split to "0123".
                String roomNo = checkString.split("javascript:jsCancel\\(")[1];
                roomNo = roomNo.split(",")[2].trim();
                roomNo = roomNo.split("'")[1];
                newItem.setRoomID(roomNo);

                this.backResult.add(newItem);
            }
        }
    }


    /**
     * Rebuilds cpqResult from the prescription page. Header rows, recognised by the
     * prescription-number or remaining-refill labels, are skipped.
     */
    private void createCPQItem(String resultString) {
        this.cpqResult.clear();
        String[] myData = resultString.split("\\<tr\\>");
        if (resultString.indexOf("慢性處方箋查詢結果") > -1)
            this.cpqString = resultString.split("\\<h4 class=\"style4\"\\>")[1].split("\\</h4\\>")[0];
        for (int i = 1; i < myData.length; i++) {
            String checkString = myData[i];
            if (checkString.indexOf("處方箋號碼") > -1 || checkString.indexOf("剩餘領藥次數") > -1)
                continue;
            CPQItem newItem = new CPQItem();
            String rowString = checkString.replaceAll("</td>", "#");
            rowString = rowString.replaceAll("<[^>]+>", "");
            rowString = rowString.replaceAll("\\s*|\\t|\\r|\\n", "");
            String[] itemString = rowString.split("#");
            // Rows with seven or more columns, after the same cell flattening as
            // createBookingItem, become items; shorter rows are dropped. The columns map in order
            // to date, number, department, doctor, pickup date, area and times.
            if (itemString.length > 6) {
                newItem.setDate(itemString[0]);
                newItem.setNo(itemString[1]);
                newItem.setDeptName(itemString[2]);
                newItem.setDocName(itemString[3]);
                newItem.setPickupDate(itemString[4]);
                newItem.setArea(itemString[5]);
                newItem.setTimes(itemString[6]);
                this.cpqResult.add(newItem);
            }
        }
    }


    /**
     * AsyncTask Get
     */

    private class Get302 extends AsyncTask<TaskParams, Void, TaskReturn> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. Any exception is printed and turned into a null result, which
         * onPostExecute reports as a network error.
         */
        @Override
        protected TaskReturn doInBackground(TaskParams... params) {
            TaskParams mParams = params[0];
            TaskReturn returnValue = null;
            try {
                returnValue = NetworkHelper.get302(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        /**
         * Runs on the main thread. Only a 302 counts as success, and the response message is used
         * as the redirect location for the next request. A tag without a case here ends the chain
         * without a callback.
         */
        @Override
        protected void onPostExecute(TaskReturn returnValue) {
            super.onPostExecute(returnValue);
            if (returnValue != null) {
                if (returnValue.getResponseCode() == 302) {
                    int iTag = returnValue.getTag();
                    TaskParams mParams;
                    switch (iTag) {
                        case 101:
                            // Booking entry step: the session cookie is captured here, and
                            // anything after the first ";" in the location is dropped. refertUrl
                            // gets that path under the reg directory, while the request itself
                            // uses the location as given.
                            sessionID = new StringBuilder(cookieMapToString(returnValue.getCookieMap()));
                            refertUrl = "https://www.regsite.example:8443/NymWeb/ym/reg/" +
                                    returnValue.getResponseMessage().split(";")[0];
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage().split(";")[0]);
                            mParams.getHeader().put("Referer", "https://www.regsite.example:8443/NymWeb/indexSYM.html");
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(102);
                            new Get().execute(mParams);
                            break;
                        // The Referer header is read before refertUrl moves to the new location;
                        // reversing the two would send each page as its own referer.
                        case 103:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(104);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                        case 105:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(106);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                        // Entry steps 201 and 401 also capture the session cookie, and they start
                        // refertUrl at the redirect location itself.
                        case 201:
                            sessionID = new StringBuilder(cookieMapToString(returnValue.getCookieMap()));
                            refertUrl = returnValue.getResponseMessage();
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", "https://www.regsite.example:8443/NymWeb/indexSYM.html");
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(202);
                            new Get().execute(mParams);
                            break;
                        // Cancel redirect: the list page it points to is fetched as step 302.
                        case 301:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(302);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                        case 401:
                            sessionID = new StringBuilder(cookieMapToString(returnValue.getCookieMap()));
                            refertUrl = returnValue.getResponseMessage();
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", "https://www.regsite.example:8443/NymWeb/indexSYM.html");
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(402);
                            new Get().execute(mParams);
                            break;
                    }
                } else {
                    // Any other status ends the chain, and the tag in the message shows which step
                    // failed.
                    alertMessage = String.format("Tag:%d，沒有302，是%d，可能是網路錯誤",
                            returnValue.getTag(), returnValue.getResponseCode());
                    parentFunction.callBackFunction(CommandPool.isGet_Error);
                }
            } else {
                alertMessage = "回傳值是空值，可能是網路錯誤";
                parentFunction.callBackFunction(CommandPool.isGet_Error);
            }
        }
    }


    /**
     * Plain GET: a 200 page is passed to the step method for its tag, and any other status or a
     * null result ends the flow with the error callback.
     */
    private class Get extends AsyncTask<TaskParams, Void, TaskReturn> {
        @Override
        public void onPreExecute() {

        }

        @Override
        protected TaskReturn doInBackground(TaskParams... params) {
            TaskParams mParams = params[0];
            TaskReturn returnValue = null;
            try {
                returnValue = NetworkHelper.get(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(TaskReturn returnValue) {
            super.onPostExecute(returnValue);
            if (returnValue != null) {
                if (returnValue.getResponseCode() == 200) {
                    int iTag = returnValue.getTag();
                    switch (iTag) {
                        case 102:
                            booking_102_CheckDept(returnValue);
                            break;
                        case 104:
                            booking_104_CheckDoctor(returnValue);
                            break;
                        case 106:
                            booking_106_InputData(returnValue);
                            break;
                        case 108:
                            booking_108_Finish(returnValue);
                            break;
                        case 202:
                            reader_202_PrepareInputData(returnValue);
                            break;
                        case 204:
                            reader_204_GetBookingList(returnValue);
                            break;
                        case 302:
                            reader_302_AfterCancel(returnValue);
                            break;
                        case 402:
                            cpq_402_InputCPQData(returnValue);
                            break;
                        case 404:
                            cpq_404_GetCPQData(returnValue);
                            break;
                    }

                } else {
                    alertMessage = String.format("Tag:%d，沒有200，是%d，可能是網路錯誤",
                            returnValue.getTag(), returnValue.getResponseCode());
                    parentFunction.callBackFunction(CommandPool.isGet_Error);
                }
            } else {
                alertMessage = "回傳值是空值，可能是網路錯誤";
                parentFunction.callBackFunction(CommandPool.isGet_Error);
            }
        }
    }


    /**
     * Posts the form fields held in TaskParams and expects a 302 in reply; the location is then
     * fetched like the Get302 redirects.
     */
    private class Post302 extends AsyncTask<TaskParams, Void, TaskReturn> {
        @Override
        protected TaskReturn doInBackground(TaskParams... params) {
            TaskParams mParams = params[0];
            TaskReturn returnValue = null;
            try {
                returnValue = NetworkHelper.postAndGet302(mParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(TaskReturn returnValue) {
            super.onPostExecute(returnValue);
            if (returnValue != null) {
                if (returnValue.getResponseCode() == 302) {
                    int iTag = returnValue.getTag();
                    TaskParams mParams;
                    switch (iTag) {
                        // Each POST tag maps to the GET tag one higher: 107 to 108, 203 to 204 and
                        // 403 to 404. In each case refertUrl moves to the location only after the
                        // header has used its old value.
                        case 107:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(108);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                        case 203:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(204);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                        case 403:
                            mParams = new TaskParams();
                            mParams.setUrlString(returnValue.getResponseMessage());
                            mParams.getHeader().put("Referer", refertUrl);
                            mParams.getHeader().put("Cookie", sessionID.toString());
                            mParams.setCharsetString("Big5");
                            mParams.setTag(404);
                            refertUrl = returnValue.getResponseMessage();
                            new Get().execute(mParams);
                            break;
                    }
                } else {
                    alertMessage = String.format("Tag:%d，沒有302，是%d，可能是網路錯誤",
                            returnValue.getTag(), returnValue.getResponseCode());
                    parentFunction.callBackFunction(CommandPool.isGet_Error);
                }
            } else {
                alertMessage = "回傳值是空值，可能是網路錯誤";
                parentFunction.callBackFunction(CommandPool.isGet_Error);
            }
        }

        @Override
        public void onPreExecute() {

        }
    }


}
