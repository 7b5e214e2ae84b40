/*
 * Gets the device's Firebase messaging token, registers it with a push server, and turns incoming
 * data messages into system notifications. logToken, which the Context constructor runs, and
 * onNewToken both hand the token to register. register posts it from a PostTokenToServer
 * background task. onMessageReceived saves messages that have a title, with a timestamp, then
 * calls sendNotification, whose notification opens MainActivity when tapped.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dradetor.mobile.hospital.ymhospital.MainActivity;
import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.common.SharedPerferenceHelper;
import com.dradetor.mobile.library.network.NetworkHelper;
import com.dradetor.mobile.library.network.TaskParams;
import com.dradetor.mobile.library.network.TaskReturn;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FCMHelper extends FirebaseMessagingService {
    private Context context;
    private String deviceToken;

    public FCMHelper(Context context){
        this.context=context;
        logToken(context);
    };
    /**
     * The system uses this constructor when it creates the service; it leaves context null and
     * fetches no token.
     */
    public FCMHelper(){

    };
    /**
     * The token arrives asynchronously. On success, it is saved under "token" in the private
     * "RemindPlst" preferences when a context was given. It is then registered even if the context
     * is null. No failure listener is attached.
     */
    public void logToken(final Context context){

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                deviceToken=token;
                if(deviceToken!=null){
                    Context tempContext=context;
                    if(tempContext !=null){
                        tempContext.getSharedPreferences("RemindPlst",Context.MODE_PRIVATE).
                                edit().
                                putString("token",deviceToken).apply();
                    }
                    register(deviceToken);
                    Log.d("token",deviceToken);
                }
            }
        });
    }


    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("ContentValues", "Refreshed token: " + s);
        deviceToken = s;
        register(s);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only data payloads are handled; a message with no data entries produces nothing.
        if (remoteMessage.getData().size() > 0) {
            Log.d("ContentValues", "Message data payload: " + remoteMessage.getData());
            SharedPerferenceHelper plistHelper=new SharedPerferenceHelper(this,"UserInfo.ini");
            SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
            Date date = new Date();
            String now=simpleDate.format(date);

            String message = remoteMessage.getData().get("message");
            String title = remoteMessage.getData().get("title");
            // With a title, the entry "yyyy/MM/dd HH:mm#message#title" is saved under
            // "notification" and the title is shown. Without a title, nothing is saved and the
            // message text is shown.
            if(title != null ){
                String saveString=now+"#"+message+"#"+title;

                plistHelper.saveItTo("notification",saveString);
                sendNotification(title);
            }else{
                sendNotification(message);
            }
        }
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;

        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // used there. Older versions use FLAG_ONE_SHOT, so the intent can fire only once.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        }else{
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        }

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle("提醒您")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setVibrate(new long[] {100,200,300,400,500,400,300,200,400})
                        .setSound(defaultSoundUri)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "提醒訊息",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 means each new notification replaces any earlier one still showing.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }


    /**
     * Sends the token with a fixed name and type "3" as post parameters; the call returns before
     * the post finishes.
     */
    public  void register(String token){
        Log.d("a","register");
        HashMap<String,String> paramMap = new HashMap<>();

        paramMap.put("token",token);
        paramMap.put("name","YOUR_APP_NAME");
        paramMap.put("type","3");
        PostTokenToServer postTokenToServer = new PostTokenToServer();
        postTokenToServer.execute(paramMap);
    }
    public void nslog(String message){
        if(message!=null){
            Log.d(getClass().getSimpleName(), message);
        }
    }

    public String getDeviceToken() {
        return deviceToken;
    }
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Posts the parameter map built by register. The outcome is only logged, and a failed post is
     * not retried.
     */
    private class PostTokenToServer extends AsyncTask<HashMap<String ,String> , Void , Void>{
        @Override
        protected Void doInBackground(HashMap<String ,String >... hashMaps) {
            HashMap<String ,String > paramMap=hashMaps[0];
            TaskParams params = new TaskParams();
            params.setUrlString("https://push-server.example:11905/APNSupporter/GetToken");
            params.setTag(101);
            params.setParams(paramMap);
            try{
                TaskReturn taskReturn = NetworkHelper.post(params);
                if(taskReturn.getResponseCode() == 200){
                    nslog(taskReturn.getResponseMessage());
                }else{
                    nslog("token register false");
                }
            }catch (Exception e){
                nslog("token register false "+e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }
}
