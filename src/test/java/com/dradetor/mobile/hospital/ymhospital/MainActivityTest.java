/*
 * Exercises the first-run identity form in MainActivity: per-field validation messages, saving the
 * user with or without a password, and skipping the form. Helpers fill the form through views
 * found by tag under R.id.base, press buttons by calling allFunctionkButtonlistener directly, and
 * read whichever dialog is showing. Both saving and skipping end in a "show again?" dialog. Its
 * neutral button starts MainMenu and stores privacy "1" in the "common" preferences, after which a
 * new MainActivity goes straight to the menu.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.dradetor.mobile.library.data.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The first-run identity form. */
public class MainActivityTest extends AppTest {
    private MainActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Form views are found by string tag, e.g. "1011" for check-and-save, "1012" for skip and
     * "1005" for the password field.
     */
    private View field(String tag) {
        return activity.findViewById(R.id.base).findViewWithTag(tag);
    }

    private void fill(String id, String year, String month, String day) {
        Ui.typePerson(activity.findViewById(R.id.base), id, year, month, day);
    }

    /**
     * Returns the message of the dialog the check raised, or "" if none is showing. Dismissing it
     * means that a later call which raises no dialog reads "" rather than the old text.
     */
    private String check() {
        activity.allFunctionkButtonlistener(field("1011"));
        AlertDialog dialog = Ui.dialog();
        String text = dialog.isShowing() ? Ui.message(dialog) : "";
        dialog.dismiss();
        return text;
    }

    private SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds the serialized user the form should save: id "A123456789", birthday 74/5/3 and legal.
     * A password and the havePassword flag are added only when the password is non-empty, so an
     * empty password means a record without both.
     */
    private String expectedUser(String password) {
        UserInfo user = new UserInfo();
        user.setUserID("A123456789");
        user.setBirthday_Year(74);
        user.setBirthday_Month(5);
        user.setBirthday_Day(3);
        if (password.length() > 0) {
            user.setPassword(password);
            user.setHavePassword(true);
        }
        user.setLegal(true);
        return user.toWriteString();
    }

    /**
     * The neutral button is the "not again" choice. It must both start MainMenu and set privacy to
     * "1".
     */
    private void chooseNotAgainAndExpectMenu() {
        AlertDialog again = Ui.dialog();
        assertEquals("下次是否還需要顯示本設定頁?", Ui.message(again));
        Ui.press(again, AlertDialog.BUTTON_NEUTRAL);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMenu.class.getName(), next.getComponent().getClassName());
        assertEquals("1", prefs("common").getString("privacy", "0"));
    }

    @Test
    public void eachFieldHasItsOwnMessage() {
        // Each fill breaks one field and checks that field's message. A six-character id, the
        // four-digit year 1985, month 13 and the non-integer month 3.5 are all rejected. An empty
        // month or day yields exactly the message shown, with nothing else in the text.
        fill("A12345", "74", "5", "3");
        assertTrue(check().contains("長度為6"));
        fill("a123456789", "1985", "5", "3");
        assertTrue(check().contains("請輸入國曆年份"));
        fill("a123456789", "", "5", "3");
        assertTrue(check().contains("出生年為空白"));
        fill("a123456789", "74", "13", "3");
        assertTrue(check().contains("月份輸入不正確"));
        fill("a123456789", "74", "3.5", "3");
        assertTrue(check().contains("月份輸入不正確"));
        fill("a123456789", "74", "", "3");
        assertEquals("請輸入出生月份", check());
        fill("a123456789", "74", "5", "32");
        assertTrue(check().contains("日期輸入不正確"));
        fill("a123456789", "74", "5", "");
        assertEquals("請輸入出生日", check());
    }

    @Test
    public void savesUserWithPassword() {
        fill("a123456789", "74", "5", "3");
        // The id and password are typed in lower case but saved in upper case, "ABC" here, as
        // expectedUser shows.
        Ui.type(field("1005"), "abc");
        activity.allFunctionkButtonlistener(field("1011"));
        assertEquals(expectedUser("ABC"), prefs("setup").getString("userInfoString", ""));
        // The password is also kept on its own under "passwordString" in "setup", next to the full
        // user record.
        assertEquals("ABC", prefs("setup").getString("passwordString", ""));
        assertEquals(expectedUser("ABC"), prefs("UserInfo").getString("user", " "));
        chooseNotAgainAndExpectMenu();
    }

    @Test
    public void savesUserWithoutPasswordAfterReminder() {
        fill("a123456789", "74", "5", "3");
        activity.allFunctionkButtonlistener(field("1011"));
        AlertDialog reminder = Ui.dialog();
        // With no password the form first shows a reminder. Its negative button goes on saving
        // without one.
        assertTrue(Ui.message(reminder).startsWith("設定密碼"));
        Ui.press(reminder, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(expectedUser(""), prefs("setup").getString("userInfoString", ""));
        // The default here is null, so the check proves that "passwordString" is written as an
        // empty string rather than left out.
        assertEquals("", prefs("setup").getString("passwordString", null));
        assertEquals(expectedUser(""), prefs("UserInfo").getString("user", " "));
        chooseNotAgainAndExpectMenu();
    }

    @Test
    public void skipThenNextStartGoesStraightToMenu() {
        activity.allFunctionkButtonlistener(field("1012"));
        chooseNotAgainAndExpectMenu();
        // Skipping writes no user, so the lookup falls back to the " " default.
        assertEquals(" ", prefs("UserInfo").getString("user", " "));

        // With privacy already "1", a second start inflates no privacy view, finishes itself and
        // goes straight to MainMenu.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, second.findViewById(R.id.privaceView));
        assertTrue(second.isFinishing());
        assertEquals(MainMenu.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
