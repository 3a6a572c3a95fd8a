// Stand-in for Unity's player, which is not rebuilt here: a message that the scripts would receive
// is logged under the tag "Unity", so that a run shows it and a test can read it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
    public static void UnitySendMessage(String obj, String method, String param)
    {
        Log.i("Unity", obj + "." + method + "(" + param + ")");
    }
}
