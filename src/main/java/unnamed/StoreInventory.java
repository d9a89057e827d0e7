/*
 * Holds billing product details and purchases keyed by SKU, and offers lookups by SKU plus a list
 * of purchased SKUs filtered by item type. Adds keep the first entry: a second entry with the same
 * key is ignored, not replaced.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreInventory
{
    private Map<String,SkuDetails>  skuDetailsMap;
    private Map<String,Purchase>    purchaseMap;

    StoreInventory() {
        Logger.debug("constructing new WDTStoreInventory");
        skuDetailsMap = new HashMap<String,SkuDetails>();
        purchaseMap = new HashMap<String,Purchase>();
    }

    public SkuDetails getSkuDetails(String sku)
    {
        Logger.debug("getSkuDetails - " + sku + ", size: " + skuDetailsMap.size());
        return skuDetailsMap.get(sku);
    }

    public boolean hasPurchase(String sku)
    {
        return purchaseMap.containsKey(sku);
    }

    public boolean hasSkuDetails(String sku)
    {
        return skuDetailsMap.containsKey(sku);
    }

    /**
     * Returns SKUs rather than purchases; a type that no purchase has yields an empty list.
     */
    List<String> getPurchasesOfType(String itemType)
    {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchaseMap.values())
            if (p.getType().equals(itemType))
                result.add(p.getSku());
        return result;
    }

    List<Purchase> getAllPurchases()
    {
        // A new list, so callers can change it without touching the map.
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails skuDetails)
    {
        // Keyed by the product id parsed from the JSON, so details whose JSON failed to parse are
        // stored under null, and only the first such entry is kept.
        if (!hasSkuDetails(skuDetails.getProductId()))
        {
            Logger.debug("addSkuDetails - " + skuDetails.getProductId());
            skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
        }
    }

    void addPurchase(Purchase purchase)
    {
        if (!hasPurchase(purchase.getSku()))
        {
            Logger.debug("addPurchase - " + purchase.getSku());
            purchaseMap.put(purchase.getSku(), purchase);
        }
    }
}
