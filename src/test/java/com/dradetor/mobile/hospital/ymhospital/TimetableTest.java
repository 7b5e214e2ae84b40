/*
 * Opens the clinic timetable from tile index 2 and checks the department sub-list and one
 * department's dated week with its Tuesday sessions. It also checks that reloading the table adds
 * no duplicates, and covers the empty schedule and the unreachable server.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.Function.OnLineClinicHourList;
import com.dradetor.mobile.library.SubFunction.GetClinicHourList;

import org.junit.Test;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 門診時刻表: the department sub-list and a department's week. */
public class TimetableTest extends AppTest {
    private MainMenu menuWithTable() {
        MainMenu menu = openMenu();
        tapTile(menu, 2);
        waitFor(() -> menu.findViewById(R.id.subFunctionLeftView).getVisibility() == View.VISIBLE);
        return menu;
    }

    @Test
    public void departmentWeekOfSessions() {
        MainMenu menu = menuWithTable();
        ListView sub = menu.findViewById(R.id.subFunctionLeftView);
        assertEquals(Arrays.asList("內科", "外科", "小兒科"), items(sub));
        tapSubItem(sub, 0);
        OnLineClinicHourList week = next(menu, OnLineClinicHourList.class);

        LinearLayout dates = week.findViewById(R.id.functionLayout);
        // Counts today through today+28 inclusive, minus Sundays, and each date takes two
        // children. The 29 days hold four or five Sundays, so the layout has 50 or 48 children.
        int expected = 0;
        for (LocalDate d = LocalDate.now(); !d.isAfter(LocalDate.now().plusDays(28)); d = d.plusDays(1))
            if (d.getDayOfWeek() != DayOfWeek.SUNDAY)
                expected++;
        assertEquals(expected * 2, dates.getChildCount());
        // Steps over the date groups only, at even indexes, and clicks the first child of the
        // first 星期二 group to load that day's sessions.
        for (int i = 0; i < dates.getChildCount(); i += 2) {
            ViewGroup date = (ViewGroup) dates.getChildAt(i);
            if (Ui.texts(date).contains("星期二")) {
                date.getChildAt(0).performClick();
                break;
            }
        }
        ListView list = week.findViewById(R.id.base);
        // Five rows: 李大華 at index 1 and 王小明 at index 3, each with room and department in one text,
        // and the notice memo last.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(Arrays.asList("李大華", "102診間\n內科"), Ui.texts(row(list, 1)));
        assertEquals(Arrays.asList("王小明", "101診間\n內科"), Ui.texts(row(list, 3)));
        assertEquals("門診時間如有異動，以現場公告為準", ((TextView) row(list, 4).findViewById(R.id.memo)).getText().toString());
    }

    @Test
    public void reloadKeepsOneEntryPerDepartmentAndSession() {
        menuWithTable();
        GetClinicHourList table = share().getClinicHourList;
        // Fetches the same schedule again by clearing the loaded flag; the department and session
        // counts must not grow.
        int sessions = table.getBookingList().size();
        table.setGetInternetData(false);
        table.startToGetClinicHourTable();
        waitFor(table::isGetInternetData);
        assertEquals(3, table.getDeptList().size());
        assertEquals(sessions, table.getBookingList().size());
    }

    @Test
    public void emptyTableShowsNoDepartmentsAndNoTableIsReported() {
        server.schedule.clear();
        MainMenu menu = menuWithTable();
        assertEquals(0, menu.<ListView>findViewById(R.id.subFunctionLeftView).getAdapter().getCount());

        // With the server stopped and the flag cleared, tapping the tile again must report that no
        // clinic information has been fetched.
        server.stop();
        share().getClinicHourList.setGetInternetData(false);
        tapTile(menu, 2);
        waitFor(() -> Ui.message(Ui.dialog()).startsWith("尚未取得門診資訊"));
    }

    /**
     * Casts each adapter item to String, so the list must be backed by strings.
     */
    static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add((String) list.getAdapter().getItem(i));
        return out;
    }
}
