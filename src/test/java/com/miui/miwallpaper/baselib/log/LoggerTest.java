/*
 * Checks that Logger writes under tags that start with "MiWallpaper-", falling back to a default
 * tag name when the tag is empty, and that printToLog records the calling stack. It also checks
 * that saveLog2File adds to a file rather than replacing it. Robolectric's ShadowLog captures the
 * log lines that these checks read.
 */
package com.miui.miwallpaper.baselib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void logsUnderPrefixedTags() {
        Logger.i("Foo", "one");
        // An empty tag is logged under "MiWallpaper-Default".
        Logger.w("", "two");
        Logger.printToLog("Stack");
        assertEquals("one", ShadowLog.getLogsForTag("MiWallpaper-Foo").get(0).msg);
        assertEquals("two", ShadowLog.getLogsForTag("MiWallpaper-Default").get(0).msg);
        // The stack text names this test method, so it starts at the caller.
        assertTrue(ShadowLog.getLogsForTag("MiWallpaper-Stack").get(0).msg.contains(LoggerTest.class.getName() + ".logsUnderPrefixedTags()"));
    }

    @Test
    public void saveLog2FileAppends() throws Exception {
        // AsyncTask work runs inline here, so each write is done before the file is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = mFolder.newFile();
        Logger.saveLog2File(file.getPath(), "one\n");
        Logger.saveLog2File(file.getPath(), "two\n");
        String saved = Files.readString(file.toPath());
        assertTrue(saved.contains("one\n") && saved.contains("two\n"));
    }
}
