/*
 * Abstract holder of the two callback types PurchaseStore reports through: an ownership check and
 * a purchase flow.
 */
package jp.co.talrovo.kineticlib;

// アイテム購入ストア連携処理エンジン用コールバック定義クラス
//
public abstract class StoreCallbacks {
	//購入済みアイテム存在確認処理コールバック 
	public interface PurchaseCheckCallback {
		void onCancel();
		void onResult(boolean purchased);
		void onFailure(int code, String message);
	}
	//アイテム購入処理コールバック 
	public interface PurchaseFlowCallback {
		void onSuccess();
		void onCancel();
		void onFailure(int code, String message);
	}
}
