package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service, in process: its catalogue holds only the
 * items its caller adds; it answers details for the requested items it holds and refuses every
 * purchase (billing unavailable, no buy intent), so nothing is ever paid or owned.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, String> mCatalogue = new LinkedHashMap<>();

    /** Puts an in-app item in the catalogue, as the developer's console would. */
    public synchronized void addItem(String sku, String title, String description, String price) {
        try {
            JSONObject item = new JSONObject();
            item.put("productId", sku);
            item.put("type", "inapp");
            item.put("price", price);
            item.put("title", title);
            item.put("description", description);
            mCatalogue.put(sku, item.toString());
        }
        catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        // apiVersion, packageName and type are ignored here, unlike the Play Store, which answers
        // only items of the asked type.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(sku)) {
                details.add(mCatalogue.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Every token answers ITEM_NOT_OWNED here; the Play Store consumes an owned purchase.
        return RESULT_ITEM_NOT_OWNED;
    }
}
