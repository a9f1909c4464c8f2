/*
 * Connects the app to the Google Play in-app billing service and keeps purchase state for it.
 * initialize stores the context and starts a license check. Only when the check allows does the
 * callback bind the billing service, and every task reports a not-authenticated error until
 * onServiceConnected has set billingService. Product queries, purchases, restores and consumes
 * each run in an AsyncTask that uses that shared static service, fills the static products list or
 * purchases map, and reports through a callback from onPostExecute on the main thread. A purchase
 * finishes in two steps: PurchaseTask opens the buy screen, and the result comes back through
 * handleActivityResult. Owned items are also recorded in private preferences as pairs of derived
 * keys, which isPurchased compares.
 */
package jp.co.talrovo.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.vending.licensing.l;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.kineticlib.BillingBase;

//Google Play 支払い
public class GooglePlayBilling extends BillingBase
{
	// ライセンス確認に使う公開鍵
	private final String publicKey;

	/**
	 * Keeps the key only; nothing connects until initialize(Context, int) passes it to the static
	 * initialize.
	 */
	public GooglePlayBilling(String publicKey)
	{
		this.publicKey = publicKey;
	}

	/**
	 * billingType becomes the request code that handleActivityResult later matches against
	 * purchase results.
	 */
	@Override
	public void initialize(Context context, int billingType) { initialize(context, billingType, publicKey); }
	@Override
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent data) { handleActivityResult(context, requestCode, resultCode, data); }
	/**
	 * Unbinds only if the service has connected; the static products and purchases stay as they
	 * are.
	 */
	@Override
	public void reset() { unbind(); }
	/**
	 * Counts the products loaded by the last requestItems; this is zero after a failed query
	 * because QueryDetailsTask clears the list first.
	 */
	@Override
	public int getStatus() { return getProductCount(); }
	@Override
	public String getItemId(int index) { return getProductId(index); }
	@Override
	public String getTitle(int index) { return getProductPrice(index); }
	@Override
	public String getReceipt(int index) { return getProductDescription(index); }
	@Override
	public String getPrice(int index) { return getProductTitle(index); }
	@Override
	public String getDescription(String code) { return getPurchaseData(code); }
	@Override
	public String getItemReceipt(String code) { return getPurchaseSignature(code); }
	@Override
	public String getItemName(String code) { return getPurchaseToken(code); }
	/**
	 * Reads only the local preference record written by savePurchase; Google Play is not
	 * contacted.
	 */
	@Override
	public boolean isAvailable(Context context, String code) { return isPurchased(context, code); }

	/**
	 * Loads product details in the background; the index getters read the result afterwards.
	 */
	@Override
	public void requestItems(Context context, String[] codes, final PurchaseListener listener)
	{
		queryProductDetails(context, codes, new DetailsCallback() {
			public void onSuccess() { listener.onSuccess(); }
			public void onError(String error) { listener.onError(error); }
			public void onCancel() { listener.onCancel(); }
		});
	}

	/**
	 * The task only opens the buy screen, so success usually arrives later through
	 * onActivityResult rather than from the task itself.
	 */
	@Override
	public void startPurchase(Activity activity, String code, boolean debugMode, final RestoreListener listener)
	{
		purchase(activity, code, debugMode, new PurchaseCallback() {
			public void onSuccess() { listener.onSuccess(); }
			public void onError(String error) { listener.onError(error); }
			public void onCancel() { listener.onCancel(); }
		});
	}

	/**
	 * Consumes the owned item on Google Play and clears its local record when that succeeds.
	 */
	@Override
	public void requestInfo(Context context, String code, final ProductListener listener)
	{
		consumePurchase(context, code, new ConsumeCallback() {
			public void onSuccess() { listener.onSuccess(); }
			public void onError(String error) { listener.onError(error); }
			public void onCancel() { listener.onCancel(); }
		});
	}

	/**
	 * Refreshes the owned list from Google Play, updates the local record to match, and reports
	 * through onResult whether code is owned.
	 */
	@Override
	public void requestCheck(Context context, String code, final CheckListener listener)
	{
		// RestoreTask の onSuccess はキャンセル時に呼ばれる
		restorePurchases(context, code, new RestoreCallback() {
			public void onSuccess() { listener.onCancel(); }
			public void onError(String error) { listener.onError(error); }
			public void onRestore(boolean purchased) { listener.onResult(purchased); }
		});
	}

	// ライセンス難読化用のソルト（アプリごとに設定する）
	private static final byte[] salt =
	{
		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
		(byte) 0, (byte) 0, (byte) 0, (byte) 0
	};

	/**
	 * Set by initialize and used to bind and unbind the service and to read the package name.
	 */
	private static Context appContext = null;
	private static com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback = null;
	private static com.google.android.vending.licensing.LicenseChecker licenseChecker = null;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; every task checks it
	 * before calling Google Play.
	 */
	private static IInAppBillingService billingService = null;

	/**
	 * Filled by QueryDetailsTask in the order of DETAILS_LIST, so an index refers to that order,
	 * not to the order of the requested ids.
	 */
	private static ArrayList<ProductInfo> products = null;

	/**
	 * Passed to startIntentSenderForResult; handleActivityResult ignores results that carry any
	 * other code.
	 */
	private static int requestCode = 0;
	/**
	 * Product of the last purchase call, used when the buy screen returns response code 7 without
	 * purchase data.
	 */
	private static String pendingProductId = null;
	/**
	 * Listener of the last purchase call; a second purchase started before the first returns
	 * replaces it.
	 */
	private static PurchaseCallback purchaseListener = null;
	/**
	 * Owned purchases keyed by product id; handlePurchaseResult adds entries and
	 * loadOwnedPurchases rebuilds the map from Google Play.
	 */
	private static HashMap<String, Purchase> purchases = null;

	/**
	 * Receives the outcome of the license check started in initialize. Only allow binds the
	 * billing service, so after a refusal or an error billingService stays null and all tasks
	 * fail.
	 */
	private static class LicenseCallback implements com.google.android.vending.licensing.LicenseCheckerCallback
	{
		@Override
		public void allow(int reason)
		{
			AppUtils.logDebug("Google Play 認証成功");

			final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// BIND_AUTO_CREATE starts the service if needed; billingService is set later, in
			// onServiceConnected, not by this call.
			appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void dontAllow(int reason)
		{
			// Reason 291 only changes the log text; neither branch retries the check or binds the
			// service.
			if ( reason == 291 ) {
				AppUtils.logDebug("Google Play 認証リトライ");
			}
			else {
				AppUtils.logDebug("Google Play 認証失敗");
			}
		}

		@Override
		public void applicationError(int reason)
		{
			AppUtils.logDebug("Google Play 認証に不具合 (" + reason + ")");
		}
	}

	/**
	 * Stores the billing interface when the bind completes and clears it on disconnect, which
	 * makes later tasks fail with the not-authenticated message.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection()  {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			billingService = IInAppBillingService.Stub.asInterface(service);
			AppUtils.logDebug("★Google Play InApp: onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			billingService = null;
			AppUtils.logDebug("★Google Play InApp: onServiceDisconnected");
		}
	};

	/**
	 * onSuccess also fires when Google Play reports the item already owned (code 7) and recovery
	 * is allowed.
	 */
	public static interface PurchaseCallback
	{
		public void onSuccess();
		public void onError(String error);
		public void onCancel();
	}

	/**
	 * onRestore carries the result; onSuccess is called only when a RestoreTask is cancelled.
	 */
	public static interface RestoreCallback
	{
		public void onSuccess();
		public void onError(String error);
		public void onRestore(boolean purchased);
	}

	public static interface ConsumeCallback
	{
		public void onSuccess();
		public void onError(String error);
		public void onCancel();
	}

	public static interface DetailsCallback
	{
		public void onSuccess();
		public void onError(String error);
		public void onCancel();
	}

	/**
	 * Does nothing if the service has not connected yet.
	 */
	public static void unbind()
	{
		if ( billingService != null )
			appContext.unbindService(serviceConnection);
	}

	//Google Play 支払い：初期化
	public static void initialize(final Context context, final int request_code, final String public_key)
	{
		AppUtils.logDebug("★google_play_func_start_up " + public_key);

		// Must run before any other static method, since products and purchases are created here;
		// a second call replaces both with empty collections.
		appContext = context;
		products = new ArrayList<ProductInfo>();
		purchases = new HashMap<String, Purchase>();
		requestCode = request_code;

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		licenseCallback = new LicenseCallback();
		com.google.android.vending.licensing.AESObfuscator policy = new com.google.android.vending.licensing.AESObfuscator(salt, context.getPackageName(), deviceId);
		licenseChecker = new com.google.android.vending.licensing.LicenseChecker(context, new l(context, policy), public_key);
		// checkAccess returns at once and the answer reaches LicenseCallback later, so the service
		// is not yet bound when initialize returns.
		licenseChecker.checkAccess(licenseCallback);

		AppUtils.logDebug("★google_play_func_start_up finish");
	}

	public static void handleActivityResult(final Context context, int requestCode, int resultCode, Intent data)
	{
		AppUtils.logDebug("on_activity_result, " + requestCode + ", " + resultCode);

		// Results with other request codes are ignored, so no purchase callback runs for them.
		if ( requestCode == GooglePlayBilling.requestCode ) {
			try {
				// Parse and hashing failures are sent to the stored purchaseListener as errors,
				// with the exception text appended.
				handlePurchaseResult(context, resultCode, data);
			}
			catch ( JSONException e ) {
				purchaseListener.onError("アイテム購入処理に失敗しました。" + e.toString());
			}
			catch ( NoSuchAlgorithmException e ) {
				purchaseListener.onError("アイテム購入処理に失敗しました。" + e.toString());
			}
		}
	}

	public static void handlePurchaseResult(Context context, int resultCode, Intent data) throws NoSuchAlgorithmException, JSONException
	{
		// Only RESULT_OK with response code 0 counts as a new purchase; the item is stored in the
		// map and in preferences before onSuccess is called.
		if ( resultCode == Activity.RESULT_OK ) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			if ( responseCode == 0 ) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				JSONObject json = new JSONObject(purchaseData);
				String productId = json.getString("productId");
				Purchase p = new Purchase();
				p.purchaseToken = json.getString("purchaseToken");
				p.data = data.getStringExtra("INAPP_PURCHASE_DATA");
				p.signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				purchases.put(productId, p);
				savePurchase(context, productId);
				purchaseListener.onSuccess();
			}
			else {
				purchaseListener.onError("アイテム購入処理に失敗しました。（エラーコード：" + responseCode + "）");
			}
		}
		else {
	        // 7 : 既に購入済み
	        if ( data != null && data.getIntExtra("RESPONSE_CODE", 0) == 7 ) {
	            // This path reads no product from the intent, so pendingProductId from the last
	            // purchase call decides which item is recorded.
	            savePurchase(context, pendingProductId);
	            purchaseListener.onSuccess();
	        }
	        else {
	        	purchaseListener.onCancel();
	        }
		}
	}

	//Google Play 支払い：お支払い要求
	public static void purchase(Activity activity, String productId, boolean allowRecovery, PurchaseCallback listener)
	{
		// These static fields let handlePurchaseResult find the product and listener when the buy
		// screen returns.
		pendingProductId = productId;
		purchaseListener = listener;

		PurchaseTask task = new PurchaseTask();
		task.setParams(activity, productId, allowRecovery, listener);
		task.execute();
	}

	//Google Play 支払い：復旧
	public static void restorePurchases(final Context context, String productId, final RestoreCallback listener)
	{
		RestoreTask task = new RestoreTask();
		task.setParams(context, productId, listener);
		task.execute();
	}

	//Google Play 支払い：お支払い消費
	public static void consumePurchase(Context context, String productId, ConsumeCallback listener)
	{
		ConsumeTask task = new ConsumeTask();
		task.setParams(context, productId, listener);
		task.execute();
	}

	//Google Play 支払い：商品アイテムの情報取得
	public static void queryProductDetails(final Context context, String[] productIds, final DetailsCallback listener)
	{
		QueryDetailsTask task = new QueryDetailsTask();
		task.setParams(context, productIds, listener);
		task.execute();
	}

	//Google Play 支払い：お支払い済み
	public static boolean isPurchased(final Context context, String productId)
	{
		boolean result = false;

		try {
			String prefKey = getPurchasePrefKey(context, productId);
			SharedPreferences sp = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
			// A missing entry reads as the empty string, which never matches because the expected
			// value always starts with "purchase". Example: for product X the entry under
			// "purchase" + sha256Hex(X + deviceId) must hold "purchase" + sha256Hex(X + deviceId +
			// "v").
			String value = sp.getString(prefKey, "");
			String vf_value = getVerifiedPrefKey(context, productId);
			result = ( value.equals(vf_value) );
		}
		catch (NoSuchAlgorithmException e) {
		}

		// A hashing failure leaves result false, so the item counts as not owned.
		return result;
	}

	//商品アイテム個数
	public static int getProductCount()
	{
		// Throws if initialize has not run, since products is still null until then.
		return products.size();
	}

	//商品アイテムID
	public static String getProductId(int index)
	{
		String product_id = null;

		// An out-of-range index returns null instead of throwing; the other index getters follow
		// the same rule.
		if ( (0 <= index) && (index < products.size()) ) {
			product_id = products.get(index).productId;
		}

		return product_id;
	}

	//商品アイテムタイトル
	public static String getProductTitle(int index)
	{
		String product_title = null;

		if ( (0 <= index) && (index < products.size()) ) {
			product_title = products.get(index).title;
		}

		return product_title;
	}

	//商品アイテムの説明
	public static String getProductDescription(int index)
	{
		String product_description = null;

		if ( (0 <= index) && (index < products.size()) ) {
			product_description = products.get(index).description;
		}

		return product_description;
	}

	//商品アイテムの値段
	public static String getProductPrice(int index)
	{
		AppUtils.logDebug(String.valueOf(index));

		String product_price = null;

		if ( (0 <= (index)) && (index) < products.size()) {
			AppUtils.logDebug(products.get(index).price);
			product_price = products.get(index).price;
		}

		return product_price;
	}

	//商品アイテムのPurchaseToken
	public static String getPurchaseToken(String productId)
	{
		String token = null;

		// Only products added by a purchase result or by the last owned-item load are present;
		// others return null.
		if ( purchases.containsKey(productId) ) {
			token = purchases.get(productId).purchaseToken;
		}

		return token;
	}

	//商品アイテムのPurchaseData
	public static String getPurchaseData(String productId)
	{
		String data = null;

		if ( purchases.containsKey(productId) ) {
			data = purchases.get(productId).data;
		}

		return data;
	}

	//商品アイテムのPurchaseSignature
	public static String getPurchaseSignature(String productId)
	{
		String signature = null;

		if ( purchases.containsKey(productId) ) {
			signature = purchases.get(productId).signature;
		}

		return signature;
	}

	public static String getPurchasePrefKey(final Context context, String productId) throws NoSuchAlgorithmException
	{
		String s = productId + AppUtils.getDeviceId(context);
		// The key is "purchase" followed by sha256Hex of the product id joined with the device id.
		return "purchase" + AppUtils.sha256Hex(s);
	}

	public static String getVerifiedPrefKey(final Context context, String productId) throws NoSuchAlgorithmException
	{
		// Same input as the record key plus a trailing "v", so both values derive from the same
		// product and device.
		String s = productId + AppUtils.getDeviceId(context) + "v";
		return "purchase" + AppUtils.sha256Hex(s);
	}

	public static void savePurchase(final Context context, String productId) throws NoSuchAlgorithmException
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE).edit();

		String key = getPurchasePrefKey(context, productId);
		String key_vf = getVerifiedPrefKey(context, productId);

		// The record maps one derived key to the other; isPurchased recomputes both and compares,
		// so an entry holding any other value counts as not owned.
		editor.putString(key, key_vf);
		editor.apply();
	}

	public static void clearPurchase(final Context context, String productId) throws NoSuchAlgorithmException
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE).edit();

		String key = getPurchasePrefKey(context, productId);

		// Only the record key is removed; the expected value is derived each time and never stored
		// on its own.
		editor.remove(key);
		editor.apply();
	}

	private static String getResponseMessage(int responseCode)
	{
		// Unknown codes leave this empty, so callers' messages then show only the numeric code in
		// parentheses.
		String msg = "";
		switch ( responseCode ) {
		case 0:
			msg = "エラーは発生していません。";
			break;
		case 1:
			msg = "キャンセルされました。";
			break;
		case 2:
			msg = "ネットワークに接続できませんでした。";
			break;
		case 3:
			msg = "対応していない API のバージョンです。";
			break;
		case 4:
			msg = "購入できないアイテムです。";
			break;
		case 5:
			msg = "引数が不正です。";
			break;
		case 6:
			msg = "API エラーです。";
			break;
		case 7:
			msg = "このアイテムは既に購入されています。";
			break;
		case 8:
			msg = "このアイテムは所持していません。";
			break;
		default:
			break;
		}
		return msg;
	}

	//-----------------------------------------------------------------------
	// データクラス
	//-----------------------------------------------------------------------

	// 商品データ用
	public static class ProductInfo
	{
		/**
		 * Each instance is filled from one JSON entry of DETAILS_LIST; a missing field makes the
		 * whole query fail.
		 */
		public String productId;
		public String title;
		public String description;
		public String price;
	}

	//取引データ用
	public static class Purchase
	{
		/**
		 * The token is parsed out of data and is what consumePurchase sends; data and signature
		 * keep the strings as Google Play returned them.
		 */
		public String purchaseToken;
		public String data;
		public String signature;
	}

	//-----------------------------------------------------------------------
	// 非同期処理
	//-----------------------------------------------------------------------

    // 商品アイテム情報取得中
    public static class QueryDetailsTask extends AsyncTask<Void,Integer,Boolean>
    {
        /**
         * Sent to Google Play as ITEM_ID_LIST.
         */
        private String[] productIds = null;

        private String errorMessage = null;
        private DetailsCallback callback = null;

        public void setParams(Context context, String[] productIds, DetailsCallback listener)
        {
            this.productIds = productIds;
            callback = listener;
        }

        @Override
        protected Boolean doInBackground(Void... param)
        {
        	return queryInBackground(param);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	onResult(result);
        }

        @Override
        protected void onCancelled()
        {
        	callback.onCancel();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        	onProgress(progress);
        }

        /**
         * Empty hook; nothing in this class calls publishProgress.
         */
        protected void onProgress(Integer... progress) {}

        protected Boolean queryInBackground(Void... param)
        {
            errorMessage = null;
            // Cleared before the service check, so a failed query leaves the list empty or partly
            // filled rather than stale.
            products.clear();

        	if ( billingService == null ) {
        		errorMessage = "Google Play の認証が通っていません。";
        	}
        	else {
        		try {
        			ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));
        	        Bundle querySkus = new Bundle();
        	        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        	        // Asks version 3 of the billing API for items of type inapp only.
        	        Bundle skuDetails = billingService.getSkuDetails(3, appContext.getPackageName(), "inapp", querySkus);
        			int responseCode = skuDetails.getInt("RESPONSE_CODE");
        			if ( responseCode != 0 ) {
        				errorMessage = "アイテムの情報取得でエラーが発生しました。" + getResponseMessage(responseCode) + "（エラーコード：" + responseCode + "）";
        			}
        			else {
        	             ArrayList<String> response = skuDetails.getStringArrayList("DETAILS_LIST");
        	             AppUtils.logDebug(response.toString());
        	             // A malformed entry throws JSONException, which ends the loop; products
        	             // already added stay in the list while the task reports an error.
        	             for ( String thisResponse : response ) {
        	                 JSONObject object = new JSONObject(thisResponse);
        	                 ProductInfo product = new ProductInfo();
        	                 product.productId = object.getString("productId");
        	                 product.title = object.getString("title");
        	                 product.description = object.getString("description");
        	                 product.price = object.getString("price");
        	                 products.add(product);
        	             }
        	             AppUtils.logDebug(products.toString());
        			}
        		}
        		catch ( RemoteException e ) {
        			errorMessage = "アイテムの情報取得に失敗しました。" + e.toString();
        		}
        		catch ( JSONException e ) {
        			errorMessage = "アイテム情報の取得に失敗しました。" + e.toString();
        		}
        	}

        	// The outcome is carried by errorMessage: any step that set it makes onResult call
        	// onError.
        	return ( errorMessage == null ) ? true : false;
        }

        protected void onResult(Boolean result)
        {
            if ( ! result ) {
            	callback.onError(errorMessage);
            }
            else {
            	callback.onSuccess();
            }
        }
    }


    // 商品購入中
    public static class PurchaseTask extends AsyncTask<Void,Integer,Boolean>
    {
        private Activity activity = null;
        private String productId = null;
        private boolean allowRecovery = false;
        /**
         * Set only when code 7 is accepted; onResult then reports success without opening the buy
         * screen.
         */
        private boolean purchased = false;

        private String errorMessage = null;
        private PurchaseCallback callback = null;

        public void setParams(Activity activity, String productId, boolean allowRecovery, PurchaseCallback listener)
        {
            this.activity = activity;
            this.productId = productId;
            this.allowRecovery = allowRecovery;
            callback = listener;
        }

        @Override
        protected Boolean doInBackground(Void... param)
        {
        	return purchaseInBackground(param);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	onResult(result);
        }

        @Override
        protected void onCancelled()
        {
        	callback.onCancel();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        	onProgress(progress);
        }

        protected void onProgress(Integer... progress) {}

        protected Boolean purchaseInBackground(Void... param)
        {
        	errorMessage = null;
        	purchased = false;

        	if ( billingService == null ) {
        		errorMessage = "Google Play の認証が通っていません。";
        	}
        	else {
        		try {
        			AppUtils.logDebug("★購入：" + productId);
        			// Version 3 and type inapp; the last argument is the developer payload sent
        			// with the request.
        			Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", "b2037db0a52d5480a0fe36707f317080");
        			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    if ( responseCode == 0 ) {
        			    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        			    // The buy screen's result returns through the Activity's onActivityResult
        			    // with the static requestCode, which handleActivityResult checks.
        			    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
        					    requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                    }
                    // 7 : 既に購入済み
                    else if ( (responseCode == 7) && allowRecovery ) {
                    	purchased = true;
                    	savePurchase(activity, productId);
                    }
                    else {
        				errorMessage = "アイテム購入処理でエラーが発生しました。" + getResponseMessage(responseCode) + "（エラーコード：" + responseCode + "）";
                    }
        		}
        		catch ( RemoteException e ) {
        			errorMessage = "アイテム購入処理に失敗しました。" + e.toString();
        		}
        		catch ( IntentSender.SendIntentException e ) {
        			errorMessage = "アイテム購入処理に失敗しました。" + e.toString();
        		}
        		catch ( NoSuchAlgorithmException e ) {
        			errorMessage = "アイテム購入処理に失敗しました。" + e.toString();
        		}
        	}

        	return ( errorMessage == null ) ? true : false;
        }

        protected void onResult(Boolean result)
        {
        	// After the buy screen opens, result is true and purchased false, so no callback runs
        	// here; the outcome arrives later through handlePurchaseResult.
        	if ( purchased ) {
    			callback.onSuccess();
        	}
        	else if ( ! result ) {
            	callback.onError(errorMessage);
            }
        }
    }


    // 商品情報の復旧中
    public static class RestoreTask extends AsyncTask<Void,Integer,Boolean>
    {
        private Context context = null;
        private String productId = null;
        private boolean purchased = false;

        private String errorMessage = null;
        private RestoreCallback callback = null;

        public void setParams(Context context, String productId, RestoreCallback listener)
        {
            this.context = context;
            this.productId = productId;
            callback = listener;
        }

        @Override
        protected Boolean doInBackground(Void... param)
        {
        	return restoreInBackground(param);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	onResult(result);
        }

        @Override
        protected void onCancelled()
        {
        	callback.onSuccess();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        	onProgress(progress);
        }

        protected void onProgress(Integer... progress) {}

        protected Boolean restoreInBackground(Void... param)
        {
        	errorMessage = null;

        	if ( billingService == null ) {
        		errorMessage = "Google Play の認証が通っていません。";
        	}
        	else {
        		try {
                    Bundle bundle = new Bundle();
        			// loadOwnedPurchases rebuilds the whole purchases map, so in-memory entries
        			// for other products also follow Google Play afterwards.
        			if ( ! loadOwnedPurchases(context, bundle) ) {
        				errorMessage = bundle.getString("error_msg");
        			}
        			else {
        				// The local record follows Google Play: if the product is missing there
        				// the record is cleared, and if it is present the record is written.
        				if ( ! purchases.containsKey(productId) ) {
        					clearPurchase(context, productId);
        					purchased = false;
        				}
        				else {
        					savePurchase(context, productId);
        					purchased = true;
                        }
        			}
        		}
        		catch ( RemoteException e ) {
        			errorMessage = "アイテム情報の取得に失敗しました。" + e.toString();
        		}
        		catch ( JSONException e ) {
        			errorMessage = "アイテム情報の取得に失敗しました。" + e.toString();
        		}
        		catch ( NoSuchAlgorithmException e ) {
        			errorMessage = "アイテム情報の取得に失敗しました。" + e.toString();
        		}
        	}

        	return ( errorMessage == null ) ? true : false;
        }

        protected void onResult(Boolean result)
        {
            if ( ! result ) {
            	callback.onError(errorMessage);
            }
            else {
            	// purchased keeps its last value when restoreInBackground fails, but that path
            	// reports onError and never reaches this line.
            	callback.onRestore(purchased);
            }
        }
    }


    // 商品情報の消費中
    public static class ConsumeTask extends AsyncTask<Void,Integer,Boolean>
    {
        private Context context = null;
        private String productId = null;

        private String errorMessage = null;
        private ConsumeCallback callback = null;

        public void setParams(Context context, String productId, ConsumeCallback listener)
        {
            this.context = context;
            this.productId = productId;
            callback = listener;
        }

        @Override
        protected Boolean doInBackground(Void... param)
        {
        	return consumeInBackground(param);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
        	onResult(result);
        }

        @Override
        protected void onCancelled()
        {
        	callback.onCancel();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
        	onProgress(progress);
        }

        protected void onProgress(Integer... progress) {}

        protected Boolean consumeInBackground(Void... param)
        {
            errorMessage = null;

            if ( billingService == null ) {
            	errorMessage = "Google Play の認証が通っていません。";
            }
            else {
                try {
                	Bundle bundle = new Bundle();
                	// Reloading first gives the current purchaseToken, which consumePurchase
                	// needs.
                	if ( ! loadOwnedPurchases(context, bundle) ) {
                		errorMessage = bundle.getString("error_msg");
                	}
                	else {
                        if ( ! purchases.containsKey(productId) ) {
                    	    errorMessage = "アイテムの消費処理に失敗しました。アイテムを所持していません。";
                        }
                        else {
                            int responseCode = billingService.consumePurchase(3, context.getPackageName(), purchases.get(productId).purchaseToken);
                            if ( (responseCode != 0) ) {
                                errorMessage = "アイテム消費処理でエラーが発生しました。" + getResponseMessage(responseCode) + "（エラーコード：" + responseCode + "）";
                            }
                            else {
                            	// Clearing the record after a successful consume makes isPurchased
                            	// return false for this product.
                            	clearPurchase(context, productId);
                            }
                        }
                	}
                }
                catch ( RemoteException e ) {
                	errorMessage = "アイテムの消費処理に失敗しました。" + e.toString();
                }
                catch ( JSONException e ) {
                	errorMessage = "アイテムの消費処理に失敗しました。" + e.toString();
                }
        		catch ( NoSuchAlgorithmException e ) {
        			errorMessage = "アイテムの消費処理に失敗しました。" + e.toString();
        		}
            }

            return ( errorMessage == null ) ? true : false;
        }

        protected void onResult(Boolean result)
        {
            if ( ! result ) {
                callback.onError(errorMessage);
            }
            else {
            	callback.onSuccess();
            }
        }
    }

	// アイテム情報のロード
	private static boolean loadOwnedPurchases(Context context, Bundle bundle) throws RemoteException, JSONException
	{
		boolean result = false;

		boolean firstLoop = true;
		String continuationToken = null;
		// The map is emptied before the first request, so after an error it holds only the pages
		// read before the failure.
		purchases.clear();
		bundle.clear();

		// Runs at least once, then follows INAPP_CONTINUATION_TOKEN until Google Play returns
		// none.
		do {
			Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", continuationToken);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if ( responseCode != 0 ) {
				// The error goes back to the caller in bundle under error_code and error_msg; the
				// tasks read only error_msg.
				bundle.putInt("error_code", responseCode);
				bundle.putString("error_msg", "アイテム情報の取得でエラーが発生しました。（エラーコード：" + responseCode + "）");
				return result;
			}
			else {
	             ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	             ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	             ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	             // The three lists are read by the same index, so entry i of each describes one
	             // purchase; the map key comes from INAPP_PURCHASE_ITEM_LIST.
	             for ( int i = 0; i < purchaseDataList.size(); i++ ) {
            		 String purchaseData = purchaseDataList.get(i);
            		 JSONObject json = new JSONObject(purchaseData);
    	             Purchase p = new Purchase();
    	             p.purchaseToken = json.getString("purchaseToken");
    	             p.data = purchaseDataList.get(i);
    	             p.signature = signatureList.get(i);
    	             purchases.put(ownedSkus.get(i), p);
	             }

	             continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
	             firstLoop = false;
            }
		}
		while ( firstLoop || (continuationToken != null) );

		// Reached only after every page returned code 0.
		result = true;
		return result;
	}
}
