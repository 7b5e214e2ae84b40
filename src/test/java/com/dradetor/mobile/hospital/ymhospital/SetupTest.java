/*
 * Drives the settings screen by calling its handlers directly with null views and by tapping its
 * tagged buttons, then checks both the lists shown and the setup preferences. Departments come
 * from a list dialog. Users come from SetupAddNewDataInput, whose result is fed back by hand. The
 * password goes through the input dialog. The button tagged 1011 saves, and 1012 clears after a
 * neutral-button confirm.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.Setup.Setup;
import com.dradetor.mobile.hospital.ymhospital.Setup.SetupAddNewDataInput;
import com.dradetor.mobile.library.data.UserDefaultDeptItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 系統設定: departments, saved users, the one-time password, clear all, save and back. */
public class SetupTest extends AppTest {
    /**
     * Tile index 14 opens Setup, which is returned only after the clinic-hour list has loaded,
     * before any department dialog is opened.
     */
    private Setup openSetup() {
        MainMenu menu = openMenu();
        tapTile(menu, 14);
        Setup setup = next(menu, Setup.class);
        waitFor(() -> share().getClinicHourList.isGetInternetData());
        return setup;
    }

    /**
     * Calls the add-department handler with a null view and clicks item `which` of the dialog it
     * opens; indexes 0 and 2 give 內科 and 小兒科 below.
     */
    static void pickDept(Setup setup, int which) {
        setup.addDeptToList(null);
        AlertDialog dialog = Ui.dialog();
        shadowOf(dialog).clickOnItem(which);
    }

    private static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(Ui.texts(row(list, i)).get(0));
        return out;
    }

    private SharedPreferences setupPrefs() {
        return share().getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    /**
     * Types the ID with birth parts 74/5/3, and the button tagged 1011 finishes the input
     * activity. The result is handed back to Setup with code 1, after which the user is listed.
     */
    static void addUser(Setup setup, String id) {
        setup.addNewUser(null);
        SetupAddNewDataInput input = next(setup, SetupAddNewDataInput.class);
        View base = input.findViewById(R.id.base);
        Ui.typePerson(base, id, "74", "5", "3");
        input.allFunctionkButtonlistener(base.findViewWithTag("1011"));
        assertTrue(input.isFinishing());
        shadowOf(setup).receiveResult(shadowOf(setup).getNextStartedActivityForResult().intent, 1, null);
    }

    @Test
    public void departmentsUsersPasswordSaveAndBack() {
        Setup setup = openSetup();
        // Picking 內科 twice keeps one entry. An ID shows upper-cased with its middle four
        // characters starred, so a123456789 becomes A12****789, and a repeated ID is listed once.
        pickDept(setup, 0);
        pickDept(setup, 0);
        pickDept(setup, 2);
        assertEquals(Arrays.asList("內科", "小兒科"), shown(setup.findViewById(R.id.deptListView)));

        addUser(setup, "a123456789");
        addUser(setup, "B987654321");
        addUser(setup, "a123456789");
        assertEquals(Arrays.asList("A12****789", "B98****321"), shown(setup.findViewById(R.id.userListView)));

        // The button shows xxxx whatever was typed, a second click only reports that a password is
        // set, and the saved value is the upper-cased PW.
        Button password = setup.findViewById(R.id.passwordBtm);
        Ui.type(password, "pw");
        assertEquals("xxxx", password.getText().toString());
        password.performClick();
        assertTrue(Ui.message(Ui.dialog()).contains("已經設定過了驗證密碼"));

        setup.getWindow().getDecorView().findViewWithTag("1011").performClick();
        assertTrue(setup.isFinishing());
        assertEquals("PW", setupPrefs().getString("passwordString", ""));
        List<String> saved = new ArrayList<>();
        for (UserDefaultDeptItem item : share().getUserDeptList())
            saved.add(item.getName());
        assertEquals(Arrays.asList("內科", "小兒科"), saved);
    }

    @Test
    public void newUserIsCheckedBeforeSaving() {
        Setup setup = openSetup();
        setup.addNewUser(null);
        SetupAddNewDataInput input = next(setup, SetupAddNewDataInput.class);
        View base = input.findViewById(R.id.base);
        // Each check blocks the save with its own message: a five-character ID, then year 201,
        // then a missing month. userInfoString stays unset.
        Ui.type(base.findViewWithTag("1001"), "A1234");
        input.allFunctionkButtonlistener(base.findViewWithTag("1011"));
        assertEquals("身分證/居留證長度不正確，請再確認一次", Ui.message(Ui.dialog()));
        Ui.type(base.findViewWithTag("1001"), "A123456789");
        Ui.type(base.findViewWithTag("1002"), "201");
        input.allFunctionkButtonlistener(base.findViewWithTag("1011"));
        assertTrue(Ui.message(Ui.dialog()).contains("請輸入國曆年份"));
        Ui.type(base.findViewWithTag("1002"), "74");
        input.allFunctionkButtonlistener(base.findViewWithTag("1011"));
        assertEquals("請輸入出生月份", Ui.message(Ui.dialog()));
        assertEquals(null, setupPrefs().getString("userInfoString", null));
    }

    @Test
    public void clearAllResetsEverything() {
        // Seeds one department line and a password so clear all has something to reset; afterwards
        // both keys hold empty strings and common/privacy is "0".
        setupPrefs().edit().putString("deptInfoString", "clinicID=0;name=內科\n")
                .putString("passwordString", "PW").commit();
        Setup setup = openSetup();
        assertEquals(Arrays.asList("內科"), shown(setup.findViewById(R.id.deptListView)));
        setup.getWindow().getDecorView().findViewWithTag("1012").performClick();
        Ui.press(Ui.dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, setup.<ListView>findViewById(R.id.deptListView).getAdapter().getCount());
        assertEquals("", setupPrefs().getString("deptInfoString", null));
        assertEquals("", setupPrefs().getString("passwordString", null));
        assertEquals("0", share().getSharedPreferences("common", Context.MODE_PRIVATE).getString("privacy", ""));
    }
}
