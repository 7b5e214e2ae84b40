/*
 * Runs each remaining menu function from its tile and checks what it shows or starts. The call
 * needs the CALL_PHONE permission and a confirmation. News lists newest first and loads a detail
 * page with the bundled stylesheet injected, and a stopped server yields an error dialog. Team
 * rows switch between panels, notice and floor lists show images, and map, fan page and info show
 * fixed content and links.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dradetor.mobile.hospital.ymhospital.Function.FansClub;
import com.dradetor.mobile.hospital.ymhospital.Function.Floor;
import com.dradetor.mobile.hospital.ymhospital.Function.Info;
import com.dradetor.mobile.hospital.ymhospital.Function.Map;
import com.dradetor.mobile.hospital.ymhospital.Function.NewsDetail;
import com.dradetor.mobile.hospital.ymhospital.Function.NewsList;
import com.dradetor.mobile.hospital.ymhospital.Function.Notice;
import com.dradetor.mobile.hospital.ymhospital.Function.Team;

import org.junit.Test;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/** The other menu functions: phone, news, team, notices, floors, map, fan page and info. */
public class FunctionsTest extends AppTest {
    @Test
    public void phoneCallToTheOperator() {
        MainMenu menu = openMenu();
        tapTile(menu, 6);
        // The first tap runs without CALL_PHONE granted, so the app shows its permission dialog
        // instead of the confirmation.
        assertEquals("權限不足", shadowOf(Ui.dialog()).getTitle().toString());

        // The grant is made on the application's shadow, where the activity's permission check
        // sees it.
        shadowOf(share()).grantPermissions(Manifest.permission.CALL_PHONE);
        tapTile(menu, 6);
        AlertDialog confirm = Ui.dialog();
        assertEquals("是否要撥打電話到嘉義陽明醫院?", Ui.message(confirm));
        Ui.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming starts ACTION_CALL directly rather than a dial screen, which is why the
        // permission is needed.
        Intent call = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:050000000", call.getDataString());
    }

    @Test
    public void newsNewestFirstAndDetailWithStyle() throws Exception {
        MainMenu menu = openMenu();
        tapTile(menu, 8);
        NewsList news = next(menu, NewsList.class);
        ListView list = news.findViewById(R.id.base);
        // A background task fills the list, so the test waits until the adapter holds all three
        // items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 0 holds the latest date and row 2 the oldest, which shows the newest-first order.
        assertEquals(Arrays.asList("年終門診異動公告", "2026-12-05"), Ui.texts(row(list, 0)));
        assertEquals(Arrays.asList("健康講座：認識高血壓", "2026-10-15"), Ui.texts(row(list, 2)));

        list.performItemClick(row(list, 0), 0, 0);
        NewsDetail detail = next(news, NewsDetail.class);
        WebView web = detail.findViewById(R.id.webView);
        String url = "http://www.clinic-two.example/nym/web_news_detail.php?id=1";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The shadow WebView does not load pages, so onPageFinished is called by hand to trigger
        // the style injection checked next.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        byte[] css;
        try (InputStream in = detail.getAssets().open("style.css")) {
            css = in.readAllBytes();
        }
        // The stylesheet must appear Base64-encoded with NO_WRAP inside a window.atob call in the
        // last loaded URL; an encoding with line breaks would fail the match.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("window.atob('" + Base64.encodeToString(css, Base64.NO_WRAP) + "')"));
    }

    @Test
    public void newsSiteDownShowsItsMessage() {
        MainMenu menu = openMenu();
        String base = server.baseUrl();
        // With the server stopped and ymhospital.server pointing at its old address, NetworkHelper
        // cannot connect, and the list turns that failure into its error dialog.
        server.stop();
        System.setProperty("ymhospital.server", base);
        tapTile(menu, 8);
        next(menu, NewsList.class);
        waitFor(() -> Ui.message(Ui.dialog()).equals("發生異常，請稍候再試!!"));
    }

    @Test
    public void teamOfADepartmentWithOnePanelOpen() {
        MainMenu menu = openMenu();
        tapTile(menu, 9);
        ListView depts = menu.findViewById(R.id.subFunctionRightView);
        // Tile 9 opens the department sub-list on the right instead of a new screen.
        assertEquals(Arrays.asList("內科", "外科", "小兒科"), TimetableTest.items(depts));
        tapSubItem(depts, 0);
        Team team = next(menu, Team.class);
        ListView list = team.findViewById(R.id.base);
        assertEquals(2, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals(Arrays.asList("主任", "王小明"), Ui.texts(row));
        // A non-null bitmap shows that the doctor's picture was fetched and decoded.
        assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.picture)).getDrawable()).getBitmap());

        // Tags 331 and 332 are the row's panel buttons; the row is rebuilt after each click, so
        // the assertions see the state the adapter keeps, not the old view.
        row.findViewWithTag("331").performClick();
        row = row(list, 0);
        assertEquals(Arrays.asList("主任", "王小明", "學歷:範例醫學院\n經歷:範例醫院主治醫師"), Ui.texts(row));
        assertTrue(row.findViewWithTag("331").isSelected());
        row.findViewWithTag("332").performClick();
        row = row(list, 0);
        // Opening the second panel closes the first, so only its text shows and only 332 stays
        // selected.
        assertEquals("高血壓\n糖尿病", Ui.texts(row).get(2));
        assertTrue(!row.findViewWithTag("331").isSelected() && row.findViewWithTag("332").isSelected());
    }

    /**
     * Every row's imageMemo must hold a loaded bitmap.
     */
    private static void assertImages(ListView list, int count) {
        assertEquals(count, list.getAdapter().getCount());
        for (int i = 0; i < count; i++)
            assertNotNull(((BitmapDrawable) ((ImageView) row(list, i).findViewById(R.id.imageMemo)).getDrawable()).getBitmap());
    }

    @Test
    public void noticeAndFloorImagesFromMemo() {
        MainMenu menu = openMenu();
        tapTile(menu, 10);
        assertImages(next(menu, Notice.class).findViewById(R.id.base), 2);
        tapTile(menu, 11);
        assertImages(next(menu, Floor.class).findViewById(R.id.base), 2);
    }

    @Test
    public void mapFanPageAndInfo() {
        MainMenu menu = openMenu();
        tapTile(menu, 12);
        Map map = next(menu, Map.class);
        List<String> shown = Ui.texts(map.findViewById(R.id.map));
        // The map view's text gives the name, the address line and the camera's latitude,
        // longitude and zoom.
        assertEquals("範例醫院\n000範例市範例路1號 電話:00-000-0000\n23.480477, 120.453513 zoom 15.0", shown.get(0));

        tapTile(menu, 13);
        FansClub fans = next(menu, FansClub.class);
        // The fan page loads in the activity's own WebView rather than through an outside intent.
        assertEquals("https://fanpage.example/clinic/", shadowOf((WebView) fans.findViewById(R.id.webView)).getLastLoadedUrl());

        tapTile(menu, 15);
        Info info = next(menu, Info.class);
        // The first two texts on the info screen are the back label and the version.
        assertEquals(Arrays.asList("返回", "Ver:1.0"), Ui.texts(info.findViewById(R.id.verText).getRootView()).subList(0, 2));
        // Called directly with a null View, it still starts an ACTION_VIEW intent for the
        // developer link.
        info.gototFacebook(null);
        Intent link = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://social.example/developer", link.getDataString());
    }
}
