/*
 * Tests the progress board (Register) reached from menu tile 1, and the per-minute refresh of its
 * data. The server clock is set before each step, and menuWithBoard waits until getRegisterTable
 * holds data. Depending on the rooms open, tile 1 shows a department sub-list or goes straight to
 * "所有科別". "My departments" needs departments saved through Setup. The refresh must stop once the
 * user leaves the app; this is checked by moving the clock on, running two minutes of main-looper
 * time and finding the numbers unchanged.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Register.Register;
import com.dradetor.mobile.hospital.ymhospital.Setup.Setup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

/** 看診進度, and the refresh of the board while the session lasts. */
public class RegisterTest extends AppTest {
    static LocalDateTime next(DayOfWeek day, int hour, int minute) {
        // TemporalAdjusters.next never returns today, so on a Tuesday next(TUESDAY, ...) falls a
        // week later. The chosen day is always in the future.
        return LocalDate.now().with(TemporalAdjusters.next(day)).atTime(hour, minute);
    }

    private MainMenu menuWithBoard(LocalDateTime now) {
        // The clock is set before the menu opens, so the first fetch already sees this time.
        server.setNow(now);
        MainMenu menu = openMenu();
        waitFor(() -> share().getRegisterTable.isGetInternetData());
        return menu;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Each room row as "dept|session|title|doctor|room|number", then the memo row. */
    static List<String> rows(Register register) {
        ListView list = register.findViewById(R.id.base);
        List<String> out = new ArrayList<>();
        int n = list.getAdapter().getCount();
        // Every adapter row except the last is a room. The last row holds only the memo.
        for (int i = 0; i < n - 1; i++) {
            View row = row(list, i);
            out.add(String.join("|", text(row, R.id.dept), text(row, R.id.dayTime), text(row, R.id.titleName),
                    text(row, R.id.doctorName), text(row, R.id.roomNO), text(row, R.id.registerNo)));
        }
        out.add(text(row(list, n - 1), R.id.part2Memo));
        return out;
    }

    /** Sets the clock, lets two minutes of refresh ticks run, and waits for any fetch they started. */
    private void twoMinutesPass(LocalDateTime now) {
        server.setNow(now);
        // idleFor advances the main looper's clock by 120 s and runs every task due in that time,
        // so two one-minute ticks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // This waits for the fetch task to be FINISHED, not just started, so the rows read
        // afterwards are final.
        waitFor(() -> share().getRegisterTable.getRegisterTable.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void departmentSubListThenRoomsOfOneDepartment() {
        // At Tuesday 09:00 the sub-list has four entries, with "內科" at index 2. That department
        // has one room, plus the memo row.
        MainMenu menu = menuWithBoard(next(DayOfWeek.TUESDAY, 9, 0));
        tapTile(menu, 1);
        ListView sub = menu.findViewById(R.id.subFunctionRightView);
        assertEquals(View.VISIBLE, sub.getVisibility());
        assertEquals(4, sub.getAdapter().getCount());
        assertEquals("內科", sub.getAdapter().getItem(2));
        tapSubItem(sub, 2);
        Register register = next(menu, Register.class);
        List<String> rows = rows(register);
        assertEquals("內科|上午|醫師|李大華|102診|6", rows.get(0));
        assertEquals(2, rows.size());
        waitFor(() -> share().getMemoList.getMemo("registerOn").contains("資料已更新"));

        // once the session ends, the department shows no rooms
        server.setNow(next(DayOfWeek.TUESDAY, 12, 30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> rows(register).size() == 1);
    }

    @Test
    public void fewRoomsGoStraightToAllDepartments() {
        // At Monday 14:00 few rooms are open, so no sub-list appears and the board opens as
        // "所有科別".
        MainMenu menu = menuWithBoard(next(DayOfWeek.MONDAY, 14, 0));
        tapTile(menu, 1);
        Register register = next(menu, Register.class);
        assertEquals("所有科別", register.getIntent().getStringExtra("type"));
        assertEquals("外科|下午|主任|陳美玲|201診|6", rows(register).get(0));
    }

    @Test
    public void myDepartmentsNeedSavedOnes() {
        MainMenu menu = menuWithBoard(next(DayOfWeek.TUESDAY, 9, 30));
        tapTile(menu, 1);
        // Index 0 with no saved departments offers Setup. Its neutral button starts Setup with
        // Intent.Flag 1001.
        tapSubItem(menu.findViewById(R.id.subFunctionRightView), 0);
        AlertDialog offer = Ui.dialog();
        assertTrue(Ui.message(offer).contains("沒有設定常用看診項目"));
        Ui.press(offer, AlertDialog.BUTTON_NEUTRAL);
        Intent setup = shadowOf(menu).getNextStartedActivity();
        assertEquals(Setup.class.getName(), setup.getComponent().getClassName());
        assertEquals(1001, setup.getIntExtra("Intent.Flag", -1));

        // a department with no room open now, saved with a user and no password
        Setup page = Robolectric.buildActivity(Setup.class, setup).setup().get();
        waitFor(() -> share().getClinicHourList.isGetInternetData());
        SetupTest.pickDept(page, 1);
        SetupTest.addUser(page, "A123456789");
        page.getWindow().getDecorView().findViewWithTag("1011").performClick();
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1001, shadowOf(page).getResultCode());
        tapSubItem(menu.findViewById(R.id.subFunctionRightView), 0);
        Register all = next(menu, Register.class);
        // Three rows: two rooms and the memo.
        assertEquals(3, rows(all).size());
        // Calling callBackFunction(10042) directly and idling leaves two entries under "所有科別".
        all.callBackFunction(10042);
        ShadowLooper.idleMainLooper();
        assertEquals(2, share().getRegisterTable.getRegisterByDept().get("所有科別").size());

        // The saved departments are replaced through the preferences and reloaded, so index 0 now
        // shows only the "小兒科" room.
        share().getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putString("deptInfoString", "clinicID=0;name=小兒科\n").commit();
        share().reloadUserDeptList();
        tapSubItem(menu.findViewById(R.id.subFunctionRightView), 0);
        List<String> rows = rows(next(menu, Register.class));
        assertEquals(2, rows.size());
        assertEquals("小兒科|上午|醫師|林志明|301診|11", rows.get(0));
    }

    @Test
    public void boardRefreshesEveryMinuteWhileInUse() {
        LocalDateTime start = next(DayOfWeek.MONDAY, 9, 0);
        MainMenu menu = menuWithBoard(start);
        tapTile(menu, 1);
        Register register = next(menu, Register.class);
        // The row "內科|上午|醫師|" plus a three-character doctor and "|" is 13 characters long, so
        // substring(13) leaves room and number, e.g. "101診|6".
        assertEquals("101診|6", rows(register).get(0).substring(13));

        server.setNow(start.plusMinutes(30));
        // Thirty minutes on, one minute of idling runs a refresh and the number becomes 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> rows(register).get(0).endsWith("|11"));

        // leaving the app stops the minute loop
        new Instrumentation().callActivityOnUserLeaving(register);
        // An hour on, two minutes pass with the number still 11, so no tick fetched after the user
        // left.
        twoMinutesPass(start.plusMinutes(60));
        assertTrue(rows(register).get(0).endsWith("|11"));
    }

    @Test
    public void homeFromTheMenuReturnedToStopsTheRefresh() {
        LocalDateTime start = next(DayOfWeek.MONDAY, 9, 0);
        MainMenu menu = menuWithBoard(start);
        Instrumentation app = new Instrumentation();
        tapTile(menu, 1);
        // The pause and resume calls follow the real order: menu paused, Register opened and sent
        // back, Register paused, menu resumed.
        app.callActivityOnPause(menu);
        Register register = next(menu, Register.class);
        register.returnToMenu(null);
        app.callActivityOnPause(register);
        app.callActivityOnResume(menu);

        // Leaving from the menu that was returned to must stop the loop too, so after two minutes
        // the first room still shows 6.
        app.callActivityOnUserLeaving(menu);
        app.callActivityOnPause(menu);
        twoMinutesPass(start.plusMinutes(30));
        assertEquals(6, share().getRegisterTable.getRegisterByDept().get("所有科別").get(0).getNo());
    }
}
