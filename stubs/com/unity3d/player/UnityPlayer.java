// Stand-in for the Unity engine's UnityPlayer, which Unity brings to the game. No engine runs
// here, so UnitySendMessage delivers nothing: it logs what Unity would receive under the tag
// "Unity".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.d("Unity", gameObject + "." + methodName + ": " + message);
    }
}
