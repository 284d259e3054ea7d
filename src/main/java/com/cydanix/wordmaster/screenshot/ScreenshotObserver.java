/*
 * Watches the public Pictures/Screenshots and DCIM/Screenshots folders and passes the name of each
 * image file written or moved into them to Unity via UnitySendMessage. start and stop share the
 * static observer list and flag under the class lock, so they can be called in turn repeatedly.
 */
package com.cydanix.wordmaster.screenshot;

import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 屏幕截图观察者
 * <p>
 * 监听 Pictures/Screenshots 与 DCIM/Screenshots 目录中写入完成或移入的文件，
 * 当检测到新截图时，回调 Unity 的 ScreenshotObserverBridge.OnScreenshotTaken(文件名)
 */
public class ScreenshotObserver {

    /**
     * Holds the running observers so they stay referenced while watching and so stop can reach
     * them.
     */
    private static final List<FileObserver> sObservers = new ArrayList<>();
    private static boolean sStarted = false;

    // 监听的事件类型
    private static final int MASK = FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO;

    /**
     * 开始监听屏幕截图
     */
    public static synchronized void start() {
        if (sStarted) return;

        File[] candidateDirs = new File[]{
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots")
        };

        for (File dir : candidateDirs) {
            if (dir == null) continue;
            if (!dir.exists() || !dir.isDirectory()) continue;
            FileObserver observer;
            // API 29 and up use the File constructor; older versions only offer the path-string
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                observer = new FileObserver(dir, MASK) {
                    @Override
                    public void onEvent(int event, String path) {
                        // path is the name relative to the watched folder, e.g. Screenshot_1.png,
                        // and that bare name is what Unity receives.
                        if (!isScreenshotFile(path)) return;
                        UnityPlayer.UnitySendMessage("ScreenshotObserverBridge", "OnScreenshotTaken", path);
                    }
                };
            } else {
                observer = new FileObserver(dir.getAbsolutePath(), MASK) {
                    @Override
                    public void onEvent(int event, String path) {
                        if (!isScreenshotFile(path)) return;
                        UnityPlayer.UnitySendMessage("ScreenshotObserverBridge", "OnScreenshotTaken", path);
                    }
                };
            }

            observer.startWatching();
            sObservers.add(observer);
        }

        // Set even when no folder existed, so a later start does nothing until stop runs; folders
        // created after this point are not watched.
        sStarted = true;
    }

    /**
     * 停止监听并清理资源
     */
    public static synchronized void stop() {
        if (!sStarted) return;
        for (FileObserver o : sObservers) {
            o.stopWatching();
        }
        sObservers.clear();
        sStarted = false;
    }

    private static boolean isScreenshotFile(String name) {
        if (name == null || name.startsWith(".")) return false;
        // Locale.ROOT keeps case folding independent of device locale, so SHOT.JPEG becomes
        // shot.jpeg and matches; .shot.png was already rejected above.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }
}
