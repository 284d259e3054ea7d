/*
 * Checks which file events ScreenshotObserver turns into messages in UnityPlayer.sentMessages, and
 * that stopping and starting again picks up a folder created in between. The tests reach the
 * observers through the private static sObservers list and call onEvent on them directly.
 */
package com.cydanix.wordmaster.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.FileObserver;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {

    private static void makeScreenshots(String type) {
        // mkdirs returns false when the folder already exists, so the assertion also requires the
        // folder to be new.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(type), "Screenshots").mkdirs());
    }

    /** Robolectric's FileObserver never reports CLOSE_WRITE or MOVED_TO, so the test delivers them. */
    @SuppressWarnings("unchecked")
    private static List<FileObserver> observers() throws Exception {
        Field field = ScreenshotObserver.class.getDeclaredField("sObservers");
        field.setAccessible(true);
        return (List<FileObserver>) field.get(null);
    }

    @After
    public void tearDown() {
        ScreenshotObserver.stop();
        // sentMessages is static, so it is cleared to keep one test's messages out of the next.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void forwardsWrittenAndMovedImagesOnly() throws Exception {
        makeScreenshots(Environment.DIRECTORY_PICTURES);
        ScreenshotObserver.start();

        FileObserver pictures = observers().get(0);
        pictures.onEvent(FileObserver.CLOSE_WRITE, "Screenshot_1.png");
        pictures.onEvent(FileObserver.MOVED_TO, "b.JPG");
        pictures.onEvent(FileObserver.CLOSE_WRITE, ".pending.png");
        pictures.onEvent(FileObserver.CLOSE_WRITE, "notes.txt");
        pictures.onEvent(FileObserver.CLOSE_WRITE, null);

        // Only the written .png and the moved .JPG are forwarded, so the extension match ignores
        // case. The dot-prefixed name, the .txt file and the null path send nothing. Each message
        // carries the bare file name.
        assertEquals(Arrays.asList(
                "ScreenshotObserverBridge.OnScreenshotTaken(Screenshot_1.png)",
                "ScreenshotObserverBridge.OnScreenshotTaken(b.JPG)"), UnityPlayer.sentMessages);
    }

    @Test
    public void restartWatchesADirectoryCreatedInBetween() throws Exception {
        makeScreenshots(Environment.DIRECTORY_PICTURES);
        ScreenshotObserver.start();
        ScreenshotObserver.stop();
        makeScreenshots(Environment.DIRECTORY_DCIM);
        ScreenshotObserver.start();

        List<FileObserver> watching = observers();
        // Two observers, not three, so stop empties the list and start scans both folders afresh;
        // index 1 is the DCIM observer, so Pictures comes first.
        assertEquals(2, watching.size());
        watching.get(1).onEvent(FileObserver.CLOSE_WRITE, "dcim.jpeg");

        assertEquals(Collections.singletonList("ScreenshotObserverBridge.OnScreenshotTaken(dcim.jpeg)"),
                UnityPlayer.sentMessages);
    }
}
