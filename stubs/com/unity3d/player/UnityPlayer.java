package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer, not Unity's code: the game's current activity, and the
 * messages the SDK sends to the game's objects, printed and kept for the host to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    /** Each message's text, in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity " + gameObject + "." + method + "(\"" + message + "\")");
        messages.add(message);
    }
}
