package com.quarobex.puzzleretreat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.android.vending.billing.StandInBillingService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays Unity's part under Robolectric. It registers the stand-in store with
 * bindService, launches the activity from the manifest, then runs the calls file named by
 * -Dcalls, a line each (see the README), and prints what each line did.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    /**
     * Order matters: report lists button labels in this order, and press tries each in turn.
     */
    static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
    static ActivityController<PuzzleRetreatAndroidActivity> controller;
    static StandInBillingService store;
    /**
     * Index into ShadowLog.getLogs() of the first entry not yet looked at; it only grows, so each
     * log line is printed at most once.
     */
    static int logsShown;
    /**
     * Last dialog description printed, so report prints a dialog line only when it differs.
     */
    static String dialogShown;
    
    /**
     * Registers a new stand-in store and launches the activity, with the class's statics as a new
     * process has them.
     */
    static PuzzleRetreatAndroidActivity launch()
    {
        PuzzleRetreatAndroidActivity.DEBUG = false;
        // Besides resetting the activity's static, this is the third tag report lets through.
        PuzzleRetreatAndroidActivity.TAG = "Billing";
        PuzzleRetreatAndroidActivity.flurryKeyToUse = "";
        PuzzleRetreatAndroidActivity.progressDialog = null;
        store = new StandInBillingService();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bindService with an intent equal to bind gets store as its binder, whose Stub
        // constructor attached it as a local interface.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Store"), store);
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(PuzzleRetreatAndroidActivity.class).setup();
        return controller.get();
    }
    
    /**
     * Lets the main looper and the billing threads finish.
     */
    static void settle() throws InterruptedException
    {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Idling the main looper can start IabHelper threads whose results post back to it, so
        // this repeats until the looper is idle after the threads were joined, up to 5 s each.
        do
        {
            main.idle();
            for (Thread t : Thread.getAllStackTraces().keySet())
            {
                if (t.getName().equals("IabHelper"))
                {
                    t.join(5000);
                }
            }
        }
        while (!main.isIdle());
    }
    
    /**
     * The messages logged under tag so far, oldest first.
     */
    static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            messages.add(item.msg);
        }
        return messages;
    }
    
    /**
     * Calls the activity's method of that name and number of arguments, as Unity's CallStatic
     * does; an instance method is called on the current activity.
     */
    static String call(String name, List<String> words) throws Exception
    {
        for (Method m : PuzzleRetreatAndroidActivity.class.getDeclaredMethods())
        {
            Class<?>[] types = m.getParameterTypes();
            // Only name and argument count are matched, so the first declared method fitting both
            // is used.
            if (m.getName().equals(name) && types.length == words.size())
            {
                Object[] args = new Object[types.length];
                for (int a = 0; a < args.length; ++a)
                {
                    String w = words.get(a);
                    // For example, "true" becomes a boolean, "3" an int and "a,b" the array
                    // {"a","b"} when the parameter has that type; any other type gets the word as
                    // is, and a null word stays null.
                    args[a] = w == null ? null : types[a] == boolean.class ? Boolean.parseBoolean(w) : types[a] == int.class ? Integer.parseInt(w) : types[a] == String[].class ? w.split(",") : w;
                }
                m.setAccessible(true);
                // A static method is invoked with no receiver; an instance method runs on
                // PuzzleRetreatAndroidActivity.instance.
                Object result = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : PuzzleRetreatAndroidActivity.instance, args);
                return m.getReturnType() == void.class ? "" : "  returned " + result;
            }
        }
        // The caller catches this and prints it as a failed line.
        throw new NoSuchMethodException(name + " with " + words.size() + " arguments");
    }
    
    /**
     * Does one host action or call of a calls file's line.
     */
    static void run(String name, List<String> words) throws Exception
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        switch (name)
        {
            case "press":
                for (int which : BUTTONS)
                {
                    // For example, "press OK" clicks each button on the latest dialog labelled
                    // exactly OK.
                    if (((AlertDialog) dialog).getButton(which).getText().toString().equals(words.get(0)))
                    {
                        ((AlertDialog) dialog).getButton(which).performClick();
                    }
                }
                break;
            case "back":
                // Down then up, as a real key press, since a dialog handles back on the key-up it
                // tracked from the key-down.
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "stop": controller.stop(); break;
            case "start": controller.start(); break;
            case "destroy": controller.destroy(); break;
            default:
                String result = call(name, words);
                if (!result.isEmpty())
                {
                    System.out.println(result);
                }
        }
    }
    
    /**
     * Prints the dialog now showing when it changed, the activities started and the new log lines.
     */
    static void report()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String showing = "none";
        if (dialog instanceof MinimalProgressDialog && dialog.isShowing())
        {
            showing = "busy indicator at y=" + dialog.getWindow().getAttributes().y;
        }
        else if (dialog instanceof AlertDialog && dialog.isShowing())
        {
            showing = "\"" + shadowOf((AlertDialog) dialog).getTitle() + "\" \"" + shadowOf((AlertDialog) dialog).getMessage() + "\" buttons:";
            for (int which : BUTTONS)
            {
                CharSequence label = ((AlertDialog) dialog).getButton(which).getText();
                // Unset buttons have empty labels and are left out.
                showing += label.length() == 0 ? "" : " [" + label + "]";
            }
        }
        if (!showing.equals(dialogShown))
        {
            System.out.println("  dialog: " + showing);
            dialogShown = showing;
        }
        
        Intent started;
        // Taking each started intent removes it, so each is printed once.
        while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null)
        {
            // For a wrapping intent, such as a chooser, the wrapped intent is shown too.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  started: " + started.toUri(0) + (inner == null ? "" : " around " + inner.toUri(0)));
        }
        
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); ++logsShown)
        {
            String tag = logs.get(logsShown).tag;
            if (tag.equals("Unity") || tag.equals("Flurry") || tag.equals(PuzzleRetreatAndroidActivity.TAG))
            {
                System.out.println("  log " + tag + ": " + logs.get(logsShown).msg);
            }
        }
    }
    
    @Test
    public void run() throws Exception
    {
        launch();
        // With no dialog up after launch, this stops report from printing "dialog: none".
        dialogShown = "none";
        settle();
        report();
        // A word is either quoted text, taken without its quotes, or a run of non-space
        // characters; for example, press "Not now" gives press and Not now.
        Pattern word = Pattern.compile("\"([^\"]*)\"|(\\S+)");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
        {
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            
            System.out.println("> " + line);
            List<String> words = new ArrayList<String>();
            Matcher m = word.matcher(line);
            while (m.find())
            {
                // A bare null becomes a null argument, while a quoted "null" stays the text null.
                words.add(m.group(1) != null ? m.group(1) : m.group(2).equals("null") ? null : m.group(2));
            }
            try
            {
                run(words.remove(0), words);
            }
            catch (Exception e)
            {
                // Reflection wraps what the method threw, so its cause is printed; the file then
                // goes on with the next line.
                System.out.println("  failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            // The line is settled and reported even when it failed.
            settle();
            report();
        }
    }
}
