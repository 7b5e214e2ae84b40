/*
 * Drives the booking screens end to end against the replacement server. openWizard and dateFirst
 * walk from the menu through the setup wizard to the data-input screen. book and submit fill in
 * and send the form, then wait for the site's final dialog text. Each test checks that text and
 * the server's recorded bookings or reminders. Saved users and prefilled bookings are set up per
 * test, through shared preferences or server.site, before the screens open.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingSetup;
import com.dradetor.mobile.hospital.ymhospital.Booking.OnLineBookingSetupDataInput;
import com.dradetor.mobile.hospital.ymhospital.Function.OnLineClinicHourList;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

import ymserver.BookingSite;

/** 網路掛號, and booking from the clinic timetable. */
public class BookingTest extends AppTest {
    /**
     * next() is strictly after today, so the date is in the future even when the test runs on a
     * Monday.
     */
    static final LocalDate MONDAY = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));

    static OnLineBookingSetup openWizard() {
        MainMenu menu = openMenu();
        // By tapTile's (n - 1) / 2 and odd/even rule, tile 3 is the left tile of the second menu
        // row.
        tapTile(menu, 3);
        return next(menu, OnLineBookingSetup.class);
    }

    private static void chooseDate(OnLineBookingSetup wizard, LocalDate date) {
        wizard.findViewById(R.id.step1).performClick();
        DatePickerDialog picker = (DatePickerDialog) Ui.dialog();
        // DatePickerDialog months are 0-based, hence getMonthValue() - 1.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        Ui.press(picker, DatePickerDialog.BUTTON_POSITIVE);
    }

    /** Types the person into the form, books, and returns the site's answer. */
    static String book(OnLineBookingSetupDataInput input, String id, String y, String m, String d) {
        View base = input.findViewById(R.id.base);
        Ui.typePerson(base, id, y, m, d);
        return submit(input);
    }

    static String submit(OnLineBookingSetupDataInput input) {
        // Tag 1011 is the form's send control; emptyMonthOrDayIsRefused presses it directly.
        input.findViewById(R.id.base).findViewWithTag("1011").performClick();
        // While the request runs, the dialog shows a progress text, so the wait rejects an empty
        // message and any text containing 進行中 until the final answer replaces it.
        waitFor(() -> Ui.dialog().isShowing() && Ui.message(Ui.dialog()).length() > 0
                && !Ui.message(Ui.dialog()).contains("進行中"));
        return Ui.message(Ui.dialog());
    }

    static OnLineBookingSetupDataInput dateFirst(LocalDate date, String item) {
        OnLineBookingSetup wizard = openWizard();
        chooseDate(wizard, date);
        wizard.findViewById(R.id.step2).performClick();
        Ui.pick(item);
        wizard.findViewById(R.id.sure).performClick();
        return next(wizard, OnLineBookingSetupDataInput.class);
    }

    @Test
    public void dateFirstBookingGivesTheSitesNumberAndAddsReminder() {
        OnLineBookingSetupDataInput input = dateFirst(MONDAY, "內科 上午 王小明");
        assertEquals("預約成功，您所預約的號碼為1", book(input, "a123456789", "74", "5", "3"));
        // The key is the date padded to eight digits, year then month then day, followed by the
        // session digit 0; the record must continue with ",3,".
        String key = String.format("%04d%02d%02d0", MONDAY.getYear(), MONDAY.getMonthValue(), MONDAY.getDayOfMonth());
        // Reminders reach the server from a background task, so the test waits instead of checking
        // once.
        waitFor(() -> server.reminders.stream().anyMatch(r -> r.startsWith(key + ",3,")));
        // The local reminder list must also hold a record for the department with the same 0
        // field.
        assertTrue(share().getSharedPreferences("RemindPlst", Context.MODE_PRIVATE)
                .getString("remindList", "").contains("#內科#0#"));
    }

    @Test
    public void doctorFirstWithSavedUserBehindPassword() {
        // The saved line follows the UserInfo toWriteString layout with havePassword and legal set
        // to 1; the answer "pw" typed later differs in case from "PW" yet still fills the ID, as
        // the assertion below shows.
        share().getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putString("userInfoString", "A123456789,74,5,3,,PW,1,1").putString("passwordString", "PW").commit();
        OnLineBookingSetup wizard = openWizard();
        // After this switch, step1 offers doctors and step2 offers that doctor's dates.
        wizard.findViewById(R.id.about02).performClick();
        wizard.findViewById(R.id.step1).performClick();
        Ui.pick("外科 陳美玲");
        wizard.findViewById(R.id.step2).performClick();
        ListView dates = Ui.dialog().getListView();
        // The first offered date is taken from the dialog's own list, so the test does not depend
        // on today's date.
        String first = dates.getAdapter().getItem(0).toString();
        Ui.pick(first);
        wizard.findViewById(R.id.sure).performClick();
        OnLineBookingSetupDataInput input = next(wizard, OnLineBookingSetupDataInput.class);
        // The neutral button of the dialog shown on entry leads to the password prompt answered
        // next.
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        Ui.answer("pw");
        assertEquals("A123456789", ((android.widget.Button) input.findViewById(R.id.base).findViewWithTag("1001")).getText().toString());
        assertEquals("預約成功，您所預約的號碼為1", submit(input));
        // Sending the same form a second time must be refused by the site as a duplicate.
        assertTrue(submit(input).contains("您已預約過此門診，請勿重複掛號"));
    }

    @Test
    public void fullSessionShowsTheSitesMessage() {
        LocalDate saturday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY));
        // Two earlier bookings for session 1 in room 201 fill that Saturday morning in the
        // server's data, so the app's booking must be refused as full.
        for (int n = 1; n <= 2; n++) {
            BookingSite.Booking b = new BookingSite.Booking();
            b.date = saturday;
            b.apn = 1;
            b.room = "201";
            b.no = n;
            // IDs C000000001 and C000000002 keep the prefilled bookings apart from the tested
            // person's ID.
            b.id = "C00000000" + n;
            b.birth = "70/1/1";
            server.site.bookings.add(b);
        }
        OnLineBookingSetupDataInput input = dateFirst(saturday, "外科 上午 陳美玲");
        assertTrue(book(input, "A123456789", "74", "5", "3").contains("此時段已額滿"));
    }

    @Test
    public void emptyMonthOrDayIsRefused() {
        OnLineBookingSetupDataInput input = dateFirst(MONDAY, "內科 上午 王小明");
        View base = input.findViewById(R.id.base);
        Ui.type(base.findViewWithTag("1001"), "A123456789");
        Ui.type(base.findViewWithTag("1002"), "74");
        // With the month empty, sending stops at a local check before any request, which is why
        // bookings is still empty at the end.
        base.findViewWithTag("1011").performClick();
        assertEquals("請輸入出生月份", Ui.message(Ui.dialog()));
        // Once the month is filled, the check moves on to the empty day.
        Ui.type(base.findViewWithTag("1003"), "5");
        base.findViewWithTag("1011").performClick();
        assertEquals("請輸入出生日", Ui.message(Ui.dialog()));
        assertTrue(server.site.bookings.isEmpty());
    }

    @Test
    public void timetableSessionBookedThroughBookingTable() {
        MainMenu menu = openMenu();
        // Tile 2 reveals a department sub-list instead of starting an activity, hence the wait for
        // it to become visible.
        tapTile(menu, 2);
        waitFor(() -> menu.findViewById(R.id.subFunctionLeftView).getVisibility() == View.VISIBLE);
        tapSubItem(menu.findViewById(R.id.subFunctionLeftView), 0);
        OnLineClinicHourList week = next(menu, OnLineClinicHourList.class);
        android.widget.LinearLayout dates = week.findViewById(R.id.functionLayout);
        String label = MONDAY.getMonthValue() + "月" + MONDAY.getDayOfMonth() + "日";
        // Children are stepped by 2, so only even positions are checked; the one whose text holds
        // the unpadded month-day label gets its first child clicked.
        for (int i = 0; i < dates.getChildCount(); i += 2)
            if (Ui.texts(dates.getChildAt(i)).contains(label))
                ((android.view.ViewGroup) dates.getChildAt(i)).getChildAt(0).performClick();
        ListView list = week.findViewById(R.id.base);
        // Clicking row 1 brings up a confirm dialog, and its positive button hands that session to
        // the booking form.
        list.performItemClick(row(list, 1), 1, 1);
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
        OnLineBookingSetupDataInput input = next(week, OnLineBookingSetupDataInput.class);
        assertEquals("預約成功，您所預約的號碼為1", book(input, "A123456789", "74", "5", "3"));
        // The booked room comes from the chosen timetable row, which shows that the form kept that
        // session's room.
        assertEquals("101", server.site.bookings.get(0).room);
    }
}
