/*
 * Static helpers that run an in-app item flow against a billing server: reading a stored token,
 * fetching a server nonce, looking up an item's details, buying an item after a confirmation
 * dialog, and listing bought items page by page. Before each item-related request, a nonce is
 * fetched with requestNonce, RSA-encrypted with the caller's Base64 public key, and sent with the
 * package name and the stored token in an Iai-Authorization header. Requests run through
 * HttpRequestTask, and its success text goes to a parse method that turns the JSON into callback
 * calls. Each flow reports through its own callback interface, where onFinished or onCancel marks
 * a user-cancelled request.
 */
package jp.co.talrovo.vaanigemalib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.ConfirmDialogFragment;
import jp.co.talrovo.dialog.HttpRequestTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; every member is static, so flows share nothing but the stored
 * preference and AppConfig values.
 */
public class BillingClient
{

/*
* Preference
*/
    public static String getIaiToken(Context context){
        // The token lives in the private "VAMarketPref" preferences; when none is stored the
        // default empty string is returned and sent unchanged as the Iai-Authorization header by
        // every caller.
        SharedPreferences pref = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        return pref.getString("iai_token", "");
    }

/*
* View
*/
    private static void showInsufficientPointsDialog(final Activity activity, final String heading, final PurchaseCallback callback){
        // Reached only from handlePurchaseResult on server error 402. Both buttons end the
        // purchase flow through callback.onCancel, so the caller never gets onError for a lack of
        // points; the positive button also opens AppConfig.chargeUrl.
        ConfirmDialogFragment.newInstanceWithNegative(
                heading,
                "ポイントが足りません！チャージを行いますか？",
                "チャージ画面へ",
                "キャンセル")
                .showWithListener(activity.getFragmentManager(), "purchase_item()", new ConfirmDialogFragment.ButtonListener() {
                    @Override
                    public void onPositive() {
                        //画面チャージへ移動
                        callback.onCancel();
                        // onCancel is reported first, and startActivity is queued on the current
                        // thread's looper so the view intent fires after the dialog's click
                        // handling returns.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.chargeUrl));
                                activity.startActivity(i);
                            }
                        });
                    }

                    @Override
                    public void onNegative() {
                        //キャンセル
                        callback.onCancel();
                    }
                });
    }

/*
* Purchase
*/
    public static class InAppItem{
        /**
         * Filled from one entry of the server's in_app_items array in parsePurchasedItems; all
         * three fields are required there, so none stays null in a delivered list.
         */
        public String itemId;
        public String purchaseData;
        public String signature;
    }

    /**
     * Fetches one page of bought items. parsePurchasedItems appends that page to returnItems and,
     * while the response has a continuation_token, calls back into this method with it, so
     * returnItems collects every page and the same nonce is encrypted again for each request.
     */
    public static void checkPurchaseItems(final Activity activity, final String heading, final boolean cancellable, final String publicKey, final String iaiToken, final String nonce, final String continuationToken, final ArrayList<InAppItem> returnItems, final ItemListCallback callback){
        HttpURLConnection connection = null;
        try {
            byte[]  cipheredText;
            //nonceの暗号化
            cipheredText = AppUtils.rsaEncrypt(AppUtils.base64Decode(publicKey), nonce.getBytes());
            // Values are Base64-encoded and then URL-encoded so the ciphertext survives as a query
            // parameter; the parameters form the GET query string, not a body.
            String url = "encrypt_nonce=" + AppUtils.urlEncode(AppUtils.base64Encode(cipheredText));
            url += "&package_name=" + AppUtils.urlEncode(activity.getPackageName());
            url += "&type=" + AppUtils.urlEncode("inapp");
            // The first page is requested with a null token, so the parameter is left out entirely
            // instead of being sent empty.
            if( continuationToken != null ) {
                url += "&continuation_token=" + AppUtils.urlEncode(continuationToken);
            }
            connection = (HttpURLConnection) (new URL( AppConfig.purchaseProductUrl + "?" + url).openConnection());
            connection.setRequestProperty("User-Agent", AppUtils.libName);
            connection.setRequestProperty("Accept-Language", "jp");
            connection.setRequestProperty("Iai-Authorization", iaiToken);
            connection.setRequestMethod("GET");
            logMessage("■API_URL_CHECK_PURCHASE_ITEM GET: " + url);
            // GET requests pass a null body; heading and cancellable are handed on to
            // HttpRequestTask with the request.
            new HttpRequestTask().start(activity, connection, null, heading, cancellable, new HttpRequestTask.RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    parsePurchasedItems(activity, heading, cancellable, publicKey, iaiToken, nonce, returnItems, result, callback);
                }

                @Override
                public void onError(String message) {
                    // Transport failures carry code 0, which keeps them apart from the numeric
                    // codes the server puts in its JSON error field.
                    callback.onError(0, message);
                }

                @Override
                public void onCancel() {
                    // A user cancel is reported as onFinished, not as an error, so callers can
                    // tell the two apart.
                    callback.onFinished();
                }
            });
        } catch (InvalidKeyException ex) {
            callback.onError(0, "キーが不正です。");
        } catch (InvalidKeySpecException ex) {
            callback.onError(0, "キースペックが不正です。");
        } catch (NoSuchPaddingException ex) {
            callback.onError(0, "パディングが見つかりません。");
        } catch (BadPaddingException ex) {
            callback.onError(0, "パディングが不正です。");
        } catch (IllegalBlockSizeException ex) {
            callback.onError(0, "ブロックサイズが不正です。");
        } catch (NoSuchAlgorithmException ex) {
            callback.onError(0, "アルゴリズムが見つかりません。");
        } catch (UnsupportedEncodingException ex) {
            callback.onError(0, "サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException ex) {
            callback.onError(0, "URL が不正です。");
        } catch (ProtocolException ex) {
            callback.onError(0, "非対応のプロトコルです。");
        } catch (IOException ex) {
            callback.onError(0, "IO エラーです。" + ex.toString());
        }
    }

    // サーバからnonceの取得
    public interface NonceCallback{
        /**
         * Receives the raw nonce string from the server's "nonce" field; onFinished signals that
         * the user cancelled the request.
         */
        void onNonceLoaded(String nonce);
        void onError(String message);
        void onFinished();
    }

    /**
     * The only request sent without an encrypted nonce: a plain GET to AppConfig.nonceUrl carrying
     * the token header, whose JSON reply is read by parseNonce.
     */
    public static void requestNonce(final Activity activity, final String heading, final boolean cancellable, final String iaiToken, final NonceCallback callback){
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) (new URL(AppConfig.nonceUrl).openConnection());
            connection.setRequestProperty("User-Agent", AppUtils.libName);
            connection.setRequestProperty("Accept-Language", "jp");
            connection.setRequestProperty("Iai-Authorization", iaiToken);
            connection.setRequestMethod("GET");
            logMessage(AppConfig.nonceUrl + " ■API_URL_GET_NONCE; ");
            new HttpRequestTask().start(activity, connection, null, heading, cancellable, new HttpRequestTask.RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    parseNonce(activity, result, callback);
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }

                @Override
                public void onCancel() {
                    callback.onFinished();
                }
            });
        } catch (UnsupportedEncodingException ex) {
            callback.onError("サポートされていないエンコーディング形式です。");
        } catch (MalformedURLException ex) {
            callback.onError("URL が不正です。");
        } catch (ProtocolException ex) {
            callback.onError("非対応のプロトコルです。");
        } catch (IOException ex) {
            callback.onError("IO エラーです。" + ex.toString());
        }
    }

    public interface PurchaseCallback{
        /**
         * onCancel covers a declined confirmation, a cancelled request and both buttons of the
         * insufficient-points dialog.
         */
        void onSuccess();
        void onError(int code, String message);
        void onCancel();
    }

    // アイテム情報を取得し、確認ダイアログの後に購入を実行
    public static void purchaseItem(final Activity activity, final boolean cancellable, final String heading, final String publicKey, final String itemId, final PurchaseCallback callback){
        // Runs three server steps in order: getItemInfo (with its own nonce), a confirmation
        // dialog, then a fresh nonce and a POST of the purchase. The token is read once here and
        // reused for the nonce and purchase requests.
        final String iaiToken = getIaiToken(activity);
        getItemInfo(activity, cancellable, publicKey, itemId, new ItemDetailCallback() {
            @Override
            public void onFinished() {
                // Cancelling the item lookup ends the purchase as cancelled, not as an error.
                callback.onCancel();
            }

            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
            }

            @Override
            public void onDetailLoaded(ItemDetail detail) {
                // The prompt is built from the loaded detail; for itemName "Sword" and price 300
                // it reads "Sword（￥300）を購入しますか？".
                ConfirmDialogFragment.newInstanceWithNegative(
                        heading,
                        detail.itemName + "（￥" + detail.price + "）を購入しますか？",
                        "はい",
                        "キャンセル")
                        .showWithListener(activity.getFragmentManager(), "purchase_item()", new ConfirmDialogFragment.ButtonListener() {
                            @Override
                            public void onPositive() {
                                // A second nonce is requested for the purchase itself instead of
                                // reusing the one sent with the item lookup.
                                requestNonce(activity, "購入処理中…。", cancellable, iaiToken, new NonceCallback() {
                                    @Override
                                    public void onFinished() {
                                        callback.onCancel();
                                    }

                                    @Override
                                    public void onNonceLoaded(String nonce) {
                                        HttpURLConnection connection = null;
                                        try {
                                            byte[]  cipheredText;
                                            cipheredText = AppUtils.rsaEncrypt(AppUtils.base64Decode(publicKey), nonce.getBytes());
                                            // The purchase parameters are form-encoded the same
                                            // way as the query strings elsewhere, but sent as the
                                            // POST body.
                                            String body = "encrypt_nonce=" + AppUtils.urlEncode(AppUtils.base64Encode(cipheredText));
                                            body += "&package_name=" + AppUtils.urlEncode(activity.getPackageName());
                                            body += "&in_app_item_id=" + AppUtils.urlEncode(itemId);
                                            body += "&type=" + AppUtils.urlEncode("inapp");
                                            body += "&developer_payload=" + AppUtils.urlEncode("xxxxx");
                                            connection = (HttpURLConnection) (new URL(AppConfig.purchaseInAppItemUrl).openConnection());
                                            connection.setRequestProperty("User-Agent", AppUtils.libName);
                                            connection.setRequestProperty("Accept-Language", "jp");
                                            connection.setRequestProperty("Iai-Authorization", iaiToken);
                                            connection.setRequestMethod("POST");
                                            // HttpURLConnection only allows writing a request body
                                            // once output is enabled, so this must be set before
                                            // HttpRequestTask sends the bytes.
                                            connection.setDoOutput(true);
                                            logMessage("■API_URL_PURCHASE_ITEM POST: " + body);
                                            // The body is converted with the platform default
                                            // charset; since every value was URL-encoded first,
                                            // the text is plain ASCII.
                                            new HttpRequestTask().start(activity, connection, body.getBytes(), "購入処理中…。", cancellable, new HttpRequestTask.RequestCallback() {
                                                @Override
                                                public void onCancel() {
                                                    callback.onCancel();
                                                }

                                                @Override
                                                public void onSuccess(String result) {
                                                    // The server's JSON decides between success, the
                                                    // insufficient-points dialog and an error; see
                                                    // handlePurchaseResult.
                                                    handlePurchaseResult(activity, heading, result, callback);
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    callback.onError(0, message);
                                                }
                                            });
                                        } catch (InvalidKeyException ex) {
                                            callback.onError(0, "キーが不正です。");
                                        } catch (InvalidKeySpecException ex) {
                                            callback.onError(0, "キースペックが不正です。");
                                        } catch (NoSuchPaddingException ex) {
                                            callback.onError(0, "パディングが見つかりません。");
                                        } catch (BadPaddingException ex) {
                                            callback.onError(0, "パディングが不正です。");
                                        } catch (IllegalBlockSizeException ex) {
                                            callback.onError(0, "ブロックサイズが不正です。");
                                        } catch (NoSuchAlgorithmException ex) {
                                            callback.onError(0, "アルゴリズムが見つかりません。");
                                        } catch (UnsupportedEncodingException ex) {
                                            callback.onError(0, "サポートされていないエンコーディング形式です。");
                                        } catch (MalformedURLException ex) {
                                            callback.onError(0, "URL が不正です。");
                                        } catch (ProtocolException ex) {
                                            callback.onError(0, "非対応のプロトコルです。");
                                        } catch (IOException ex) {
                                            callback.onError(0, "IO エラーです。" + ex.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(String message) {
                                        callback.onError(0, message);
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {
                                callback.onCancel();
                            }
                        });
            }
        });
    }
/*
* Item Detail
*/
    public static class ItemDetail{
        /**
         * Filled by parseItemDetail; price is read as a JSON integer and is shown as-is in the yen
         * prompt.
         */
        public String itemId;
        public String itemName;
        public String description;
        public int price;
    }
    public interface ItemDetailCallback{
        /**
         * onFinished signals that the nonce request or the lookup request was cancelled by the
         * user.
         */
        void onDetailLoaded(ItemDetail detail);
        void onError(int code, String msg);
        void onFinished();
    }

    /**
     * Reads the token itself, fetches a nonce, then requests the item list filtered to the single
     * itemId and hands the reply to parseItemDetail.
     */
    public static void getItemInfo(final Activity activity, boolean cancellable, final String publicKey, final String itemId, final ItemDetailCallback callback){
        final String iaiToken = getIaiToken(activity);
        requestNonce(activity, "アイテム情報を取得中…。", cancellable, iaiToken, new NonceCallback() {
            @Override
            public void onNonceLoaded(String nonce) {
                HttpURLConnection connection = null;
                try {
                    byte[]  cipheredText;

                    cipheredText = AppUtils.rsaEncrypt(AppUtils.base64Decode(publicKey), nonce.getBytes());
                    String url = "encrypt_nonce=" + AppUtils.urlEncode(AppUtils.base64Encode(cipheredText));
                    url += "&type=" + AppUtils.urlEncode("inapp");
                    url += "&package_name=" + AppUtils.urlEncode(activity.getPackageName());
                    // The array-style key in_app_item_ids[] is passed through urlEncode as well as
                    // its value, and only one id is ever sent.
                    url += "&" + AppUtils.urlEncode("in_app_item_ids[]") + "=" + AppUtils.urlEncode(itemId);
                    connection = (HttpURLConnection) (new URL( AppConfig.inAppItemsUrl + "?" + url).openConnection());
                    connection.setRequestProperty("User-Agent", AppUtils.libName);
                    connection.setRequestProperty("Accept-Language", "jp");
                    connection.setRequestProperty("Iai-Authorization", iaiToken);
                    connection.setRequestMethod("GET");
                    logMessage("■API_URL_GET_ITEM GET: " + url);
                    new HttpRequestTask().start(activity, connection, null, "アイテム情報を取得中…。", cancellable, new HttpRequestTask.RequestCallback() {
                        @Override
                        public void onSuccess(String result) {
                            // parseItemDetail delivers exactly one ItemDetail, even if the server
                            // returns several entries or none.
                            parseItemDetail(result, callback);
                        }

                        @Override
                        public void onError(String message) {
                            callback.onError(0, message);
                        }

                        @Override
                        public void onCancel() {
                            callback.onFinished();
                        }
                    });
                } catch (InvalidKeyException ex) {
                    callback.onError(0, "キーが不正です。");
                } catch (InvalidKeySpecException ex) {
                    callback.onError(0, "キースペックが不正です。");
                } catch (NoSuchPaddingException ex) {
                    callback.onError(0, "パディングが見つかりません。");
                } catch (BadPaddingException ex) {
                    callback.onError(0, "パディングが不正です。");
                } catch (IllegalBlockSizeException ex) {
                    callback.onError(0, "ブロックサイズが不正です。");
                } catch (NoSuchAlgorithmException ex) {
                    callback.onError(0, "アルゴリズムが見つかりません。");
                } catch (UnsupportedEncodingException ex) {
                    callback.onError(0, "サポートされていないエンコーディング形式です。");
                } catch (MalformedURLException ex) {
                    callback.onError(0, "URL が不正です。");
                } catch (ProtocolException ex) {
                    callback.onError(0, "非対応のプロトコルです。");
                } catch (IOException ex) {
                    callback.onError(0, "IO エラーです。" + ex.toString());
                }
            }

            @Override
            public void onError(String message) {
                callback.onError(0, message);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
    }

/*
* Purchased Items
*/
    public interface ItemListCallback{
        /**
         * onItemsLoaded is called once, with every page merged; onFinished means the user
         * cancelled.
         */
        void onItemsLoaded(ArrayList<InAppItem> items);
        void onError(int code, String message);
        void onFinished();
    }

    /**
     * Starts a purchased-items listing with a new empty list and a single nonce; that nonce and
     * list are then reused for every continuation page that checkPurchaseItems fetches.
     */
    public static void getPurchasedItems(final Activity activity, final boolean cancellable, final String publicKey, final ItemListCallback callback){
        final String iaiToken = getIaiToken(activity);
        final ArrayList<InAppItem> items = new ArrayList<>();
        requestNonce(activity, "アイテムの購入情報を取得中…。", cancellable, iaiToken, new NonceCallback() {
            @Override
            public void onNonceLoaded(String nonce) {
                // A null continuation token asks for the first page.
                checkPurchaseItems(activity, "アイテムの購入情報を取得中…。", cancellable, publicKey, iaiToken, nonce, null, items, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(0, message);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
    }


    /*
    * Utils
    */
        public static void logMessage(String message){
        // All log lines from this class share one tag so they can be filtered together.
        AppUtils.logWithTag("[VAAnigemaLibLogin2]", message);
    }
/*
* Parse
*/
    private static void handlePurchaseResult(Activity activity, String heading, String response, PurchaseCallback callback){
        // A reply with an "error" field is routed by code: 402 shows the charge dialog, 403 gets a
        // fixed "already owned" message, and any other code passes the server's description
        // through. Without "error", onSuccess is called.
        logMessage("on_finish_purchase_item()");
        try {
            JSONObject json = new JSONObject(response);
            if( json.has("error") ) {
                int errorCode = json.getInt("error");
                // The logging reads error_description for every error code, so a reply missing
                // that key ends up as a parse error (code 0) even for 402 or 403.
                logMessage("error_code = " + json.getInt("error"));
                logMessage("error_desc = " + json.getString("error_description"));
                if( errorCode == 402){
                    showInsufficientPointsDialog(activity, heading, callback);
                } else if( errorCode == 403 ){
                    callback.onError(json.getInt("error"), "既に所持しているアイテムです。");
                } else {
                    callback.onError(json.getInt("error"), json.getString("error_description"));
                }
            } else {
                // Both inapp_purchase_data and inapp_data_signature must be present; if either key
                // is absent getString throws and the caller gets the parse-error message instead
                // of onSuccess.
                logMessage("purchase_data=" + json.getString("inapp_purchase_data") + ", signature=" + json.getString("inapp_data_signature"));
                callback.onSuccess();
            }
        }catch (JSONException e) {
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * Adds each in_app_items entry to the shared list, then either asks for the next page or
     * delivers the whole list. For example, page one with 3 items and a token, then page two with
     * 2 items and no token, ends in onItemsLoaded with 5 items.
     */
    private static void parsePurchasedItems(Activity activity, String heading, boolean cancellable, String publicKey, String iaiToken, String nonce, ArrayList<InAppItem> items, String response, ItemListCallback callback){
        try {
            JSONObject json = new JSONObject(response);
            if( json.has("error") ) {
                callback.onError(json.getInt("error"), json.getString("error_description"));
            } else {
                JSONArray array = json.getJSONArray("in_app_items");
                for (int i = 0; i < array.length(); i++) {
                    InAppItem item = new InAppItem();
                    JSONObject data = array.getJSONObject(i);
                    // Every entry needs all three keys; one missing key aborts with a parse error,
                    // and items already added stay in the list passed in.
                    item.itemId = data.getString("in_app_item_id");
                    item.purchaseData = data.getString("purchase_data");
                    item.signature = data.getString("signature");
                    items.add(item);
                }
                // continuation_token があれば続きを取得
                if (json.has("continuation_token")) {
                    // Another network request is made here, so onItemsLoaded waits until a page
                    // arrives without continuation_token.
                    checkPurchaseItems(activity, heading, cancellable, publicKey, iaiToken, nonce, json.getString("continuation_token"),  items, callback);
                }
                else {
                    callback.onItemsLoaded(items);
                }
            }
        }catch (JSONException e) {
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }


    /**
     * A reply without a "nonce" string, or one that is not JSON at all, is reported as a parse
     * error with the raw response appended.
     */
    private static void parseNonce(Context context, String response, NonceCallback callback){
        try {
            JSONObject json = new JSONObject(response);
            String nonce = json.getString("nonce");
            callback.onNonceLoaded(nonce);
        }catch (JSONException e) {
            callback.onError("受信データの解析に失敗しました。" + response);
        }
    }

    /**
     * The detail object is created once and each array entry overwrites its fields, so the last
     * entry wins. An empty in_app_items array still calls onDetailLoaded, with null strings and a
     * price of 0.
     */
    private static void parseItemDetail(String response, ItemDetailCallback callback){
        ItemDetail detail = new ItemDetail();
        try {
            JSONObject json = new JSONObject(response);
            if( json.has("error") ) {
                // Server errors keep the server's own numeric code, unlike transport and parse
                // failures, which use 0.
                callback.onError(json.getInt("error"), json.getString("error_description"));
            } else {
                JSONArray array = json.getJSONArray("in_app_items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    detail.itemId = data.getString("in_app_item_id");
                    detail.itemName = data.getString("in_app_item_name");
                    detail.description = data.getString("description");
                    detail.price = data.getInt("price");
                }
                callback.onDetailLoaded(detail);
            }
        }catch (JSONException e) {
            callback.onError(0, "受信データの解析に失敗しました。" + response);
        }
    }

}
