// Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: in-app
// billing v3 is supported, each asked SKU gets details built from the SKU, nothing is owned and no
// buy intent is given (a user-cancelled answer). Only a test's own call adds an owned purchase or
// lets a buy through.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
    final ArrayList<String> mOwnedData = new ArrayList<String>();
    final ArrayList<String> mOwnedSignatures = new ArrayList<String>();
    PendingIntent mBuyIntent = null;

    public void addOwnedPurchase(String purchaseJson, String signature)
    {
        mOwnedData.add(purchaseJson);
        mOwnedSignatures.add(signature);
    }

    public void letBuyThrough(PendingIntent buyIntent)
    {
        mBuyIntent = buyIntent;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 ? 0 : 3;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + ",\"title\":" + JSONObject.quote(sku) + "}");
        }
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", mBuyIntent == null ? 1 : 0);
        response.putParcelable("BUY_INTENT", mBuyIntent);
        return response;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", mOwnedData);
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", mOwnedSignatures);
        return response;
    }
}
