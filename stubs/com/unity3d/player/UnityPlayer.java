// Stand-in for the game engine's player (Unity): UnitySendMessage writes what the game would be
// sent to the log (tag "Unity").
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
