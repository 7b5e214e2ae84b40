/*
 * Covers the booking query and cancel path. A booking is made through BookingTest.book, the reader
 * form is opened from menu tile 4, and the query leads to OnLineBookingList. The test server's
 * booking list is edited directly to add a second booking. Cancelling must remove bookings from
 * the site, drop the entry from the local "remindList" and empty the server's reminders. Two more
 * tests give a wrong birthday, once leaving the query while it runs and once staying to see the
 * site's message.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingList;
import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingReaderDataInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import ymserver.BookingSite;

/** 查詢掛號 / 取消掛號. */
public class QueryTest extends AppTest {
    /**
     * Opens tile 4, types the person into the reader form and taps the button tagged "1" to
     * submit. The form itself is returned so callers can follow it to the next activity or check
     * whether it is finishing.
     */
    private static OnLineBookingReaderDataInput openQuery(String id, String y, String m, String d) {
        MainMenu menu = openMenu();
        tapTile(menu, 4);
        OnLineBookingReaderDataInput input = next(menu, OnLineBookingReaderDataInput.class);
        View base = input.findViewById(R.id.base);
        Ui.typePerson(base, id, y, m, d);
        base.findViewWithTag("1").performClick();
        return input;
    }

    private static String remindList() {
        return share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE).getString("remindList", "");
    }

    @Test
    public void bookingsListedAndOneCancelled() {
        BookingTest.book(BookingTest.dateFirst(BookingTest.MONDAY, "內科 上午 王小明"), "A123456789", "74", "5", "3");
        // One booking yields one server reminder and a local "remindList" entry naming the doctor.
        waitFor(() -> server.reminders.size() == 1);
        assertTrue(remindList().contains("王小明"));
        // The second booking copies the first one's date, id and birth, but gets apn 2, room "201"
        // and number 1, so the same person holds two bookings on one day.
        BookingSite.Booking first = server.site.bookings.get(0), second = new BookingSite.Booking();
        second.date = first.date;
        second.apn = 2;
        second.room = "201";
        second.no = 1;
        second.id = first.id;
        second.birth = first.birth;
        server.site.bookings.add(second);

        OnLineBookingList list = next(openQuery("A123456789", "74", "5", "3"), OnLineBookingList.class);
        ListView rows = list.findViewById(R.id.base);
        assertEquals(2, rows.getAdapter().getCount());
        String date = String.format("%d年%d月%d日", BookingTest.MONDAY.getYear(), BookingTest.MONDAY.getMonthValue(),
                BookingTest.MONDAY.getDayOfMonth());
        // Row 0 reads number, date as year/month/day from MONDAY, session, department, room and
        // doctor.
        assertEquals(Arrays.asList("1", date, "上午", "內科", "101", "王小明"), Ui.texts(row(rows, 0)));

        // after a cancel no row is selected, so 取消掛號 asks nothing
        rows.performItemClick(row(rows, 1), 1, 1);
        // The neutral button confirms the cancel of row 1, and the list drops to one row.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        AlertDialog shown = Ui.dialog();
        rows.getRootView().findViewWithTag("1014").performClick();
        // The same dialog object is still the latest one, so tapping "1014" raised no new dialog.
        assertSame(shown, Ui.dialog());

        rows.performItemClick(row(rows, 0), 0, 0);
        // Cancelling the last booking ends with the message that there is nothing left to cancel.
        // The site, the local remind list and the server reminders must all be empty.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> Ui.message(Ui.dialog()).startsWith("查無可取消的掛號"));
        assertTrue(server.site.bookings.isEmpty());
        assertFalse(remindList().contains("王小明"));
        waitFor(() -> server.reminders.isEmpty());

        // leaving by the page's own button is no leaving of the app
        rows.getRootView().findViewWithTag("1013").performClick();
        new Instrumentation().callActivityOnPause(list);
        assertTrue(share().isContinue());
    }

    @Test
    public void queryLeftWhileRunningShowsNothingLater() throws Exception {
        BookingTest.book(BookingTest.dateFirst(BookingTest.MONDAY, "內科 上午 王小明"), "A123456789", "74", "5", "3");
        // The birthday day "4" differs from the booked "3", so the site will reject the query.
        OnLineBookingReaderDataInput input = openQuery("A123456789", "74", "5", "4");
        Dialog running = ShadowDialog.getLatestDialog();
        // Cancelling the progress dialog leaves the form, which then must be finishing.
        running.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(input.isFinishing());
        // The helper still gets the site's rejection, so the reply did arrive after the form was
        // left.
        waitFor(() -> String.valueOf(share().onLineBookingHelper.getAlertMessage()).contains("不符"));
        // The 300 ms pause gives a late dialog time to appear. assertSame then shows none did.
        Thread.sleep(300);
        assertSame(running, Ui.dialog());
    }

    @Test
    public void wrongBirthdayGetsTheSitesMessage() {
        BookingTest.book(BookingTest.dateFirst(BookingTest.MONDAY, "內科 上午 王小明"), "A123456789", "74", "5", "3");
        openQuery("A123456789", "74", "5", "4");
        // Staying on the page, the site's wording is shown after the "錯誤訊息:" prefix.
        waitFor(() -> Ui.message(Ui.dialog()).contains("錯誤訊息:身分證號與出生日期不符"));
    }
}
