package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, not the engine: UnitySendMessage logs each message
 * and keeps it, in order, as "gameObject.method(message)" in sentMessages.
 */
public class UnityPlayer {
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String sent = gameObject + "." + method + "(" + message + ")";
        Log.d("UnityPlayer", sent);
        sentMessages.add(sent);
    }
}
