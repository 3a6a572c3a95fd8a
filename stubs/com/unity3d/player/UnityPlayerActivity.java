// Stand-in for Unity's player activity, which is not rebuilt here: a plain Activity for the game's
// activity to extend, so that it runs under Robolectric.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
