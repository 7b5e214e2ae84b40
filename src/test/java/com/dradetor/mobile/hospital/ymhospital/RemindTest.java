/*
 * Drives the reminder list end to end against the test server. Reminders are seeded as '#'-joined
 * lines in the RemindPlst preferences, added by hand through the setup screen's date, session and
 * number dialogs, or imported from a booking on the site. Each path is checked on three outputs:
 * the rows the list shows, the next alarm in Robolectric's AlarmManager shadow, and the reminders
 * the server has received. Deleting a row must drop its stored copies, leave no alarm scheduled
 * and empty the server's list.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingReaderDataInput;
import com.dradetor.mobile.hospital.ymhospital.Remind.RemindDataList;
import com.dradetor.mobile.hospital.ymhospital.Remind.RemindDataSetup;
import com.dradetor.mobile.library.SubFunction.RemindNotification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import ymserver.BookingSite;

/** 看診提醒 and the reminder alarm. */
public class RemindTest extends AppTest {
    /**
     * Every future reminder in these tests falls on this date, so the picked session, the server
     * key and the expected alarm times are all computed from it.
     */
    static final LocalDate MONDAY = BookingTest.MONDAY;

    /**
     * Builds one stored reminder in the 14-field '#' layout. It holds the date parts, a weekday
     * number, department, session, room, doctor, visit number and reminder number, with fixed
     * literals between them. The weekday is DayOfWeek % 7 + 1, so Monday gives 1 % 7 + 1 = 2 and
     * Sunday gives 7 % 7 + 1 = 1. Session 0 shows as 上午 in the first test.
     */
    private static String line(LocalDate d, String dept, int time, String room, String doctor, int no, int remind) {
        return String.join("#", String.valueOf(d.getYear()), String.valueOf(d.getMonthValue()), String.valueOf(d.getDayOfMonth()),
                String.valueOf(d.getDayOfWeek().getValue() % 7 + 1), "星期", dept, String.valueOf(time), "可掛號", room, doctor,
                "null", String.valueOf(no), String.valueOf(remind), "null");
    }

    /**
     * Taps tile index 5 on the main menu and returns the RemindDataList it starts; the stored
     * reminders are already loaded when it is returned, which is why the first test seeds the
     * preferences before calling this.
     */
    private static RemindDataList openList() {
        MainMenu menu = openMenu();
        tapTile(menu, 5);
        return next(menu, RemindDataList.class);
    }

    /** Each reminder row as its texts; the last row is the add buttons. */
    private static List<String> rows(RemindDataList list) {
        ListView view = list.findViewById(R.id.base);
        List<String> out = new ArrayList<>();
        // Joining a row's visible texts with '|' lets the tests match a whole row by prefix and
        // suffix; with no reminders the result is empty rather than holding the button row.
        for (int i = 0; i < view.getAdapter().getCount() - 1; i++)
            out.add(String.join("|", Ui.texts(row(view, i))));
        return out;
    }

    private static AlarmManager alarms() {
        return (AlarmManager) share().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Reads the latest dialog as a plain Dialog, without the AlertDialog cast that Ui.dialog
     * makes.
     */
    private static String cfMessage() {
        waitFor(() -> true);
        return Ui.message(ShadowDialog.getLatestDialog());
    }

    /**
     * Opens the picker from the step1 button and confirms a date; updateDate takes a zero-based
     * month, so May (5) is passed as 4.
     */
    private static void chooseDate(RemindDataSetup setup, LocalDate date) {
        setup.findViewById(R.id.step1).performClick();
        DatePickerDialog picker = (DatePickerDialog) Ui.dialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        Ui.press(picker, DatePickerDialog.BUTTON_POSITIVE);
    }

    @Test
    public void storedRemindersShownWithPastOnesDropped() {
        // Seeds one record dated three days ago and one on MONDAY. Only the MONDAY one may remain,
        // numbered 提醒 1 and showing session 0 as 上午 with its visit and reminder numbers.
        share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).edit().putString("remindList",
                line(LocalDate.now().minusDays(3), "外科", 0, "201", "陳美玲", 4, 2) + "\n"
                        + line(MONDAY, "內科", 0, "101", "王小明", 12, 7) + "\n").commit();
        List<String> rows = rows(openList());
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("提醒 1|" + MONDAY.getYear() + "年"));
        assertTrue(rows.get(0).endsWith("|上午|內科|王小明 醫師|看診號碼: 12|提醒號: 7"));
    }

    @Test
    public void addByHandArmsAlarmAndPostsToBackendThenDelete() {
        RemindDataList list = openList();
        ListView view = list.findViewById(R.id.base);
        row(view, 0).findViewById(R.id.addNewRemind).performClick();
        RemindDataSetup setup = next(list, RemindDataSetup.class);

        // Each bad input gets its own message: asking for a session before a date, confirming an
        // empty form, a date 70 days ahead, and yesterday.
        setup.findViewById(R.id.step2).performClick();
        assertEquals("請先選擇看診日期", cfMessage());
        setup.findViewById(R.id.sure).performClick();
        assertEquals("各選項都不可空白，不便之處還請見諒，謝謝", Ui.message(Ui.dialog()));
        chooseDate(setup, LocalDate.now().plusDays(70));
        assertEquals("選擇提示時間過久，請重新選擇", cfMessage());
        chooseDate(setup, LocalDate.now().minusDays(1));
        assertEquals("選擇時間已過，請重新選擇", cfMessage());

        chooseDate(setup, MONDAY);
        setup.findViewById(R.id.step2).performClick();
        Ui.pick("內科 上午 王小明");
        setup.findViewById(R.id.step3).performClick();
        // Five registNo increments and three decrements still read 5, while four remindNo
        // increments read 5. The decrement below leaves 4, the pair the server record ends with
        // (",5,4").
        Dialog numbers = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 5; i++)
            numbers.findViewById(R.id.registNoUP).performClick();
        numbers.findViewById(R.id.remindNoUP).performClick();
        numbers.findViewById(R.id.registNoDown).performClick();
        numbers.findViewById(R.id.registNoDown).performClick();
        numbers.findViewById(R.id.registNoDown).performClick();
        numbers.findViewById(R.id.remindNoUP).performClick();
        numbers.findViewById(R.id.remindNoUP).performClick();
        numbers.findViewById(R.id.remindNoUP).performClick();
        assertEquals("5", ((TextView) numbers.findViewById(R.id.selectRegistNO)).getText().toString());
        assertEquals("5", ((TextView) numbers.findViewById(R.id.selectRemindNO)).getText().toString());
        numbers.findViewById(R.id.remindNoDown).performClick();
        numbers.findViewById(R.id.selectdoctorOK).performClick();
        setup.findViewById(R.id.sure).performClick();
        assertTrue(setup.isFinishing());

        // The morning session's alarm must fire at 08:00 Taipei time on MONDAY; /1000*1000 drops
        // the milliseconds so only whole seconds are compared.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        assertEquals(MONDAY.atTime(8, 0).atZone(ZoneId.of("Asia/Taipei")).toInstant().toEpochMilli(), alarm.triggerAtTime / 1000 * 1000);
        // The server record starts with the date as yyyyMMdd plus a trailing 0 and ends with room,
        // doctor, visit number and reminder number. It arrives after the save, hence the polling.
        String key = String.format("%04d%02d%02d0", MONDAY.getYear(), MONDAY.getMonthValue(), MONDAY.getDayOfMonth());
        waitFor(() -> server.reminders.stream().anyMatch(r -> r.startsWith(key) && r.endsWith(",101,王小明,5,4")));

        // Replays the alarm's PendingIntent by hand. The saved intent must target
        // RemindNotification, and creating that activity with it must post notification id 10. Its
        // ticker names the date, department, doctor and visit number 5, its channel must exist,
        // and it must carry a custom contentView.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RemindNotification.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildActivity(RemindNotification.class, fired).create();
        NotificationManager manager = (NotificationManager) share().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(10);
        assertEquals(String.format("提醒您今日(%d/%d)預約掛號的資訊為內科王小明醫生，就診號為5", MONDAY.getMonthValue(), MONDAY.getDayOfMonth()),
                notification.tickerText.toString());
        assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null && notification.contentView != null);

        // The list started setup for a result; handing it back with code 0 and no data is what
        // makes the new reminder appear as a row.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 0, null);
        assertEquals(1, rows(list).size());
        // Tapping a row opens a dialog whose neutral button deletes it. This also clears the next
        // alarm and, polled below, the server's record.
        view.performItemClick(row(view, 0), 0, 0);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, rows(list).size());
        assertEquals(null, shadowOf(alarms()).getNextScheduledAlarm());
        waitFor(() -> server.reminders.isEmpty());
    }

    @Test
    public void importFromBookingsOnTheSite() {
        // The booking names neither department nor doctor, yet the imported row shows 外科 and 陳美玲
        // with session 2 as 下午, and reminder number 4 is filled in without any user input.
        BookingSite.Booking b = new BookingSite.Booking();
        b.date = MONDAY;
        b.apn = 2;
        b.room = "201";
        b.no = 9;
        b.id = "A123456789";
        b.birth = "74/5/3";
        server.site.bookings.add(b);
        RemindDataList list = openList();
        row(list.findViewById(R.id.base), 0).findViewById(R.id.addNewRemindFromBooking).performClick();
        OnLineBookingReaderDataInput input = next(list, OnLineBookingReaderDataInput.class);
        View base = input.findViewById(R.id.base);
        // Enters the booking's ID and birth parts, then submits with the button tagged 1. The
        // input activity finishes only after the site answers, not during the click, so the test
        // waits for it.
        Ui.typePerson(base, "A123456789", "74", "5", "3");
        base.findViewWithTag("1").performClick();
        waitFor(input::isFinishing);
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 0, null);
        List<String> rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("|下午|外科|陳美玲 醫師|看診號碼: 9|提醒號: 4"));
        // Session 2's alarm is set for 12:00 Taipei time on MONDAY, against 08:00 for the morning
        // session above.
        assertEquals(MONDAY.atTime(12, 0).atZone(ZoneId.of("Asia/Taipei")).toInstant().toEpochMilli(),
                shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime / 1000 * 1000);
    }

    @Test
    public void removingOneDropsEveryCopy() {
        // Stores two identical records plus a different one. Deleting row 0 must remove both
        // identical copies and leave only the 陳美玲 record, so deletion is not limited to the tapped
        // position.
        String copy = line(MONDAY, "內科", 0, "101", "王小明", 12, 7);
        share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).edit()
                .putString("remindList", copy + "\n" + copy + "\n" + line(MONDAY, "外科", 1, "201", "陳美玲", 3, 1) + "\n").commit();
        RemindDataList list = openList();
        ListView view = list.findViewById(R.id.base);
        view.performItemClick(row(view, 0), 0, 0);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        List<String> rows = rows(list);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("陳美玲"));
    }
}
