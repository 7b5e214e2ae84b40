/*
 * Drives library helper classes directly against the test server, with no screen in between. A
 * bare callback activity records every code it is called back with. Each helper is built with that
 * activity and reports through callBackFunction, and the tests wait on a given code before reading
 * the data the helper exposes. Two tests stop the server after a first fetch to show that a repeat
 * call is answered from the file the first fetch wrote. Others check entity decoding, record round
 * trips through toString and pares, and the identity check writing the user into the "UserInfo"
 * preferences.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.dradetor.mobile.library.SubFunction.BookingCheckUserID;
import com.dradetor.mobile.library.SubFunction.GetDrugsList;
import com.dradetor.mobile.library.SubFunction.GetHealthCheckList;
import com.dradetor.mobile.library.SubFunction.GetHealthList;
import com.dradetor.mobile.library.SubFunction.GetNewsList;
import com.dradetor.mobile.library.common.CommonFunction;
import com.dradetor.mobile.library.common.CommonFunctionCallBackActivity;
import com.dradetor.mobile.library.data.BookingItem;
import com.dradetor.mobile.library.data.ClinicItem;
import com.dradetor.mobile.library.data.NewsItem;
import com.dradetor.mobile.library.data.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** L1-L5: library calls that no screen reaches, called through their public methods. */
public class LibraryCallsTest extends AppTest {
    /** A screen that only records the codes it is called back with. */
    public static class Recorder extends CommonFunctionCallBackActivity {
        /**
         * Every code this activity is called back with, in order of arrival. It is synchronized
         * because the test thread reads it through waitFor while callbacks could be added from
         * another thread.
         */
        final List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        /**
         * Codes whose callback ran off the main looper. Tests assert this stays empty, so helpers
         * must deliver their callbacks on the main thread.
         */
        final List<Integer> offMainThread = Collections.synchronizedList(new ArrayList<>());

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme must be set before super.onCreate so that it applies to the window the
            // superclass sets up.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void callBackFunction(int code) {
            codes.add(code);
            // Comparing this thread's looper with the main looper is how an off-main-thread
            // callback is detected.
            if (Looper.myLooper() != Looper.getMainLooper())
                offMainThread.add(code);
        }
    }

    private Recorder screen;

    @Before
    public void open() {
        openMenu();
        // setup() drives create, start and resume, so the recorder is a live activity that helpers
        // can use both as a context and as a callback target.
        screen = Robolectric.buildActivity(Recorder.class).setup().get();
    }

    private void waitForCode(int code) {
        // Returns once the code has been recorded. The list may also hold other codes, and only
        // membership is checked.
        waitFor(() -> screen.codes.contains(code));
    }

    /**
     * Joins each item's date and title with one space, e.g. "2026-12-01 冬季保暖與心血管疾病", so a single
     * list comparison checks both order and both fields.
     */
    private static List<String> titles(List<NewsItem> items) {
        List<String> out = new ArrayList<>();
        for (NewsItem item : items)
            out.add(item.getDateString() + " " + item.getTitle());
        return out;
    }

    @Test
    public void healthListAndDetail() {
        GetHealthList health = new GetHealthList(screen);
        health.startGetHealthList(screen);
        // The list fetch ends with code 10073. The list is then read back through getHeadthList,
        // the name the library uses.
        waitForCode(10073);
        assertEquals(Arrays.asList("2026-12-01 冬季保暖與心血管疾病", "2026-11-02 睡眠與健康"), titles(health.getHeadthList()));
        // The detail request reuses the url string of the first listed item and ends with 10074,
        // after which the resolved detail url is available.
        health.startGetHealthDetail(screen, health.getHeadthList().get(0).getUrlString());
        waitForCode(10074);
        assertEquals("http://www.clinic-one.example/yzHealthContent.aspx?r=15", health.getDetailItemUrlString());
        // A quoted pair passed in place of a url string ends with code 10071 instead of 10074.
        health.startGetHealthDetail(screen, "\"99\",\"N\"");
        waitForCode(10071);
    }

    @Test
    public void healthCheckListDownloadedThenCached() {
        GetHealthCheckList check = new GetHealthCheckList(screen);
        // The first call runs while the server is up, so the list comes from the server and is
        // also saved under the files directory.
        check.startToGetHealchCHeckList(screen, false, "healthcheck2026.json");
        waitForCode(1025);
        assertTrue(screen.offMainThread.isEmpty());
        assertEquals(Arrays.asList("2026-11-01 成人預防保健", "2026-12-01 四癌篩檢"), titles(check.gethCheckList()));
        // The file is written under the "doctor/" sub-directory, using the name passed to the
        // call.
        assertTrue(new File(screen.getFilesDir(), "doctor/healthcheck2026.json").exists());

        // With the server stopped, the second call can only succeed from the saved file. Clearing
        // the codes lets the assertion see just the new callback.
        server.stop();
        screen.codes.clear();
        check.startToGetHealchCHeckList(screen, false, "healthcheck2026.json");
        // There is no waitFor here: the cached path calls back exactly once, before
        // startToGetHealchCHeckList returns.
        assertEquals(Arrays.asList(1025), screen.codes);
        assertEquals(2, check.gethCheckList().size());
    }

    @Test
    public void drugsListDownloadedThenCached() {
        GetDrugsList drugs = new GetDrugsList(screen);
        drugs.startToGetDrugsList(screen, false, "drugs2026.json");
        waitForCode(1023);
        assertTrue(screen.offMainThread.isEmpty());
        // getFieldList returns an array, so it is wrapped in a list to compare it.
        assertEquals(Arrays.asList("name", "usage"), Arrays.asList(drugs.getFieldList()));
        assertEquals("https://storage.example/drugs/", drugs.getImageBaseUrl());
        assertEquals(2, drugs.getDrugsList().size());
        // Unlike the health-check list, the drugs data is saved as "doctor/medical.txt" rather
        // than under the name passed in.
        assertTrue(new File(screen.getFilesDir(), "doctor/medical.txt").exists());

        server.stop();
        screen.codes.clear();
        drugs.startToGetDrugsList(screen, false, "drugs2026.json");
        assertEquals(Arrays.asList(1023), screen.codes);
        assertEquals(2, drugs.getDrugsList().size());
    }

    @Test
    public void newsDetailAndNextPage() throws Exception {
        GetNewsList news = new GetNewsList(screen);
        news.startGetNewsDetail(screen, "2");
        waitForCode(10064);
        assertEquals("http://www.clinic-two.example/nym/web_news_detail.php?id=2", news.getDetailItemUrlString());
        // There is no waitFor: code 10065 is already recorded when startGetNewsListNextPage
        // returns.
        news.startGetNewsListNextPage();
        assertTrue(screen.codes.contains(10065));
        // A non-numeric id ends with code 10061 rather than 10064.
        news.startGetNewsDetail(screen, "x");
        waitForCode(10061);
    }

    @Test
    public void entitiesDecodeAndRecordsReadTheirOwnText() {
        // This covers a decimal entity, a hex entity and a code point above U+FFFF. The decimal
        // 128512 has to decode to a surrogate pair, not a single char.
        assertEquals("A©“😀", CommonFunction.htmlUnicodeToJavaUnicode("&#65;&#169;&#x201C;&#128512;"));
        BookingItem booking = new BookingItem();
        ClinicItem clinic = new ClinicItem();
        booking.setYear(2026);
        booking.setDeptName("內科");
        clinic.setRegisterNo(5);
        clinic.setDocName("王小明");
        // Parsing a record's own toString with pares and printing it again must give the same
        // text, so every field set here survives the round trip.
        assertEquals(booking.toString(), new BookingItem().pares(booking.toString()).toString());
        assertEquals(clinic.toString(), new ClinicItem().pares(clinic.toString()).toString());
        // The OR is zero only if both describeContents calls return zero.
        assertEquals(0, booking.describeContents() | clinic.describeContents());
    }

    @Test
    public void identityCheckForKnownAndUnknownPeople() {
        UserInfo known = new UserInfo();
        known.setUserID("A123456789");
        known.setBirthday_Year(74);
        known.setBirthday_Month(5);
        known.setBirthday_Day(3);
        BookingCheckUserID check = new BookingCheckUserID(screen);
        check.startCheckUserID(known);
        // A known person ends with 60011, and the user is then stored as text under key "user" in
        // the "UserInfo" preferences.
        waitForCode(60011);
        UserInfo saved = new UserInfo(share().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("user", ""));
        assertEquals("A123456789", saved.getUserID());
        // The saved record also carries the name the server returned and the legal flag. Both are
        // added to the local object so that the full write strings can be compared.
        known.setUserName("王◎明");
        known.setLegal(true);
        assertEquals(known.toWriteString(), saved.toWriteString());
        check.logout();

        UserInfo unknown = new UserInfo();
        unknown.setUserID("Z999999999");
        unknown.setBirthday_Year(70);
        unknown.setBirthday_Month(1);
        unknown.setBirthday_Day(1);
        // A fresh helper is used for the second person, after logout on the first.
        BookingCheckUserID again = new BookingCheckUserID(screen);
        again.startCheckUserID(unknown);
        // An unknown person ends with 60014, and the site's message is left in getAlertMessage.
        waitForCode(60014);
        assertEquals("查無此人資料，請確認身分證號與出生日期", again.getAlertMessage());
    }
}
