package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON, kept unchanged, and the store's signature of it.
 */
public class Purchase
{
    String mSku;
    int mPurchaseState;
    String mOriginalJson;
    String mSignature;
    
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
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
