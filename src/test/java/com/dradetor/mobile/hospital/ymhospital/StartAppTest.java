/*
 * Launches MainActivity on a fresh install and checks its first screen. The memo and notice image
 * must exist under files/doctor after startup, the privacy declaration must be visible, and the
 * identity form's first field must be shown as well. The test prints the declaration's texts and
 * saves a 720x1280 PNG of the window.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The README's start command: the launcher activity on a fresh install. Prints the texts
 * on the screen and saves a screenshot as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {
    @Test
    public void startShowsDeclarationOverIdentityForm() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(new File(activity.getFilesDir(), "doctor/memo.txt").exists());
        assertTrue(new File(activity.getFilesDir(), "doctor/notice01.jpg").exists());
        View declaration = activity.findViewById(R.id.privaceView);
        assertEquals(View.VISIBLE, declaration.getVisibility());
        assertTrue(activity.findViewById(R.id.base).findViewWithTag("1001").isShown());

        List<String> texts = Ui.texts(declaration);
        System.out.println("Screen texts:");
        for (String t : texts)
            System.out.println("  " + t);
        // The path is relative to the working directory; the class's NATIVE graphics mode lets
        // Ui.screenshot draw real pixels.
        File shot = new File("target/start.png");
        Ui.screenshot(activity, shot);
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        assertTrue(texts.get(0).startsWith("隱私權宣告"));
    }
}
