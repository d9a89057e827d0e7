// Stand-in for the Google Play Store app's in-app billing service (the service that answers the
// "com.android.vending.billing.InAppBillingService.BIND" intent). It answers unpaid: billing is
// supported, nothing is owned, every SKU asked for has details with a price, and the buy intent
// opens a purchase screen that can only be cancelled. Only a test's own call to setPurchased may
// make a SKU owned; the purchase it makes is signed with the key the test hands in.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    /** The price every SKU is offered at. */
    static final String PRICE = "$4.99";

    /** SKU → {item type, purchase data, signature} of the SKUs a test has marked owned. */
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    /** For tests only: marks the SKU owned, as a purchase of the given type signed with the key. */
    public static synchronized void setPurchased(String itemType, String sku, PrivateKey signingKey)
            throws GeneralSecurityException, JSONException {
        // Only productId, purchaseToken and purchaseTime are set here, unlike the Play Store,
        // whose purchase data also carries orderId, packageName and purchaseState.
        String data = new JSONObject().put("productId", sku).put("purchaseToken", "token." + sku)
                .put("purchaseTime", System.currentTimeMillis()).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        owned.put(sku, new String[]{itemType, data, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)});
    }

    /** For tests only: forgets every purchase. */
    public static synchronized void clearPurchases() {
        owned.clear();
    }

    /** What the purchase screen of a buy intent returns, with RESULT_CANCELED: the user cancelled. */
    public static Intent purchaseScreenResult() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return (apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type))) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    try {
                        details.add(new JSONObject().put("productId", sku).put("type", type).put("price", PRICE)
                                .put("title", sku).put("description", sku).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 0);
                reply.putStringArrayList("DETAILS_LIST", details);
                return reply;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                        .setPackage("com.android.vending").putExtra("sku", sku).putExtra("type", type);
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 0);
                reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0,
                        purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
                return reply;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
                        if (purchase.getValue()[0].equals(type)) {
                            skus.add(purchase.getKey());
                            data.add(purchase.getValue()[1]);
                            signatures.add(purchase.getValue()[2]);
                        }
                    }
                }
                // Every owned purchase comes in this one reply with no continuation token, unlike
                // the Play Store, which may split purchases over several replies.
                Bundle reply = new Bundle();
                reply.putInt("RESPONSE_CODE", 0);
                reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return reply;
            }
        };
    }
}
