/*
 * Bridges a Unity game running in this activity to Android services: Google Play in-app billing
 * through IabHelper, Flurry analytics, native alert dialogs and a progress indicator, share and
 * app-link intents, and package or process lookups. Unity calls the static methods, which reach
 * the activity through the static instance set in onCreate, so none of them may run before it.
 * Billing runs InitInAppPurchases, then helper setup, then an inventory query whose listener
 * builds a JSON summary for the stored callback object and function. MakePurchase and
 * RedownloadProductList reuse that helper and callback object. Results return to Unity as
 * UnitySendMessage calls with string parameters, sent at once or queued to a handler.
 */
package com.quarobex.puzzleretreat;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.quarobex.billing.IabHelper;
import com.quarobex.billing.IabResult;
import com.quarobex.billing.Inventory;
import com.quarobex.billing.Purchase;
import com.quarobex.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity Unity runs in; each onCreate overwrites the static instance, so the most recently
 * created activity receives every static call, and its fields carry state shared by the static
 * entry points, the billing listeners and the lifecycle callbacks.
 */
public class PuzzleRetreatAndroidActivity extends UnityPlayerActivity 
{
    // Instance of this class
    static PuzzleRetreatAndroidActivity instance = null;
    
    // Whether we are in debug mode
    static boolean DEBUG = false;
    
    // Tag when used for debugging
    static String TAG = "Billing";
    
    // Keys for Flurry tracker
    static String DEBUG_FLURRY_API_KEY       = "YOUR_DEBUG_FLURRY_API_KEY";
    static String RELEASE_FLURRY_API_KEY     = "YOUR_RELEASE_FLURRY_API_KEY";
    static String RELEASE_FLURRY_API_V2_KEY  = "YOUR_RELEASE_FLURRY_API_V2_KEY";
    static String FACEBOOK_API_KEY = "YOUR_FACEBOOK_APP_ID";
    
    // Progress Dialog
    static MinimalProgressDialog progressDialog = null;
    
    // Helper class for interfacing with GooglePlay
    IabHelper mHelper;
    
    // Handler for sending messages on main thread
    Handler sendMessageHandler = new Handler(new Handler.Callback()
    {
        // Runs on the looper of the thread that constructed the activity, so messages queued by
        // QueueSendMessage reach Unity on that thread rather than on the caller's.
        @Override
        public boolean handleMessage(android.os.Message msg)
        {
            // These keys must match the ones QueueSendMessage writes into the Bundle; a missing
            // key reads back as null.
            String obj = msg.getData().getString("obj");
            String func = msg.getData().getString("func");
            String param = msg.getData().getString("param");
            if (DEBUG)
            {
                Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", obj, func, param));
            }
            UnityPlayer.UnitySendMessage(obj, func, param);
            // Returning true tells the Handler the message was consumed, so its own handleMessage
            // is not called.
            return true;
        }
    });
    
    // Listener that's called when we finish querying the items and subscriptions we own
    QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener();
    
    // Object to send our callback when we don't fail setup
    public String objName;
    
    // Function to send our callback when we don't fail setup
    public String callbackFunctionName;
    
    // Function to send when our setup fails
    public String setupFailCallbackFunctionName;
    
    // Flag if we are running in Debug - selects the debug Flurry key instead of the release one
    static boolean isDebuggable = false;
    
    // Flurry key currently used
    static String flurryKeyToUse = "";
    
    /**
     * Reports whether a package is installed by asking PackageManager for its info: an unknown
     * name throws NameNotFoundException, which leaves exists false, while any successful lookup
     * sets it true.
     */
    public static boolean DoesAppPackageNameExist(String packageName)
    {
        PackageManager pm = instance.getPackageManager();
        boolean exists = false;
        try
        {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            exists = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            
        }
        
        return exists;
    }
    
    /**
     * Logs a Flurry event with parameters paired by index, and nothing at all before InitFlurryKey
     * has picked a key. Pairing stops at the shorter array, so three keys and two values give two
     * entries, and a repeated key keeps only its last value because HashMap.put overwrites.
     */
    static void FlurryLogEventWithDictionary(String evtName, String[] dictKeys, String[] dictObjects)
    {
        if (HasFlurryKeyBeenInitialised())
        {
            int numElements = Math.min(dictKeys.length, dictObjects.length);
            Map<String, String> valueDict = new HashMap<String, String>();
            for (int a = 0; a < numElements; ++a)
            {
                valueDict.put(dictKeys[a], dictObjects[a]);
            }
            
            FlurryAgent.logEvent(evtName, valueDict);
        }
    }
    
    /**
     * Returns the default Locale's toString, language and optional country joined by an underscore
     * such as "en_US" or just "fr", not only a two-letter language code.
     */
    public static String GetCurrentLanguageCode()
    {
        return Locale.getDefault().toString();
    }
    
    /**
     * flurryKeyToUse starts empty and only InitFlurryKey assigns it, so a non-empty value means a
     * session key was chosen; event logging, onStart and onStop all check this.
     */
    static boolean HasFlurryKeyBeenInitialised()
    {
        return !flurryKeyToUse.isEmpty();
    }
    
    /**
     * Dialog work is posted to the UI thread; clearing the field after dismissing lets the next
     * ShowActivityIndicator build a fresh indicator.
     */
    public static void HideActivityIndicator()
    {
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        });
    }
    
    /**
     * Chooses and starts the Flurry session key once; later calls return without effect, even with
     * another version. A version of "2" selects the v2 release key, any other value including ""
     * selects the first release key, and a debuggable build uses the debug key either way.
     * isDebuggable is set in onStart, so a call before the first onStart sees false.
     */
    static void InitFlurryKey(String version)
    {   
        if (!HasFlurryKeyBeenInitialised())
        {
            if (!version.isEmpty() && version.equalsIgnoreCase("2"))
            {
                flurryKeyToUse = isDebuggable ? DEBUG_FLURRY_API_KEY : RELEASE_FLURRY_API_V2_KEY;
            }
            else
            {
                flurryKeyToUse = isDebuggable ? DEBUG_FLURRY_API_KEY : RELEASE_FLURRY_API_KEY;
            }
            
            // Starts the first session here; afterwards onStart starts sessions again on each
            // return and onStop ends them.
            FlurryAgent.onStartSession(instance, flurryKeyToUse);
        }
    }
    
    /// Initialise our class with the In App Purchases we would like to register
    private void InitInAppBilling(String[] skuList, String publicKey, String callbackObject, String trueCallbackFunctionName, String falseCallbackFunctionName)
    {
        // Create the helper, passing it our context and the public key to verify signatures with
        if (DEBUG) Log.d(TAG, "Creating IAB helper.");
        // A new helper replaces whatever mHelper held; the public key is handed to IabHelper
        // together with the activity as context.
        mHelper = new IabHelper(instance, publicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        if (DEBUG)
        {
            mHelper.enableDebugLogging(true, TAG);
        }
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (DEBUG) Log.d(TAG, "Starting setup.");
        
        // Store our callback variables
        objName = callbackObject;
        // The callback names are stored before setup begins because the asynchronous setup and
        // inventory listeners read these fields when they fire.
        callbackFunctionName = trueCallbackFunctionName;
        setupFailCallbackFunctionName = falseCallbackFunctionName;
        
        // Starts helper setup; success chains into the first inventory query, failure reports to
        // setupFailCallbackFunctionName.
        DownloadProductList(skuList);
    }
    
    /**
     * Static entry point for Unity; it needs the activity from onCreate because the helper is
     * built on it.
     */
    static void InitInAppPurchases(String[] skuList, String publicKey, String callbackObject, String trueCallbackFunctionName, String falseCallbackFunctionName)
    {
        instance.InitInAppBilling(skuList, publicKey, callbackObject, trueCallbackFunctionName, falseCallbackFunctionName);
    }
    
    /**
     * Scans running app processes for the first whose process name equals the given name. Lower
     * importance numbers mean more important, so a match counts as running at background level or
     * above: a foreground process (100) passes against IMPORTANCE_BACKGROUND (400), a less
     * important value fails.
     */
    public static boolean IsActivityRunning(String packageName)
    {
        ActivityManager manager = (ActivityManager)instance.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = manager.getRunningAppProcesses();
        
        boolean found = false;
        for (int a = 0; a < procInfos.size(); ++a)
        {
            if (procInfos.get(a).processName.equals(packageName))
            {
                if (procInfos.get(a).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
                {
                    found = true;
                }
                
                // The loop stops at the first name match even when its importance fails the check,
                // so later processes with the same name are never looked at.
                break;
            }
        }
        
        return found;
    }
    
    static boolean IsBillingAvailable()
    {
        return false;
    }
    
    /// Make a purchase
    static void MakePurchase(final String productId, final String successfulCallback, final String errorCallback)
    {
        // Starts the Play purchase UI with request code 0; the outcome arrives later through
        // onActivityResult, which must pass it to mHelper.handleActivityResult for this listener
        // to run. InitInAppPurchases must already have created mHelper.
        try
        {
            instance.mHelper.launchPurchaseFlow(instance, productId, 0, new IabHelper.OnIabPurchaseFinishedListener()
            {
                public void onIabPurchaseFinished(IabResult result, Purchase info)
                {
                    // A failed purchase sends a small JSON object to errorCallback, for example
                    // {"responseCode":1,"productId":"coins_100"} for product "coins_100" and
                    // response 1.
                    if (result == null || !result.isSuccess())
                    {
                        JSONObject errorOutput = new JSONObject();
                        try 
                        {
                            errorOutput.put("responseCode", result.getResponse());
                            errorOutput.put("productId", productId);
                            if (DEBUG) Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, errorCallback, errorOutput.toString()));
                            UnityPlayer.UnitySendMessage(instance.objName, errorCallback, errorOutput.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            // Falls back to an empty string so Unity still gets an error callback
                            // when the JSON cannot be built.
                            UnityPlayer.UnitySendMessage(instance.objName, errorCallback, "");
                        }
                    }
                    else
                    {
                        if (DEBUG) Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, successfulCallback, info.getOriginalJson()));
                        // Success forwards the purchase's original JSON string unparsed, so Unity
                        // has to parse it itself.
                        UnityPlayer.UnitySendMessage(instance.objName, successfulCallback, info.getOriginalJson());
                    }
                }
            });
            
        }
        catch (IllegalStateException iseException)
        {
            if (DEBUG) Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, errorCallback, ""));
            // If launching throws IllegalStateException, the error callback gets an empty string,
            // the same as the JSON fallback, so Unity must accept both an object and "".
            UnityPlayer.UnitySendMessage(instance.objName, errorCallback, "");
        }
    }
    
    /// Open an App with a specific link
    public static void OpenAppLink(String appPackage, String newActionLink, String backupAction, boolean needsToBeRunning)
    {
        // Opens the app-specific link only if the package is installed, since getPackageInfo
        // throws otherwise, and, when needsToBeRunning is set, only if IsActivityRunning finds it.
        // Any failure, including no activity handling the link, opens the backup URI instead; an
        // uninstalled app therefore goes straight to backupAction.
        try
        {
            instance.getPackageManager().getPackageInfo(appPackage, 0);
            if (needsToBeRunning && !IsActivityRunning(appPackage))
            {
                // Throwing here only redirects control into the backup branch below.
                throw new Exception("Process " + appPackage + " needs to be running for intent " + newActionLink);
            }
            
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(newActionLink));
            instance.startActivity(intent);   
        }
        catch (Exception e)
        {
            try
            {   
                Intent backupIntent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(backupAction));
                instance.startActivity(backupIntent);
            }
            catch (ActivityNotFoundException anfe)
            {
                // When the backup has no handler either, the failure is only logged and nothing is
                // sent to Unity.
                Log.e(TAG, "Unable to open app link!");
            }
        }
    }
    
    /// Redownload the inventory and check if all the items still have the correct receipts
    public static void RedownloadProductList(final String[] skuList, final boolean requestDetails)
    {
        // Does nothing if billing was never initialised or onDestroy has already released the
        // helper.
        if (instance.mHelper != null)
        {
            // A thread without a Looper has the query posted to the UI thread, one with a Looper
            // calls directly. Results reach the same listener as the first query, so Unity
            // receives the same JSON shape on callbackFunctionName.
            if (Looper.myLooper() == null)
            {
                instance.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        instance.mHelper.queryInventoryAsync(requestDetails, Arrays.asList(skuList), instance.mGotInventoryListener);
                    }
                });
            }
            else
            {
                instance.mHelper.queryInventoryAsync(requestDetails, Arrays.asList(skuList), instance.mGotInventoryListener);
            }
        }
    }
    
    /// Enable or disable debug mode
    static void SetDebug(boolean enable, String tag)
    {
        // Both fields are static and read at each log call, so the change applies to every later
        // log line; helper debug logging is only switched on when DEBUG is already true as
        // InitInAppBilling creates it.
        DEBUG = enable;
        TAG = tag;
    }
    
    /**
     * Keeps at most one indicator: a call while one is shown does nothing, even with a different
     * yPosPx, which is passed in pixels to MinimalProgressDialog.showAtY.
     */
    public static void ShowActivityIndicator(final int yPosPx)
    {
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (progressDialog == null)
                {
                    progressDialog = MinimalProgressDialog.showAtY(instance, yPosPx);
                }
            }
        });
    }
    
    /**
     * Builds a native alert on the UI thread. The OK button is always added, Cancel only when
     * cancelText is non-null and the alternative button only when altText is non-null. A button
     * reports to Unity only when callbackObject and its own function name are both non-null.
     */
    public static void ShowDialog(final String title, final String text, final String okText, final String cancelText, final String altText, final String callbackObject, final String okFunctionName, final String cancelFunctionName, final String altFunctionName)
    {
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle(title);
                builder.setMessage(text);
                builder.setCancelable(true);
                
                if (cancelText != null)
                {
                    builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // The Cancel button cancels rather than dismisses so the
                            // OnCancelListener set below fires and reports cancelFunctionName.
                            dialog.cancel();
                        }
                    });
                }
                
                if (altText != null)
                {
                    // Both branches add the same OK button; this one also adds the neutral
                    // alternative button.
                    builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (callbackObject != null && okFunctionName != null)
                            {
                                instance.QuickSendMessage(callbackObject, okFunctionName, "");
                            }
                            
                            dialog.dismiss();
                        }
                    });
                    
                    builder.setNeutralButton(altText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (callbackObject != null && altFunctionName != null)
                            {
                                instance.QuickSendMessage(callbackObject, altFunctionName, "");
                            }
                            
                            dialog.dismiss();
                        }
                    });   
                }
                else
                {
                    builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            if (callbackObject != null && okFunctionName != null)
                            {
                                instance.QuickSendMessage(callbackObject, okFunctionName, "");
                            }
                            
                            dialog.dismiss();
                        }
                    });
                }
                
                // The listener runs for every cancel, whether from the Cancel button, the back key
                // or cancelable handling, but only exists when a cancel function was named.
                if (callbackObject != null && cancelFunctionName != null)
                {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            instance.QuickSendMessage(callbackObject, cancelFunctionName, "");
                        }
                    });
                }
                
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
                    {
                        // With a Cancel button, back cancels explicitly; without one, the key is
                        // left to the dialog's default handling, which still cancels because the
                        // dialog is cancelable.
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            if (cancelText != null)
                            {
                                dialog.cancel();
                            }
                        }
                        // return false so that other events not affected
                        return false;
                    }
                });
                
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }
    
    public static void ShowDialogComplex(final String title, final String text, final String okText, final String cancelText, final String altText, final String callbackObject, final String okFunctionName, final String cancelFunctionName, final String altFunctionName)
    {
        // Forwards every argument unchanged to ShowDialog.
        ShowDialog(title, text, okText, cancelText, altText, callbackObject, okFunctionName, cancelFunctionName, altFunctionName);   
    }
    
    public static void ShowDialogOK(final String title, final String text, final String okText)
    {
        // OK-only dialog with no callbacks, so tapping OK or pressing back just closes it.
        ShowDialogOK(title, text, okText, null, null);
    }
    
    public static void ShowDialogOK(final String title, final String text, final String okText, final String callbackObject, final String okFunctionName)
    {
        // Null cancel and alternative texts leave only the OK button; no cancel function is given,
        // so backing out reports nothing.
        ShowDialog(title, text, okText, null, null, callbackObject, okFunctionName, null, null);
    }
    
    public static void ShowDialogOKCancel(final String title, final String text, final String okText, final String cancelText, final String callbackObject, final String okFunctionName)
    {
        // Shows OK and Cancel, but cancelFunctionName is null, so only OK reports to Unity.
        ShowDialog(title, text, okText, cancelText, null, callbackObject, okFunctionName, null, null);
    }
    
    /**
     * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks the target app
     * each time, with title as the chooser heading; it runs on the calling thread.
     */
    static void ShowShareList(String title, String subject, String body)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT,  subject);
        share.putExtra(android.content.Intent.EXTRA_TEXT, body);
        instance.startActivity(Intent.createChooser(share, title));
    }
    
    /// Download the complete list of items that can be purchased
    public void DownloadProductList(final String[] skuList)
    {
        // Setup is asynchronous and needs mHelper and the callback fields already set, as
        // InitInAppBilling does before calling.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
        {
            public void onIabSetupFinished(IabResult result) 
            {
                if (DEBUG) Log.d(TAG, "Setup finished.");
                
                if (!result.isSuccess()) 
                {
                    // Oh noes, there was a problem.
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    
                    // Tell our callback we have failed
                    QuickSendMessage(objName, setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
                    
                    return;
                }
                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                if (DEBUG) Log.d(TAG, "Setup successful. Querying inventory.");
                // Asks for product details as well as ownership, which the listener needs to build
                // the skuDetails array.
                mHelper.queryInventoryAsync(true, Arrays.asList(skuList), mGotInventoryListener);
            }
        });
    }
    
    /**
     * Builds the single message Unity receives, for example
     * {"skuDetails":[{...}],"purchased":["a"],"cancelled":[]}. Each detail string is parsed into
     * an object so Unity gets nested objects rather than escaped strings.
     */
    void InventoryComplete(List<String> skuDetailsListJson, List<String> purchasedSkuList, List<String> cancelledSkuList)
    {
        // Needs to be in a format that can be sent to unity
        JSONObject finalJsonObject = new JSONObject();
        
        try
        {
            JSONArray skuDetailJsonArray = new JSONArray();
            JSONArray purchasedIdArray = new JSONArray();
            JSONArray cancelledIdArray = new JSONArray();
            
            for (String skuDetailJson : skuDetailsListJson)
            {
                JSONObject skuDetailJsonObject = new JSONObject(skuDetailJson);
                skuDetailJsonArray.put(skuDetailJsonObject);
            }
            
            for (String sku : purchasedSkuList)
            {
                purchasedIdArray.put(sku);
            }
            
            for (String csku : cancelledSkuList)
            {
                cancelledIdArray.put(csku);
            }
            
            finalJsonObject.put("skuDetails", skuDetailJsonArray);
            finalJsonObject.put("purchased", purchasedIdArray);
            finalJsonObject.put("cancelled", cancelledIdArray);
        }
        catch (JSONException e)
        {
            // If any detail string fails to parse, none of the three puts has run, so Unity
            // receives "{}" on the success callback.
            Log.e(TAG, "JSONException processing SkuDetails:" + e.getMessage());
            e.printStackTrace();
        }
        
        // Send the callback
        QuickSendMessage(objName, callbackFunctionName, finalJsonObject.toString());
    }
    
    /**
     * Queues delivery on sendMessageHandler and returns before Unity sees the message;
     * Message.obtain takes a pooled Message.
     */
    void QueueSendMessage(String obj, String func, String param)
    {
        Bundle bndl = new Bundle();
        bndl.putString("obj", obj);
        bndl.putString("func", func);
        bndl.putString("param", param);
        
        android.os.Message msg = android.os.Message.obtain();
        msg.setData(bndl);
        sendMessageHandler.sendMessage(msg);
    }
    
    /**
     * Delivers at once on the calling thread, unlike QueueSendMessage.
     */
    void QuickSendMessage(String obj, String func, String param)
    {
        if (DEBUG)
        {
            Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", obj, func, param));
        }
        UnityPlayer.UnitySendMessage(obj, func, param);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Purchase results arrive here; the helper claims its own request first and any other
        // result goes to UnityPlayerActivity.
        if (DEBUG) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) 
        {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Set after super.onCreate; every static entry point depends on it.
        instance = this;
    }
    
    @Override
    public void onDestroy() 
    {
        if (DEBUG) Log.d(TAG, "Destroying helper.");
        if (mHelper != null) 
        {
            mHelper.dispose();
            // Clearing the field makes RedownloadProductList and onActivityResult skip the helper
            // after the activity is destroyed.
            mHelper = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onPause() 
    {
        // The indicator is dismissed on pause and its field cleared, so a later
        // ShowActivityIndicator builds a new one.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
        
        super.onPause();
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        ApplicationInfo info = getApplicationInfo();
        // Read on every start; flags with the FLAG_DEBUGGABLE bit set give true, otherwise the
        // masked value is 0 and gives false.
        isDebuggable = ( 0 != ( info.flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
        
        if (HasFlurryKeyBeenInitialised())
        {
            // Starts a new session only after InitFlurryKey has chosen a key; before that,
            // InitFlurryKey starts the first session itself.
            FlurryAgent.onStartSession(instance, flurryKeyToUse);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (HasFlurryKeyBeenInitialised())
        {
            // Ends the session begun in onStart or InitFlurryKey, with the same key check.
            FlurryAgent.onEndSession(instance);
        }
    }
    
    // Listener that's called when we finish querying the items and subscriptions we own
    class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener 
    {
        /**
         * Shared by setup and RedownloadProductList; it sorts SKUs into purchased and cancelled
         * lists and hands them with the details to InventoryComplete.
         */
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            if (DEBUG) Log.d(TAG, "Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) 
            {
                Log.w(TAG, "Failed to query inventory: " + result);
                // Query failures go to the same setup-fail callback as setup errors, with the
                // response code as a decimal string.
                QuickSendMessage(objName, setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
                return;
            }
            
            if (DEBUG) Log.d(TAG, "Query inventory was successful.");
            
            List<String> skuDetailsListJson = new ArrayList<String>();
            List<String> purchasedItems = new ArrayList<String>();
            List<String> cancelledItems = new ArrayList<String>();
            // Only SKUs with details are looked at, so an owned SKU without details appears in
            // neither list.
            for (SkuDetails skuDetail : inventory.getAllSkuDetails())
            {
                skuDetailsListJson.add(skuDetail.getJson());
                
                if (inventory.hasPurchase(skuDetail.getSku()))
                {
                    Purchase p = inventory.getPurchase(skuDetail.getSku());
                    // Purchase state 0 counts as purchased; any other state, logged as refunded or
                    // cancelled, lands in the cancelled list.
                    if (p.getPurchaseState() == 0)
                    {
                        purchasedItems.add(skuDetail.getSku());
                    }
                    else
                    {
                        if (DEBUG) Log.d(TAG, "Has Refunded Or Cancelled [" + skuDetail.getSku() + "]");
                        cancelledItems.add(skuDetail.getSku());
                    }
                }
            }
            
            // Send this back to our callback function
            InventoryComplete(skuDetailsListJson, purchasedItems, cancelledItems);
        }
    }
}
