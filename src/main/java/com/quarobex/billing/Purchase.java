/*
 * Keeps the SKU and purchase state parsed from the store's purchase JSON.
 */
package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it; the JSON is kept unchanged.
 */
public class Purchase
{
    String mSku;
    int mPurchaseState;
    String mOriginalJson;
    
    public Purchase(String jsonPurchaseInfo) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Throws JSONException when productId is missing.
        mSku = o.getString("productId");
        // Defaults to 0 when purchaseState is absent.
        mPurchaseState = o.optInt("purchaseState");
        mOriginalJson = jsonPurchaseInfo;
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    public int getPurchaseState()
    {
        return mPurchaseState;
    }
    
    public String getOriginalJson()
    {
        return mOriginalJson;
    }
}
