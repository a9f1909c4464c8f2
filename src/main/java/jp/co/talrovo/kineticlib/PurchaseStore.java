/*
 * Records and checks purchased items in app-private SharedPreferences, and connects
 * BillingClient's item queries and purchases to the StoreCallbacks interfaces. savePurchase and
 * isPurchased derive the same key and value hashes from keyPrefix, the item id and the device
 * hash, so a stored entry matches only on the same device with the same prefix. Every method reads
 * the static keyPrefix, so it has to be assigned before use.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.vaanigemalib.AppConfig;
import jp.co.talrovo.vaanigemalib.BillingClient;

// アイテム購入ストア連携クラス
//
public class PurchaseStore extends StoreCallbacks {
    //アイテム状態保存キー
    public static String keyPrefix;


    // 購入済みアイテム保存
    public void savePurchase(Activity activity, String itemId) {
        // If hashing throws NoSuchAlgorithmException, nothing is saved and no error is reported.
        try {
            String key = AppUtils.sha256Hex(keyPrefix+itemId+AppConfig.getDeviceHash(activity)+"apurichankeyKineticAnigema_Old_PurchaseItem");
            // The value differs from the key only by its suffix; isPurchased rebuilds both from
            // the same inputs, so any change here must be mirrored there.
            String value = AppUtils.sha256Hex(keyPrefix+itemId+AppConfig.getDeviceHash(activity)+"apurichankeyKineticAnigema_Old_PurchaseItem_True");
            SharedPreferences.Editor setting = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE).edit();
            setting.putString(key, value);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an isPurchased call right after sees the entry.
            setting.apply();
        } catch (NoSuchAlgorithmException e) {}
    }

    // 購入済みアイテム取得
    public void queryItem(final Activity activity, final String itemId, boolean sandboxEnabled, final PurchaseCheckCallback callback) {
        // Lists the items bought under keyPrefix and reports only whether itemId is among them.
        BillingClient.getPurchasedItems(activity, sandboxEnabled, keyPrefix, new BillingClient.ItemListCallback() {
            @Override
            public void onItemsLoaded(ArrayList<BillingClient.InAppItem> items) {
                boolean matched = false;
                for (BillingClient.InAppItem item : items) {
                    // Exact, case-sensitive match; an empty list reports false.
                    if (item.itemId.equals(itemId)) { matched = true; break; }
                }
                callback.onResult(matched);
            }
            // BillingClient's onFinished is passed on as a cancel.
            @Override
            public void onFinished() { callback.onCancel(); }
            @Override
            public void onError(int code, String message) { callback.onFailure(code, message); }
        });
    }

    // アイテム購入開始処理
    public void restorePurchase(Activity activity, String itemId, boolean sandboxEnabled, final PurchaseFlowCallback callback) {
        // Starts a purchase of itemId through BillingClient.purchaseItem with GameConfig.appName;
        // success is only forwarded and savePurchase is not called, so recording the item is left
        // to the caller.
        BillingClient.purchaseItem(activity, sandboxEnabled, GameConfig.appName, keyPrefix, itemId, new BillingClient.PurchaseCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onError(int code, String message) { callback.onFailure(code, message); }
            @Override
            public void onCancel() { callback.onCancel(); }
        });
    }


    // 購入済みアイテム存在確認
    public boolean isPurchased(Activity activity, String itemId) {
        try {
            String key = AppUtils.sha256Hex(keyPrefix+itemId+AppConfig.getDeviceHash(activity)+"apurichankeyKineticAnigema_Old_PurchaseItem");
            String value = AppUtils.sha256Hex(keyPrefix+itemId+AppConfig.getDeviceHash(activity)+"apurichankeyKineticAnigema_Old_PurchaseItem_True");
            SharedPreferences settings = activity.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            // The item counts as purchased only when the stored string equals the rebuilt value.
            return (settings.getString(key,"").equals(value));
        } catch (NoSuchAlgorithmException e) {}
        // Reached only when hashing fails.
        return false;
    }
}
