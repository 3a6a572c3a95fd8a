package com.quarobex.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them; the JSON is kept unchanged.
 */
public class SkuDetails
{
    String mSku;
    String mJson;
    
    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
        mJson = jsonSkuDetails;
    }
    
    public String getSku()
    {
        return mSku;
    }
    
    public String getJson()
    {
        return mJson;
    }
}
