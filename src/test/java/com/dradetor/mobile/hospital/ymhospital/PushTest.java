/*
 * Tests FCMHelper's handling of the device token and of incoming data messages. receive builds the
 * service, hands it a RemoteMessage and returns the notification posted with id 0, read from the
 * shadow NotificationManager. A message with a title is also stored in "UserInfo.ini" as
 * "time#message#title", for MainMenu to show once. A message without a title only produces a
 * notification.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.dradetor.mobile.library.SubFunction.FCMHelper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Push: the device token, and incoming data messages. */
public class PushTest extends AppTest {
    private static Notification receive(Map<String, String> data) {
        FCMHelper service = Robolectric.buildService(FCMHelper.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) share().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is the one read back, so each test receives only one message.
        return shadowOf(manager).getNotification(0);
    }

    private static String stored() {
        return share().getSharedPreferences("UserInfo.ini", Context.MODE_PRIVATE).getString("notification", null);
    }

    @Test
    public void tokenIsKeptAndPostedToPushServer() {
        openMenu();
        // The token is read only once it exists in "RemindPlst"; the push server must then receive
        // that same value.
        waitFor(() -> share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).getString("token", null) != null);
        String token = share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).getString("token", null);
        waitFor(() -> server.tokens.contains(token));
    }

    @Test
    public void messageWithTitleIsKeptForTheMenuOnce() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "看診提醒");
        data.put("message", "101診目前看到7號");
        // The time is formatted before and after the call because the stored stamp may fall on
        // either side of a minute change, e.g. 09:29 before and 09:30 after.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN);
        String before = format.format(new Date());
        Notification notification = receive(data);
        String after = format.format(new Date());
        // The notification's content text is the title, not the message.
        assertEquals("看診提醒", shadowOf(notification).getContentText().toString());
        assertTrue(stored(), stored().equals(before + "#101診目前看到7號#看診提醒")
                || stored().equals(after + "#101診目前看到7號#看診提醒"));

        // The stored message is shown by the next menu, and dismissing it writes "null", as in
        // MainMenuTest.
        openMenu();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("看診提醒", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.dissmiss).performClick();
        assertEquals("null", stored());
    }

    @Test
    public void messageWithoutTitleOnlyNotifies() {
        openMenu();
        Map<String, String> data = new HashMap<>();
        data.put("message", "門診異動");
        // Without a title, the content text is the message itself, and nothing is stored, so the
        // null default comes back.
        assertEquals("門診異動", shadowOf(receive(data)).getContentText().toString());
        assertEquals(null, stored());
    }
}
