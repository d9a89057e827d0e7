package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its item type and the SKU and token read from the
 * purchase data JSON. On bad JSON the SKU and token stay null.
 */
public final class Purchase
{
    private String itemType;
    private String sku;
    private String token;

    /**
     * The signature is taken but not kept.
     */
    public Purchase(String itemType, String json, String signature)
    {
        this.itemType = itemType;
        try
        {
            JSONObject jo = new JSONObject(json);
            // optString gives an empty string, not null, for a missing key. Null comes only from
            // JSON that can't be parsed.
            this.sku = jo.optString("productId");
            this.token = jo.optString("purchaseToken");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getType() { return this.itemType; }
    public String getSku() { return this.sku; }
    public String getToken() { return this.token; }
}
