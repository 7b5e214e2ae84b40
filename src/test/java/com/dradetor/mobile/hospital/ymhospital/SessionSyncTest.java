/*
 * Checks that a memo refresh failing the app's check leaves the stored memo untouched. After the
 * first sync fills files/doctor/memo.txt, the server's memo loses its bookingphone line and has
 * one text changed. A pause and resume with the register table's flag cleared then makes the app
 * fetch again.
 */
package com.dradetor.mobile.hospital.ymhospital;

import static org.junit.Assert.assertEquals;

import android.app.Instrumentation;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import ymserver.ReplacementServer;

/** Session sync: the memo/team file is replaced only by a download that passes the check. */
public class SessionSyncTest extends AppTest {
    private static String memoFile() throws Exception {
        return new String(Files.readAllBytes(new File(share().getFilesDir(), "doctor/memo.txt").toPath()), "UTF-8");
    }

    @Test
    public void memoRefreshAcceptedOnlyWhenItPassesCheck() throws Exception {
        MainMenu menu = openMenu();
        waitFor(() -> share().getMemoList.getMemo("registerOn").contains("資料已更新"));
        assertEquals(2, share().getMemoList.getTeam("內科").size());

        String good = memoFile();
        // The flag turning true again shows the refetch finished; the file bytes and the
        // registerOff memo must still be the first ones.
        server.setMemo(ReplacementServer.resource("memo.txt").replace("bookingphone@05-000-0000\n", "")
                .replace("目前沒有門診", "本日休診"));
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(menu);
        share().getRegisterTable.setGetInternetData(false);
        instrumentation.callActivityOnResume(menu);
        waitFor(() -> share().getRegisterTable.isGetInternetData());
        assertEquals(good, memoFile());
        assertEquals("目前沒有門診", share().getMemoList.getMemo("registerOff"));
    }
}
