/*
 * Keeps appointment reminders as BookingItem objects, stored as newline-separated text under the
 * "remindList" key of a SharedPreferences file. Each reminder is mirrored as a local AlarmManager
 * alarm and as a remote entry posted to a server. The constructor loads the list, drops past-dated
 * reminders and re-arms alarms for the rest. It re-registers remote entries whose stored token
 * differs from the current push token, writing the list back when anything changed. Adding and
 * removing update the memory list, the stored text, the alarm and the remote entry together.
 * checkRemindList adds bookings that are not already stored, matched by toCheckString.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.ymhospital.Remind.RemindDataList;
import com.dradetor.mobile.library.common.CommonFunctionCallBack;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.CommandPool;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RemindHelper {
    /**
     * Takes one string of the form "key:payload" and posts it with method "deleteRemind". Only the
     * text up to the second colon is used, so a colon inside the payload cuts the token short.
     */
    public class cancalRemoteNotification extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... strings) {
            String[] data = strings[0].split(":");
            TaskParams params = new TaskParams();
            params.setUrlString("https://app-backend.example/clinic/getUserRemindList");
            params.setTag(101);
            params.getParams().put("key", data[0]);
            params.getParams().put("method", "deleteRemind");
            params.getParams().put("token", data[1]);
            try {
                TaskReturn taskReturn = NetworkHelper.post(params);
                nslog(String.valueOf(taskReturn.getResponseCode()));
                if (taskReturn.getResponseCode() == 200) {
                    nslog(taskReturn.getResponseMessage());
                }
            } catch (Exception e) {
                nslog(e.getMessage());
            }
            return null;
        }

        public void onPreExecute() {
        }
    }

    public class CreateRemoteNotification extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... strings) {
            String[] data = strings[0].split(":");
            TaskParams params = new TaskParams();
            params.setUrlString("https://app-backend.example/clinic/getUserRemindList");
            params.setTag(101);
            params.getParams().put("key", data[0]);
            // Same endpoint and parameters as the delete task; only the method value "addRemind"
            // differs. The response is only passed to nslog.
            params.getParams().put("method", "addRemind");
            params.getParams().put("token", data[1]);
            try {
                TaskReturn taskReturn = NetworkHelper.post(params);
                nslog(String.valueOf(taskReturn.getResponseCode()));
                if (taskReturn.getResponseCode() == 200) {
                    nslog(taskReturn.getResponseMessage());
                }
            } catch (Exception e) {
                nslog(e.getMessage());
            }
            return null;
        }

        public void onPreExecute() {
        }
    }

    public AsyncTask<String, Void, Void> cancalRemoteNotification;
    public AsyncTask<String, Void, Void> createRemoteNotification;

    private Context context;
    private String pushID;
    private String newPushID;
    private String sharePreferencesName;

    private ArrayList<BookingItem> allremind;
    public AsyncTask<String, Void, Void> updatelRemoteNotification;
    private CommonFunctionCallBack parentFunction;

    /**
     * The cast requires the context to implement CommonFunctionCallBack. The newPushID argument is
     * stored, but remindListReader overwrites pushID with the value saved under "token".
     */
    public RemindHelper(String newPushID, Context context, String sharePreferencesName) {
        this.context = context;
        this.parentFunction = (CommonFunctionCallBack)context;
        this.pushID = newPushID;
        this.sharePreferencesName = sharePreferencesName;
        remindListReader();
    }

    public void remindListReader() {
        allremind = new ArrayList<>();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences(this.sharePreferencesName, Context.MODE_PRIVATE);
        // A missing key yields "null", which skips parsing. Lines without "#" are ignored, so
        // blank lines from the trailing newline add nothing.
        String storeData = sharedPreferences.getString("remindList", "null");
        // With no saved token, pushID becomes the text "null", and every reminder holding another
        // token is re-registered under it.
        this.pushID = sharedPreferences.getString("token", "null");
        if (!storeData.endsWith("null")) {
            for (String itemString : storeData.split("\n")) {
                if (itemString.indexOf("#") > -1) {
                    this.allremind.add(new BookingItem(itemString, true));
                }
            }
        }
        int isNeedWriteBack = 0; //和雲端資料已同步
        Calendar currentTime = Calendar.getInstance(Locale.TAIWAN);
        // The date is packed as year*1000000 + month*1000 + day, so plain integer comparison
        // orders dates. For example, month 3 and day 15 give year*1000000 + 3015, and the month
        // and day parts never reach 1000000.
        int today = (currentTime.get(Calendar.YEAR) * 1000000) + ((currentTime.get(Calendar.MONTH) + 1) * 1000) + currentTime.get(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < this.allremind.size(); i++) {
            BookingItem bookingItem = allremind.get(i);
            int itemYear = bookingItem.getYear();
            // Years below 1000 are taken as Minguo years and shifted by 1911, so 112 becomes 2023.
            if (itemYear < 1000) itemYear += 1911;
            int targetYearMonthDay = (itemYear * 1000000) + (bookingItem.getMonth() * 1000) + bookingItem.getDay();
            if (targetYearMonthDay < today) {
                // After a removal, i-- makes the next pass visit the element that moved into this
                // slot.
                this.allremind.remove(i);
                i--;
                isNeedWriteBack = 1;
            }
            // 今日尚未被刪除的登記同步刷新，跟新tokenString
            if (targetYearMonthDay >= today) {
                localNotificationCreate(allremind.get(i));
                // The removal request is built before setTokenString, so it carries the item's
                // previous state, and the add then carries the current pushID. The strings are
                // formed synchronously, even though the posts run later.
                if (!bookingItem.getTokenString().equals(pushID)) {
                    Log.d("RemindHelper", "pushID is changed");
                    remoteRemindListRemove(bookingItem);
                    bookingItem.setTokenString(pushID);
                    remoteRemindListAdd(bookingItem);
                    isNeedWriteBack = 1; //資料可能被改，所以需要回寫
                }
            }
        }
        if (isNeedWriteBack == 1) remindListWriter();
    }

    /**
     * Each item is serialised by toRemindString and followed by "\n". An empty list writes "",
     * which reloads as an empty list. commit writes synchronously before returning.
     */
    public void remindListWriter() {
        StringBuilder writeDataString = new StringBuilder();
        for (int i = 0; i < this.allremind.size(); i++) {
            writeDataString.append(this.allremind.get(i).toRemindString());
            writeDataString.append("\n");
        }
        this.context.getSharedPreferences(this.sharePreferencesName, Context.MODE_PRIVATE).edit().putString("remindList", writeDataString.toString()).commit();
    }

    /**
     * No duplicate check is made here; checkRemindList does that before calling. The method always
     * returns true.
     */
    public boolean remindListAdd(BookingItem bookingItem) {
        bookingItem.setTokenString(pushID);
        this.allremind.add(bookingItem);
        remindListWriter();
        localNotificationCreate(bookingItem);
        remoteRemindListAdd(bookingItem);
        return true;
    }

    public void remoteRemindListAdd(BookingItem bookingItem) {
        int year = bookingItem.getYear();
        if (year < 1000) year += 1911;
        int month = bookingItem.getMonth();
        int day = bookingItem.getDay();
        int time = bookingItem.getTime();
        // The key is a four-digit year, a two-digit month, a two-digit day and the time slot. For
        // example, month 5, day 7 and slot 1 end the key in "05071".
        String keyString = String.format("%04d%02d%02d%d", year, month, day, time);
        new CreateRemoteNotification().execute(keyString + ":" + bookingItem.toRemoteString());
    }

    public boolean remindListRemove(BookingItem bookingItem) {
        int i = 0;
        while (i < this.allremind.size()) {
            // Every stored entry with the same check string is a match; after a removal i stays,
            // so the entry that moved into its place is checked too.
            if (bookingItem.toCheckString().equals(this.allremind.get(i).toCheckString())) {
                this.allremind.remove(i);
                continue;
            }
            i++;
        }
        // The alarm cancel, the remote delete and the rewrite run even when no stored entry
        // matched.
        localNotificationRemove(bookingItem);
        remoteRemindListRemove(bookingItem);
        remindListWriter();
        return true;
    }

    /**
     * Removes the reminder, then calls addNewItem on the given RemindDataList.
     */
    public void remindListRemove(RemindDataList remindDataList, BookingItem bookingItem) {
        remindListRemove(bookingItem);
        remindDataList.addNewItem();
    }

    public void remoteRemindListRemove(BookingItem bookingItem) {
        int year = bookingItem.getYear();
        if (year < 1000) year += 1911;
        int month = bookingItem.getMonth();
        int day = bookingItem.getDay();
        int time = bookingItem.getTime();
        String keyString = String.format("%04d%02d%02d%d", year, month, day, time);
        new cancalRemoteNotification().execute(keyString + ":" + bookingItem.toRemoteString());
    }

    /**
     * time indexes the hours {8, 12, 17}, so only 0, 1 and 2 are valid; slot 1 fires at 12:00
     * Asia/Taipei time. The method returns true whether or not an alarm was set.
     */
    public boolean localNotificationCreate(BookingItem bookingItem) {
        int year = bookingItem.getYear();
        if (year < 1000) {
            year += 1911;
        }
        int month = bookingItem.getMonth();
        int day = bookingItem.getDay();
        int time = bookingItem.getTime();
        int[] everyDayTime = new int[]{8, 12, 17};
        Calendar notificationTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        notificationTime.set(Calendar.YEAR, year);
        notificationTime.set(Calendar.MONTH, month - 1);
        notificationTime.set(Calendar.DAY_OF_MONTH, day);
        notificationTime.set(Calendar.HOUR_OF_DAY, everyDayTime[time]);
        notificationTime.set(Calendar.MINUTE, 0);
        notificationTime.set(Calendar.SECOND, 0);
        String notificationContent = String.format("提醒您今日(%d/%d)預約掛號的資訊為%s%s醫生，就診號為%d", month, day, bookingItem.getDeptName(), bookingItem.getDocName(), bookingItem.getRegisterNo());
        Calendar currnetTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
        // A moment already reached or passed sets no alarm.
        if (notificationTime.getTimeInMillis() <= currnetTime.getTimeInMillis()) {
            return true;
        }
        Intent alarmIntent = new Intent(this.context, RemindNotification.class);
        alarmIntent.putExtra(CommandPool.remindNotificationString, notificationContent);
        PendingIntent alarmPendingIntetn;
        // From API 31 a PendingIntent must state its mutability.
        if (Build.VERSION.SDK_INT >= 31) {
            alarmPendingIntetn = PendingIntent.getActivity(this.context, bookingItem.toLocalRemindID(), alarmIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            alarmPendingIntetn = PendingIntent.getActivity(this.context, bookingItem.toLocalRemindID(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, notificationTime.getTimeInMillis(), alarmPendingIntetn);
        return true;
    }

    /**
     * Intent matching for PendingIntent ignores extras. Cancelling therefore finds the alarm by
     * target component and the toLocalRemindID request code, not by the rebuilt text.
     */
    public boolean localNotificationRemove(BookingItem bookingItem) {
        String notificationContent = String.format("提醒您今日(%d/%d)預約掛號的資訊為%s%s醫生，就診號為%d", bookingItem.getMonth(), bookingItem.getDay(), bookingItem.getDeptName(), bookingItem.getDocName(), bookingItem.getRegisterNo());
        Intent alarmIntent = new Intent(this.context, RemindNotification.class);
        alarmIntent.putExtra(CommandPool.remindNotificationString, notificationContent);
        PendingIntent alarmPendingIntetn;
        if (Build.VERSION.SDK_INT >= 31) {
            alarmPendingIntetn = PendingIntent.getActivity(this.context, bookingItem.toLocalRemindID(), alarmIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            alarmPendingIntetn = PendingIntent.getActivity(this.context, bookingItem.toLocalRemindID(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
        }

        ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmPendingIntetn);
        return true;
    }

    /**
     * Messages passed here are discarded.
     */
    public void nslog(String message) {
    }

    public String getPushID() {
        return this.pushID;
    }

    public void setPushID(String pushID) {
        this.pushID = pushID;
    }

    /**
     * Returns the live list. setAllremind replaces it without persisting or touching alarms.
     */
    public ArrayList<BookingItem> getAllremind() {
        return this.allremind;
    }

    public void setAllremind(ArrayList<BookingItem> allremind) {
        this.allremind = allremind;
    }

    /**
     * A booking repeated in the input is added once, because after the first add it is found in
     * allremind. Each add rewrites SharedPreferences. returnSelectPage is called even when nothing
     * was added.
     */
    public void checkRemindList(OnLineBookingReaderDataInput onLineBookingFragment, ArrayList<BookingItem> bookingItemsFromEproHospital) {
        for (int i = 0; i < bookingItemsFromEproHospital.size(); i++) {
            BookingItem bookingItemFromGoldServer = bookingItemsFromEproHospital.get(i);
            boolean isNewItem = true;
            for (int j = 0; j < this.allremind.size(); j++) {
                if (this.allremind.get(j).toCheckString().equals(bookingItemFromGoldServer.toCheckString())) {
                    isNewItem = false;
                }
            }
            if (isNewItem) {
                remindListAdd(bookingItemFromGoldServer);
            }
        }
        onLineBookingFragment.returnSelectPage();
    }
}
