/*
 * Wraps the store's in-app billing service for one app: startSetup binds the service and checks
 * version 3 support, and later calls need that check to have passed. queryInventoryAsync reads
 * owned purchases and, if asked, product details on a worker thread, then reports back on the
 * caller's thread. launchPurchaseFlow starts the store's buy screen, and handleActivityResult
 * finishes that flow with the activity's result. mPurchaseListener and mRequestCode link those two
 * calls. Each purchase payload is checked against the RSA public key before it becomes a Purchase;
 * payloads that fail the check are dropped or reported as failures.
 */
package com.quarobex.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API version 3): setup, inventory queries and the
 * purchase flow. Every purchase is checked against the app's Base64 RSA public key before it is
 * trusted.
 */
public class IabHelper
{
    // Response codes of the store
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Store code that is also reported when the billing service cannot be bound at all.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    
    // Response codes of this helper, for errors found on this side
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * These helper codes are negative and so differ from 0; IabResult treats only 0 as success, so
     * each of them reads as a failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    
    /**
     * Passed as the API version on every call to the service.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and Intent extra keys shared by the service replies and the purchase result.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }
    
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
    
    /**
     * Holds the application context, not the one passed in, so a long-lived binding does not keep
     * an Activity alive.
     */
    Context mContext;
    String mPublicKey;
    boolean mDebugLog = false;
    String mDebugTag = "IabHelper";
    /**
     * Set only when the service answers OK to isBillingSupported and cleared by dispose;
     * checkSetupDone reads it.
     */
    boolean mSetupDone = false;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    
    // The purchase flow under way, if any
    int mRequestCode;
    /**
     * Non-null only while a purchase is waiting for its activity result, so it also marks a flow
     * as under way.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    
    public IabHelper(Context ctx, String base64PublicKey)
    {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }
    
    public void enableDebugLogging(boolean enable, String tag)
    {
        mDebugLog = enable;
        mDebugTag = tag;
    }
    
    /**
     * Binds the billing service and checks that it supports in-app billing v3. The listener gets
     * the result once the service answers, or at once when it can't be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        // The connection is kept in a field so dispose can unbind it later.
        mServiceConn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // A lost connection clears the service, but mSetupDone stays as it was.
                mService = null;
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try
                {
                    // The answer decides mSetupDone; for example, 0 means setup succeeded and 3
                    // means billing is unavailable.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any non-zero answer, including IABHELPER_REMOTE_EXCEPTION, leaves the helper not
                // set up.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing v3 support answer: " + response);
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app billing v3 not supported."));
            }
        };
        
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, no connection callback ever comes, so the listener is called here,
        // at once, with code 3.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
        {
            // Cleared so dispose does not unbind a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }
    
    /**
     * Unbinds the billing service. The helper can't be used after this.
     */
    public void dispose()
    {
        logDebug("Disposing.");
        // Skipped when setup failed to bind, because that path cleared mServiceConn.
        if (mServiceConn != null)
        {
            mContext.unbindService(mServiceConn);
        }
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
        // Clearing the listener makes any later handleActivityResult return false.
        mPurchaseListener = null;
    }
    
    /**
     * Queries the owned purchases and, when asked, the details of moreSkus on a background
     * thread. The listener is called through a Handler made on the calling thread, which must
     * have a Looper.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        checkSetupDone("queryInventory");
        // Must be created here on the calling thread; new Handler() throws there if that thread
        // has no Looper.
        final Handler handler = new Handler();
        new Thread(new Runnable()
        {
            public void run()
            {
                final Inventory inv = new Inventory();
                int response;
                try
                {
                    // Product details are queried only when the owned-purchase query returned 0;
                    // otherwise the first failure code is reported.
                    response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(inv, moreSkus);
                    }
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                catch (JSONException | RuntimeException e)
                {
                    // Malformed JSON or any runtime error while reading the replies is reported as
                    // IABHELPER_BAD_RESPONSE.
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory query finished.");
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        // The listener gets the inventory only on success; on any failure it gets
                        // null, even if some entries were filled in.
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
                    }
                });
            }
        }, "IabHelper").start();
    }
    
    /**
     * Asks the store for a buy intent and starts it for result with requestCode; the result
     * comes back through handleActivityResult. A refused request reaches the listener at once.
     *
     * @throws IllegalStateException when setup has not succeeded
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
    {
        // Throws IllegalStateException before anything is sent when setup has not succeeded.
        checkSetupDone("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + sku);
        int response;
        try
        {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Both are stored before the intent is started, so handleActivityResult can match
                // the result to this flow.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        }
        catch (IntentSender.SendIntentException e)
        {
            // Clears the listener stored just before the failed send, so a stray result with the
            // same request code is ignored.
            mPurchaseListener = null;
            response = IABHELPER_SEND_INTENT_FAILED;
        }
        catch (RemoteException e)
        {
            response = IABHELPER_REMOTE_EXCEPTION;
        }
        
        logDebug("Purchase of " + sku + " refused: " + response);
        // Every failure path reaches the listener synchronously, with a null purchase.
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
    }
    
    /**
     * Ends the purchase flow started with requestCode. Returns false for a result that is not
     * this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result for a different request code, or one that arrives when no flow is waiting, is
        // left for the caller to handle.
        if (mPurchaseListener == null || requestCode != mRequestCode)
        {
            return false;
        }
        
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before the callback, so each flow ends once; a second result
        // returns false.
        mPurchaseListener = null;
        // A missing RESPONSE_CODE extra counts as 0; a null data Intent counts as a bad response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        Purchase purchase = null;
        // Cancelling wins over any code in the extras. For example, RESULT_CANCELED with code 0
        // still gives -1005.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            response = IABHELPER_USER_CANCELLED;
        }
        else if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK)
        {
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        }
        else if (response == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            try
            {
                // Both the payload and the signature must be present; the signature must verify
                // before the JSON is parsed.
                if (purchaseData == null || signature == null)
                {
                    response = IABHELPER_BAD_RESPONSE;
                }
                else if (!verifyPurchase(purchaseData, signature))
                {
                    response = IABHELPER_VERIFICATION_FAILED;
                }
                else
                {
                    purchase = new Purchase(purchaseData);
                }
            }
            catch (JSONException e)
            {
                response = IABHELPER_BAD_RESPONSE;
            }
        }
        
        logDebug("Purchase finished: " + response);
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase finished."), purchase);
        return true;
    }
    
    int queryPurchases(Inventory inv) throws RemoteException, JSONException
    {
        // Passes null as the continuation token, so only the page the service returns for that
        // call is read.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return response;
        }
        
        ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are read in parallel, with the same index in each.
        for (int a = 0; a < purchaseData.size(); ++a)
        {
            if (verifyPurchase(purchaseData.get(a), signatures.get(a)))
            {
                inv.addPurchase(new Purchase(purchaseData.get(a)));
            }
            else
            {
                // A purchase that fails verification is logged as a warning even with debug
                // logging off, and it is left out of the inventory.
                Log.w(mDebugTag, "Purchase signature verification failed: " + purchaseData.get(a));
            }
        }
        
        return BILLING_RESPONSE_RESULT_OK;
    }
    
    int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException
    {
        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes only that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        // On a non-zero code, no details are added and the code is returned as the result.
        if (response == BILLING_RESPONSE_RESULT_OK)
        {
            for (String json : details.getStringArrayList("DETAILS_LIST"))
            {
                inv.addSkuDetails(new SkuDetails(json));
            }
        }
        
        return response;
    }
    
    /**
     * True when signature is the SHA1withRSA signature of purchaseData under the public key.
     */
    boolean verifyPurchase(String purchaseData, String signature)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is decoded and parsed on every call. It must be Base64 of an X.509
            // SubjectPublicKeyInfo RSA key.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
            // The bytes checked are those of the payload string exactly as received, so any change
            // to the JSON breaks the signature.
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            // A bad key, a bad Base64 signature or a bad algorithm all count as not verified,
            // rather than being thrown.
            return false;
        }
    }
    
    void checkSetupDone(String operation)
    {
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }
    
    void logDebug(String msg)
    {
        // Debug lines appear only after enableDebugLogging(true, tag), and then under that tag.
        if (mDebugLog)
        {
            Log.d(mDebugTag, msg);
        }
    }
}
