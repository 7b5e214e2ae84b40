/*
 * Checks MainMenu as openMenu reaches it: the tile grid, the first-use guide, the back-key
 * confirmation, the permission request and the display of a stored push message. Tiles are rows of
 * a ListView adapter, each holding a left and a right button. The guide state and the stored
 * message both live in SharedPreferences and are consumed, so a second menu start shows neither.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The main menu as MainActivity opens it after the form is skipped for good. */
public class MainMenuTest extends AppTest {
    @Test
    public void fifteenTilesWithTheirTags() {
        MainMenu menu = openMenu();
        ListView list = menu.findViewById(R.id.baseView);
        ListAdapter adapter = list.getAdapter();
        // Fifteen tiles fill eight rows of two. The sixteenth slot, the right button of row 8,
        // exists but is invisible.
        assertEquals(8, adapter.getCount());
        for (int n = 1; n <= 16; n++) {
            // Slot n sits in row (n-1)/2, on the left when n is odd. For n=5 that is row 2, left
            // button, tag "1005" and drawable "home0500".
            View row = adapter.getView((n - 1) / 2, null, list);
            ImageButton button = row.findViewById(n % 2 == 1 ? R.id.left : R.id.right);
            if (n == 16) {
                assertEquals(View.INVISIBLE, button.getVisibility());
                continue;
            }
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(String.valueOf(1000 + n), button.getTag());
            int tile = menu.getResources().getIdentifier(String.format("home%02d00", n), "drawable", menu.getPackageName());
            assertEquals(tile, shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void guideShowsTwoStepsOnFirstUseOnly() {
        // Privacy is preset to "1" so that MainActivity skips the form. It is run once, as on a
        // normal start, before the menu is built directly.
        RuntimeEnvironment.getApplication().getSharedPreferences("common", Context.MODE_PRIVATE).edit()
                .putString("privacy", "1").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ImageButton guide = menu.findViewById(R.id.guideBtm);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The first click moves the guide to step "1" with the second image, and the second click
        // hides it.
        guide.performClick();
        assertEquals("1", guide.getTag());
        assertEquals(R.mipmap.guide02, shadowOf(guide.getBackground()).getCreatedFromResId());
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        // A new menu keeps the guide hidden, so having seen it is persisted and not just held in
        // the first activity.
        MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.guideBtm).getVisibility());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainMenu menu = openMenu();
        // The back key alone does not finish the menu. Only the neutral button of the confirmation
        // does.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = Ui.dialog();
        assertEquals("請問是否離開陽明醫院?", Ui.message(dialog));
        assertFalse(menu.isFinishing());
        Ui.press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void asksForPhoneAndNotificationPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(openMenu()).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        // containsAll is used, so the request may name further permissions besides these two.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS)));
    }

    @Test
    public void storedPushMessageIsShownOnce() {
        Context app = RuntimeEnvironment.getApplication();
        // The stored message is "date#memo#title", and the menu splits it into its three text
        // views.
        app.getSharedPreferences("UserInfo.ini", Context.MODE_PRIVATE).edit()
                .putString("notification", "2026/12/12 09:30#門診異動#停診通知").commit();
        openMenu();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("發佈日期:2026/12/12 09:30", ((TextView) dialog.findViewById(R.id.date)).getText().toString());
        assertEquals("門診異動", ((TextView) dialog.findViewById(R.id.memo)).getText().toString());
        assertEquals("停診通知", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.dissmiss).performClick();
        // Dismissing writes the literal string "null" rather than removing the key.
        assertEquals("null", app.getSharedPreferences("UserInfo.ini", Context.MODE_PRIVATE).getString("notification", ""));

        // ShadowDialog.reset clears the latest dialog, so null afterwards means the new menu
        // showed no dialog at all.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
