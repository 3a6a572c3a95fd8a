/*
 * Drives the static bridge methods of PuzzleRetreatAndroidActivity under Robolectric, on an
 * activity started fresh through UnityHost.launch for each test. It covers package and process
 * lookups, link opening, the locale string, analytics session handling, the progress indicator,
 * alert dialogs, sharing, debug logging and message delivery. Results are read from Robolectric
 * shadows and from the lines UnityHost records per log tag. Work that the bridge posts to the main
 * looper becomes visible only after settle(), as the final test shows.
 */
package com.quarobex.puzzleretreat;

import static com.quarobex.puzzleretreat.UnityHost.logs;
import static com.quarobex.puzzleretreat.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PuzzleRetreatAndroidActivityTest
{
    PuzzleRetreatAndroidActivity activity;
    
    @Before
    public void launch()
    {
        activity = UnityHost.launch();
    }
    
    @Test
    public void startTakesPackageThemeAndDebuggableFromManifest() throws Exception
    {
        // The activity must register itself as the static instance that the bridge methods use.
        assertSame(activity, PuzzleRetreatAndroidActivity.instance);
        assertEquals("com.quarobex.puzzleretreat", activity.getPackageName());
        assertEquals(android.R.style.Theme_NoTitleBar_Fullscreen, activity.getPackageManager().getActivityInfo(new ComponentName(activity, PuzzleRetreatAndroidActivity.class), 0).theme);
        // isDebuggable must mirror the FLAG_DEBUGGABLE bit of the application's flags.
        assertEquals((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, PuzzleRetreatAndroidActivity.isDebuggable);
    }
    
    @Test
    public void packageExistsOnlyWhenInstalled()
    {
        // The app's own package counts as existing; an unknown package does not.
        assertTrue(PuzzleRetreatAndroidActivity.DoesAppPackageNameExist("com.quarobex.puzzleretreat"));
        assertFalse(PuzzleRetreatAndroidActivity.DoesAppPackageNameExist("com.example.missing"));
    }
    
    @Test
    public void activityRunsUpToBackgroundImportance()
    {
        assertTrue(PuzzleRetreatAndroidActivity.IsActivityRunning("com.quarobex.puzzleretreat"));
        assertFalse(PuzzleRetreatAndroidActivity.IsActivityRunning("com.example.unknown"));
        
        // The process exists, but with IMPORTANCE_GONE it must not count as running.
        ActivityManager.RunningAppProcessInfo gone = new ActivityManager.RunningAppProcessInfo("com.example.gone", 2, null);
        gone.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(gone));
        assertFalse(PuzzleRetreatAndroidActivity.IsActivityRunning("com.example.gone"));
    }
    
    @Test
    public void appLinkOpensLinkOrBackup()
    {
        // An installed package opens the app link itself.
        PuzzleRetreatAndroidActivity.OpenAppLink("com.quarobex.puzzleretreat", "game://level", "https://example.com", true);
        assertEquals("game://level", shadowOf(activity).getNextStartedActivity().getDataString());
        
        // A package that is not installed falls back to an ACTION_VIEW of the backup URL.
        PuzzleRetreatAndroidActivity.OpenAppLink("com.example.missing", "game://level", "https://example.com", false);
        Intent backup = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, backup.getAction());
        assertEquals("https://example.com", backup.getDataString());
    }
    
    @Test
    public void languageCodeIsTheLocaleString()
    {
        Locale.setDefault(Locale.FRANCE);
        // Expects Locale.toString form, with language and country joined by an underscore.
        assertEquals("fr_FR", PuzzleRetreatAndroidActivity.GetCurrentLanguageCode());
    }
    
    @Test
    public void flurryNeedsAKeyAndFollowsTheLifecycle()
    {
        // An event logged before any key is set must be dropped.
        PuzzleRetreatAndroidActivity.FlurryLogEventWithDictionary("Early", new String[] {"a"}, new String[] {"1"});
        assertTrue(logs("Flurry").isEmpty());
        
        PuzzleRetreatAndroidActivity.InitFlurryKey("2");
        // Only the first key call starts a session; the second is ignored. Key "2" selects the
        // release key on a non-debuggable build.
        PuzzleRetreatAndroidActivity.InitFlurryKey("1");
        assertEquals(Arrays.asList("session started with key YOUR_RELEASE_FLURRY_API_V2_KEY"), logs("Flurry"));
        
        // Keys are paired with values by position, and an extra key with no value is dropped:
        // three keys and two values give {a=1, b=2}.
        PuzzleRetreatAndroidActivity.FlurryLogEventWithDictionary("Won", new String[] {"a", "b", "c"}, new String[] {"1", "2"});
        assertEquals("event Won {a=1, b=2}", logs("Flurry").get(1));
        
        // A stop and a start must end the session and begin a new one with the same key.
        UnityHost.controller.stop();
        UnityHost.controller.start();
        assertEquals(Arrays.asList("session ended", "session started with key YOUR_RELEASE_FLURRY_API_V2_KEY"), logs("Flurry").subList(2, 4));
    }
    
    @Test
    public void debuggableBuildUsesTheDebugKey()
    {
        UnityHost.controller.pause().stop();
        // The flag is set while the activity is stopped, so the debuggability read on the
        // following start sees it.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        UnityHost.controller.start();
        PuzzleRetreatAndroidActivity.InitFlurryKey("2");
        assertEquals(Arrays.asList("session started with key YOUR_DEBUG_FLURRY_API_KEY"), logs("Flurry"));
    }
    
    @Test
    public void activityIndicatorShowsOnceAtYAndGoes() throws Exception
    {
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(120);
        // A second show while one is visible is ignored, so the first height of 120 stays and only
        // one dialog is ever shown.
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(40);
        settle();
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof MinimalProgressDialog && indicator.isShowing());
        assertEquals(120, indicator.getWindow().getAttributes().y);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        
        PuzzleRetreatAndroidActivity.HideActivityIndicator();
        settle();
        assertFalse(indicator.isShowing());
        
        PuzzleRetreatAndroidActivity.ShowActivityIndicator(120);
        settle();
        // Pausing must dismiss the indicator and clear the static reference.
        UnityHost.controller.pause();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(PuzzleRetreatAndroidActivity.progressDialog);
    }
    
    /**
     * Shows the three-button dialog and returns it once the posted work has run.
     */
    static AlertDialog showComplex() throws Exception
    {
        PuzzleRetreatAndroidActivity.ShowDialogComplex("Title", "Text", "OK", "Cancel", "More", "Game", "OnOk", "OnCancel", "OnMore");
        settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
    
    /**
     * Returns the last "Unity" line, or null when nothing has been sent at all.
     */
    static String pressAndHear(AlertDialog dialog, int which) throws Exception
    {
        dialog.getButton(which).performClick();
        settle();
        List<String> heard = logs("Unity");
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }
    
    @Test
    public void dialogButtonsSendTheirOwnCallbacks() throws Exception
    {
        AlertDialog dialog = showComplex();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Text", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("More", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        // Each button must send only its own callback on the given object.
        assertEquals("Game.OnOk()", pressAndHear(dialog, AlertDialog.BUTTON_POSITIVE));
        assertEquals("Game.OnMore()", pressAndHear(showComplex(), AlertDialog.BUTTON_NEUTRAL));
        assertEquals("Game.OnCancel()", pressAndHear(showComplex(), AlertDialog.BUTTON_NEGATIVE));
        
        dialog = showComplex();
        // Simulates a back press, which must close the dialog and add one more message, for four
        // in all.
        UnityHost.run("back", null);
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(4, logs("Unity").size());
    }
    
    @Test
    public void okDialogsSendOnlyTheirOkCallback() throws Exception
    {
        PuzzleRetreatAndroidActivity.ShowDialogOK("Title", "Text", "OK");
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An OK-only dialog must hide its other two buttons, and its OK button sends nothing.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertNull(pressAndHear(dialog, AlertDialog.BUTTON_POSITIVE));
        
        PuzzleRetreatAndroidActivity.ShowDialogOKCancel("Title", "Text", "OK", "Cancel", "Game", "OnOk");
        settle();
        assertEquals("Game.OnOk()", pressAndHear((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE));
        PuzzleRetreatAndroidActivity.ShowDialogOKCancel("Title", "Text", "OK", "Cancel", "Game", "OnOk");
        settle();
        // The Cancel button of an OK/Cancel dialog sends nothing, so only the earlier OnOk is
        // logged.
        pressAndHear((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, logs("Unity").size());
    }
    
    @Test
    public void shareListIsATitledChooserAroundPlainText()
    {
        PuzzleRetreatAndroidActivity.ShowShareList("Share with", "Subject", "Body");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The title travels on the chooser, while the subject and body travel on the wrapped
        // plain-text ACTION_SEND intent.
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
    }
    
    @Test
    public void setDebugLogsLaterLinesUnderTheTag() throws Exception
    {
        // Sent before SetDebug, so it must not be logged under the new tag.
        activity.QuickSendMessage("Game", "Quiet", "");
        PuzzleRetreatAndroidActivity.SetDebug(true, "Tagged");
        activity.QuickSendMessage("Game", "Loud", "x");
        // SetDebug must also reach the billing helper, so its setup line appears under the same
        // tag and nothing appears under "Billing".
        PuzzleRetreatAndroidActivity.InitInAppPurchases(new String[] {"a"}, "key", "Store", "OnProducts", "OnFailed");
        settle();
        assertEquals("Calling SendMessage:(Game,Loud,x)", logs("Tagged").get(0));
        assertTrue(logs("Tagged").contains("Starting in-app billing setup."));
        assertTrue(logs("Billing").isEmpty());
    }
    
    @Test
    public void messagesReachUnityNowOrOnTheMainLooper() throws Exception
    {
        // QuickSendMessage delivers at once; QueueSendMessage delivers only after the main looper
        // runs.
        activity.QuickSendMessage("Game", "Now", "1");
        activity.QueueSendMessage("Game", "Later", "2");
        assertEquals(Arrays.asList("Game.Now(1)"), logs("Unity"));
        settle();
        assertEquals(Arrays.asList("Game.Now(1)", "Game.Later(2)"), logs("Unity"));
    }
}
