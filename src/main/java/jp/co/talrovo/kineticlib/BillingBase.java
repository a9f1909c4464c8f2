/*
 * Base billing client in which every method is an empty body or returns a fixed default, so a
 * concrete store client has to override them to do anything. Each request method takes one of the
 * four listener interfaces, which report the asynchronous outcome as success or result, cancel, or
 * an error message. Through this base class a caller sees no items, status 0 and no availability.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// In-App Billingクライアント：ベースクラス
//
public class BillingBase {
    // リクエスト処理コールバック
    // (Requestリスナーインターフェース)
    public interface CheckListener {
        void onCancel();
        void onResult(boolean checking);
        void onError(String onError);
    }
    // アイテム情報更新コールバック
    // (Productリスナーインターフェース)
    public interface ProductListener {
        void onSuccess();
        void onCancel();
        void onError(String message);
    }
    // アイテム決済コールバック
    // (Purchaseリスナーインターフェース)
    public interface PurchaseListener {
        void onSuccess();
        void onCancel();
        void onError(String message);
    }
    // アイテム復元コールバック
    // (Restoreリスナーインターフェース)
    public interface RestoreListener {
        void onSuccess();
        void onCancel();
        void onError(String message);
    }
    /**
     * Session token slot for subclasses; the base class itself neither reads nor writes it.
     */
    public String sessionToken = null;

    // コンストラクタ
    // オーバーライド必須：NO
    // コールバック使用：NO
    public BillingBase() {}

    // オブジェクト処理
    public void initialize(Context context, int billingType) {}
    /**
     * Hook for passing an activity result on to the client; here results are dropped unless a
     * subclass overrides it.
     */
    public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {}

    // サーバー接続処理
    // オーバーライド必須：OK
    // コールバック使用：YES
    public void requestCheck(Context context, String code, CheckListener checkListener) {}
    /**
     * Request methods never call their listener here, so a caller of the base class waits forever
     * for a result.
     */
    public void requestInfo(Context context, String code, ProductListener productListener) {}
    public void requestItems(Context context, String[] codes, PurchaseListener purchaseListener) {}
    public void startPurchase(Activity activity, String code, boolean debugMode, RestoreListener restoreListener) {}

    // データ管理
    // オーバーライド必須：OK
    // コールバック使用：NO
    public void reset() {}
    /**
     * Index getters take positions in a loaded item list and code getters take item codes; all
     * return null or 0 here.
     */
    public int getStatus() { return 0; }
    public String getDescription(String code) { return null; }
    public String getThumbnailUrl(int index) { return null; }
    public String getTitle(int index) { return null; }
    public String getReceipt(int index) { return null; }
    public String getPrice(int index) { return null; }
    public String getItemId(int index) { return null; }
    public String getItemName(String code) { return null; }
    public String getItemReceipt(String code) { return null; }

    // 利用可否判定
    // オーバーライド必須：NO
    // コールバック使用：NO
    public boolean isAvailable(Context context, String code) { return false; }
}
