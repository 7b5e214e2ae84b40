/*
 * Activity with no visible screen that the reminder alarm launches. It posts a notification
 * showing the text from the CommandPool.remindNotificationString extra, and tapping the
 * notification opens MainActivity. The activity then finishes.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dradetor.mobile.hospital.ymhospital.MainActivity;
import com.dradetor.mobile.hospital.ymhospital.R;
import com.dradetor.mobile.library.data.CommandPool;

public class RemindNotification extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String notificationContent = getIntent().getExtras().getString(CommandPool.remindNotificationString);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mainPendingIntetn;
        if(Build.VERSION.SDK_INT >= 31) {
            mainPendingIntetn = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            mainPendingIntetn = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        // Uses the legacy Notification constructor with sound and vibration defaults and a custom
        // RemoteViews layout whose R.id.text shows the reminder text.
        Notification notification = new Notification(R.mipmap.ic_launcher, notificationContent, System.currentTimeMillis());
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.text, notificationContent);
        notification.contentView = contentView;
        notification.contentIntent = mainPendingIntetn;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 a notification without a channel is not shown.
        if(Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("remind", "看診提醒", NotificationManager.IMPORTANCE_DEFAULT));
            // recoverBuilder rebuilds the notification with channel "remind". Creating a channel
            // whose ID already exists does not make a second one.
            notification = Notification.Builder.recoverBuilder(this, notification).setChannelId("remind").build();
        }
        // The fixed ID 10 means a new reminder replaces one that is still shown.
        notificationManager.notify(10, notification);
        // finish is requested inside onCreate, so the activity closes without showing a window.
        finish();
        super.onCreate(savedInstanceState);
    }
}
