/*
 * Parses a billing product's JSON into its id, type, price, title and description, and keeps the
 * raw JSON for toString.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails
{
    private String sku;
    private String json;
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    public SkuDetails(String sku, String json)
    {
        this.sku = sku;
        this.json = json;
        try
        {
            JSONObject jo = new JSONObject(this.json);
            // optString yields an empty string for a missing key, so fields are null only when the
            // JSON fails to parse.
            this.productId = jo.optString("productId");
            this.type = jo.optString("type");
            this.price = jo.optString("price");
            this.title = jo.optString("title");
            this.description = jo.optString("description");
            // Strips the app name in parentheses from the title: with app name "Foo", the title
            // "Pro (Foo)" becomes "Pro".
            this.title = title.replace(String.format(" (%s)", AppConfig.getInstance().getAppName()), "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getProductId() { return this.productId; }
    public String getPrice() { return this.price; }

    @Override
    public String toString()
    {
        return "SkuDetails:" + json;
    }
}
