/*
 * Holds the server endpoint strings, each built by concatenation from one base URL, plus a size
 * constant and a helper that turns device identifiers into an identifier string for the device.
 * The helper joins the Android ID, the build serial and, on one device model only, the telephony
 * device id. It then MD5-hashes that text and returns the digest as uppercase hex.
 */
package jp.co.talrovo.vaanigemalib;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class AppConfig {
	// paths
	public static String baseUrl = "https://store.example/";
	public static String chargeUrl = baseUrl + "/charge/";
	/**
	 * Each endpoint below is concatenated once, at class initialisation, so reassigning baseUrl or
	 * apiUrl later does not change strings already built from them.
	 */
	public static String apiUrl = baseUrl + "api/";
	public static String nonceUrl = apiUrl + "iai/3/nonce";
	public static String versionUpUrl = apiUrl + "iai/3/version_up";
	public static String purchaseProductUrl = apiUrl + "iai/3/purchase/product";
	public static String purchaseInAppItemUrl = apiUrl
			+ "iai/3/purchase/in_app_item";
	public static String inAppItemsUrl = apiUrl + "iai/3/in_app_items";
	public static String inAppItemPurchaseUrl = apiUrl
			+ "iai/3/purchase/in_app_item";
	public static String consumeItemUrl = apiUrl
			+ "iai/3/purchase/in_app_item/consume";

	// parameters
	public static int maxSizeBytes = 1024 * 1024 * 1024;

	/**
	 * デバイスにユニークな文字列を取得します
	 * 
	 * @param context
	 *            コンテキスト
	 * @return デバイスにユニークな文字列
	 * @throws NoSuchAlgorithmException
	 */
	public static String getDeviceHash(final Context context)
			throws NoSuchAlgorithmException {
		// Each missing identifier is replaced by an empty string, so the concatenated text never
		// contains the word "null".
		String android_id = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (android_id == null) {
			android_id = "";
		}
		String serial_no = Build.SERIAL;
		if (serial_no == null) {
			serial_no = "";
		}
		String device_id = "";
		// 「SC-02B」の場合のみ端末IDを加える
		if (Build.DEVICE.equals("SC-02B")) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			device_id = tm.getDeviceId();
			if (device_id == null) {
				device_id = "";
			}
		}
		String text = android_id + serial_no + device_id;
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		if (md5 != null) {
			md5.update(text.getBytes(), 0, text.length());
			byte[] message = md5.digest();
			StringBuilder digest_hex = new StringBuilder();
			// Each byte is masked to 0..255 and written as two hex digits, with a leading zero for
			// values up to 0xF. For example, 0x0A becomes "0a", so the 16-byte digest gives 32
			// characters before uppercasing.
			for (int i = 0; i < message.length; i++) {
				int tmp = message[i] & 0xff;
				if (tmp <= 0xF) {
					digest_hex.append("0");
				}
				digest_hex.append(Integer.toHexString(tmp));
			}
			text = digest_hex.toString().toUpperCase(Locale.getDefault());
		}
		return text;
	}
}
