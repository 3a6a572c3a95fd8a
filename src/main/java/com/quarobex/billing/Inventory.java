/*
 * Holds the results of one inventory query, keyed by SKU, in the order entries were added.
 */
package com.quarobex.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKU details and verified purchases that one inventory query found, by SKU.
 */
public class Inventory
{
    /**
     * LinkedHashMap keeps insertion order; adding a SKU that is already present replaces its value
     * but keeps its position.
     */
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
    
    public List<SkuDetails> getAllSkuDetails()
    {
        // Returns a copy, so changing the list does not touch the inventory.
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }
    
    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }
    
    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }
    
    void addSkuDetails(SkuDetails d)
    {
        mSkuMap.put(d.getSku(), d);
    }
    
    void addPurchase(Purchase p)
    {
        mPurchaseMap.put(p.getSku(), p);
    }
}
