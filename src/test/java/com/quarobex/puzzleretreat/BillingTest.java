/*
 * Runs the billing bridge of PuzzleRetreatAndroidActivity under Robolectric against UnityHost's
 * store. Signed purchase data is built with a locally generated RSA pair, and the tests check the
 * message each call leaves under the "Unity" log tag. Setup must run through init() before
 * purchases; the purchase tests then feed results back through onActivityResult.
 */
package com.quarobex.puzzleretreat;

import static com.quarobex.puzzleretreat.UnityHost.logs;
import static com.quarobex.puzzleretreat.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    static final String[] SKUS = {"hint", "levels", "forged"};
    /**
     * Generated once and kept in a static field, so every test in the run signs with the pair
     * whose public key init() passes in.
     */
    static KeyPair keys;
    PuzzleRetreatAndroidActivity activity;
    
    @Before
    public void launch() throws Exception
    {
        // Only the first test to run generates the pair; later tests reuse it.
        if (keys == null)
        {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = UnityHost.launch();
    }
    
    /**
     * Uses SHA1withRSA like IabHelper.verifyPurchase, and standard Base64, which Android's
     * Base64.DEFAULT decoding accepts.
     */
    static String sign(String data) throws Exception
    {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.getEncoder().encodeToString(signature.sign());
    }
    
    /**
     * Builds the JSON text that is signed and sent. The signature covers these exact characters,
     * so the same call must produce both.
     */
    static String purchase(String sku, int state)
    {
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + "}";
    }
    
    static String lastHeard()
    {
        // Fails with an index error if nothing has been logged yet.
        List<String> heard = logs("Unity");
        return heard.get(heard.size() - 1);
    }
    
    static void init() throws Exception
    {
        // getEncoded on an RSA public key gives the X.509 form that IabHelper decodes with
        // X509EncodedKeySpec.
        PuzzleRetreatAndroidActivity.InitInAppPurchases(SKUS, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), "Store", "OnProducts", "OnFailed");
        settle();
    }
    
    @Test
    public void inventoryListsDetailsAndVerifiedPurchases() throws Exception
    {
        UnityHost.store.addOwnedPurchase(purchase("hint", 0), sign(purchase("hint", 0)));
        UnityHost.store.addOwnedPurchase(purchase("levels", 1), sign(purchase("levels", 1)));
        // Signed over the "hint" payload, so verification fails and "forged" must not appear among
        // the purchases.
        UnityHost.store.addOwnedPurchase(purchase("forged", 0), sign(purchase("hint", 0)));
        init();
        
        String heard = lastHeard();
        assertTrue(heard, heard.startsWith("Store.OnProducts("));
        JSONObject inventory = new JSONObject(heard.substring("Store.OnProducts(".length(), heard.length() - 1));
        // Details are expected for all three SKUs, in the order of SKUS, while the purchases are
        // split by state: 0 under purchased and 1 under cancelled.
        assertEquals(3, inventory.getJSONArray("skuDetails").length());
        assertEquals("forged", inventory.getJSONArray("skuDetails").getJSONObject(2).getString("productId"));
        assertEquals("[\"hint\"]", inventory.getJSONArray("purchased").toString());
        assertEquals("[\"levels\"]", inventory.getJSONArray("cancelled").toString());
    }
    
    @Test
    public void noStoreFailsSetupAndPurchases() throws Exception
    {
        // Makes bindService return false, so startSetup reports code 3 at once.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        init();
        assertEquals("Store.OnFailed(3)", lastHeard());
        
        // With setup failed, a purchase is expected to fail with no arguments.
        PuzzleRetreatAndroidActivity.MakePurchase("hint", "OnBought", "OnBuyFailed");
        assertEquals("Store.OnBuyFailed()", lastHeard());
    }
    
    @Test
    public void productListIsRedownloadedOnlyAfterInit() throws Exception
    {
        // Called before init, this must send nothing.
        PuzzleRetreatAndroidActivity.RedownloadProductList(SKUS, true);
        settle();
        assertTrue(logs("Unity").isEmpty());
        
        init();
        // A plain Thread has no Looper, so this checks that a redownload can be started from a
        // thread other than the main one.
        Thread unityThread = new Thread(new Runnable()
        {
            public void run()
            {
                PuzzleRetreatAndroidActivity.RedownloadProductList(SKUS, true);
            }
        });
        unityThread.start();
        unityThread.join();
        settle();
        assertEquals(2, logs("Unity").size());
        // The redownload must add exactly one message, identical to the one from init.
        assertEquals(logs("Unity").get(0), lastHeard());
    }
    
    @Test
    public void unpaidPurchaseFailsWithTheStoreCode() throws Exception
    {
        init();
        PuzzleRetreatAndroidActivity.MakePurchase("hint", "OnBought", "OnBuyFailed");
        // The store's refusal code is expected to pass through unchanged, together with the SKU.
        assertEquals("Store.OnBuyFailed({\"responseCode\":1,\"productId\":\"hint\"})", lastHeard());
    }
    
    void startBuy()
    {
        UnityHost.store.letBuyThrough(PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
        PuzzleRetreatAndroidActivity.MakePurchase("hint", "OnBought", "OnBuyFailed");
    }
    
    static Intent result(String purchaseData, String signature)
    {
        // Builds a result Intent carrying the extras that handleActivityResult reads.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
    }
    
    @Test
    public void paidPurchaseNeedsAValidSignature() throws Exception
    {
        init();
        startBuy();
        // Request code 0 must match the one the activity uses for purchases, or
        // handleActivityResult ignores the result.
        activity.onActivityResult(0, Activity.RESULT_OK, result(purchase("hint", 0), sign(purchase("hint", 0))));
        assertEquals("Store.OnBought(" + purchase("hint", 0) + ")", lastHeard());
        
        startBuy();
        // The signature is over the "levels" payload while the data says "hint", so -1003,
        // IABHELPER_VERIFICATION_FAILED, is expected.
        activity.onActivityResult(0, Activity.RESULT_OK, result(purchase("hint", 0), sign(purchase("levels", 0))));
        assertEquals("Store.OnBuyFailed({\"responseCode\":-1003,\"productId\":\"hint\"})", lastHeard());
    }
    
    @Test
    public void destroyUnbindsTheStoreAndDropsLaterResults() throws Exception
    {
        init();
        startBuy();
        UnityHost.controller.pause().stop().destroy();
        // Destroying the activity is expected to unbind exactly one billing connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        
        activity.onActivityResult(0, Activity.RESULT_OK, result(purchase("hint", 0), sign(purchase("hint", 0))));
        // Only init's message may remain; a result that arrives after destroy must not reach
        // Unity.
        assertEquals(1, logs("Unity").size());
    }
}
