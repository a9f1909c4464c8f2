package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (API 3), a billing service that can't be had
 * here. It answers unpaid: nothing is offered or owned, so there are no item details, no buy intent
 * and no purchases, until a test's own call offers an item (offer) or records a purchase (own).
 */
public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private final Context context;
        private final Map<String, JSONObject> offered = new LinkedHashMap<String, JSONObject>();
        private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
        private final Map<String, String> signatures = new LinkedHashMap<String, String>();

        public Stub(Context context) {
            this.context = context;
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return (binder instanceof IInAppBillingService) ? (IInAppBillingService) binder : null;
        }

        /** A test's own call: the store offers this item. */
        public void offer(String sku, String title, String description, String price) throws JSONException {
            offered.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                    .put("title", title).put("description", description).put("price", price));
        }

        /** A test's own call: the user owns this item. */
        public void own(String sku, String purchaseToken, String signature) throws JSONException {
            owned.put(sku, new JSONObject().put("productId", sku).put("purchaseToken", purchaseToken));
            signatures.put(sku, signature);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (offered.containsKey(sku)) {
                    details.add(offered.get(sku).toString());
                }
            }
            Bundle result = response(0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (owned.containsKey(sku)) {
                return response(7);
            }
            if (!offered.containsKey(sku)) {
                return response(4);
            }
            Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", sku);
            Bundle result = response(0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>(owned.keySet());
            ArrayList<String> data = new ArrayList<String>();
            for (JSONObject purchase : owned.values()) {
                data.add(purchase.toString());
            }
            Bundle result = response(0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(signatures.values()));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
                if (purchase.getValue().optString("purchaseToken").equals(purchaseToken)) {
                    signatures.remove(purchase.getKey());
                    owned.remove(purchase.getKey());
                    return 0;
                }
            }
            return 8;
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }
    }
}
