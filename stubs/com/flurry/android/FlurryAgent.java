// Stand-in for Flurry's analytics agent, whose service is not rebuilt here: each call logs what it
// was given under the tag "Flurry", so that a run shows it and a test can read it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
    static final String TAG = "Flurry";

    public static void onStartSession(Context context, String apiKey)
    {
        Log.i(TAG, "session started with key " + apiKey);
    }

    public static void onEndSession(Context context)
    {
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventName, Map<String, String> parameters)
    {
        Log.i(TAG, "event " + eventName + " " + parameters);
    }
}
