/*
 * Checks the prescription query from menu tile 7, through the input form, to the result list. A
 * typed person gets two rows, a saved user with none gets an empty list, and a birthday that does
 * not match the ID shows the site's error in a dialog.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradetor.mobile.hospital.ymhospital.CPQ.CPQDataInput;
import com.dradetor.mobile.hospital.ymhospital.CPQ.CPQRecordList;

import org.junit.Test;

import java.util.Arrays;

/** 慢性處方箋: the prescription query. */
public class CpqTest extends AppTest {
    private static CPQDataInput openCpq() {
        MainMenu menu = openMenu();
        tapTile(menu, 7);
        return next(menu, CPQDataInput.class);
    }

    private static void query(CPQDataInput input, String id, String y, String m, String d) {
        View base = input.findViewById(R.id.base);
        Ui.typePerson(base, id, y, m, d);
        // Tag 1 is the form's send control; the result screen opens only after the site answers,
        // which next waits for.
        base.findViewWithTag("1").performClick();
    }

    @Test
    public void typedPersonGetsPrescriptions() {
        CPQDataInput input = openCpq();
        query(input, "A123456789", "74", "5", "3");
        CPQRecordList records = next(input, CPQRecordList.class);
        assertEquals("慢性處方箋查詢結果", ((TextView) records.findViewById(R.id.titleString)).getText().toString());
        ListView list = records.findViewById(R.id.base);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 shows the seven CPQItem fields in their declaration order: date, number,
        // department, doctor, pickup date, area and times.
        assertEquals(Arrays.asList("2026/11/20", "RX0001", "內科", "王小明", "2026/12/18", "一樓藥局", "2"),
                Ui.texts(row(list, 0)));
    }

    @Test
    public void savedUserWithNonePrescribed() {
        share().getSharedPreferences("setup", Context.MODE_PRIVATE).edit()
                .putString("userInfoString", "C123456789,70,1,1,,,0,1").commit();
        CPQDataInput input = openCpq();
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        input.findViewById(R.id.base).findViewWithTag("1").performClick();
        CPQRecordList records = next(input, CPQRecordList.class);
        assertEquals(0, records.<ListView>findViewById(R.id.base).getAdapter().getCount());
    }

    @Test
    public void siteErrorIsShown() {
        CPQDataInput input = openCpq();
        // Day 4 instead of 3 makes the birthday disagree with the ID on the server side.
        query(input, "A123456789", "74", "5", "4");
        waitFor(() -> Ui.message(Ui.dialog()).contains("錯誤訊息:身分證號與出生日期不符"));
    }
}
