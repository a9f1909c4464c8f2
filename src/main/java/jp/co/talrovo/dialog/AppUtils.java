package jp.co.talrovo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * ライブラリユーティリティ
 *
 */
public class AppUtils {

	/**
	 * Gates every logWithTag call; while false nothing is logged. showDebugWarnings also reads it.
	 */
	public static boolean debug = false;	//デバッグ出力

	public static String libName = "VALib (Android)";	//ライブラリ名

	/**
	 * The standard dialogs use this base plus 1 (OK), 2 (OK-Cancel) and 3 (progress). For example,
	 * base 100 reserves IDs 101–103, so those must not clash with the activity's own dialog IDs.
	 */
	public static int dialogIdBase = 0;	//ダイアログの ID のベース値
	/**
	 * init and both resetAndShow methods set this back to null. While it is null, IDs outside the
	 * three standard ones yield no dialog.
	 */
	private static DialogProvider dialogProvider = null;	//ダイアログプロバイダ
	/**
	 * Each showOkDialog call replaces this. The OK button calls whatever listener is stored when
	 * it is pressed, not the one stored when the dialog was built.
	 */
	private static OkListener okListener = null;			//標準ダイアログのリスナ
	private static OkCancelListener okCancelListener = null;	//標準ダイアログのリスナ
	/**
	 * Non-null while the progress dialog counts as shown. showProgress uses it to choose between
	 * showing the dialog and only changing its text.
	 */
	public static ProgressDialog progressDialog = null;	//プログレスダイアログ
	public static boolean cancelRequested = false;		//キャンセルがリクエストされたか

	/**
	 * Static, so it outlives any single fragment. ConfirmDialogFragment reads it at click time, so
	 * the latest showWithListener call wins. A button click clears it.
	 */
	public static ConfirmDialogFragment.ButtonListener fragmentListener = null;

	public static int requestCode = 0;

	/**
	 * OK-Cancel 時のコールバック
	 *
	 */
	public interface OkCancelListener {
		
		public void onPositive();
		
		public void onNegative();
	}


	/**
	 * OK 時のコールバック
	 *
	 */
	public interface OkListener {
		
		public void onPositive();
	}

	/**
	 * ショートカット情報
	 *
	 */
	public static class ShortcutInfo {
	
		public String className;	//クラス名
		public String name;			//ショートカット名
		public int iconResource;	//アイコンのリソース ID
	}
	
	
	/**
	 * ダイアログを提供するインターフェース
	 *
	 */
	public interface DialogProvider {
		
		//ダイアログを生成
		public Dialog createDialog(int id, Bundle args);
		
		//実際に表示する前にダイアログを準備
		public void prepareDialog(int id, Dialog dialog, Bundle args);
	}


	/**
	 * ライブラリを初期化
	 *
	 * @param context コンテキスト
	 * @param dialogIdBase ダイアログ ID のベース値
	 * @param requestCode リクエストコード
	 * @param shortcutInfo ショートカット情報（null なら作成しない）
	 */
	public static void init(Context context, int dialogIdBase, int requestCode, ShortcutInfo shortcutInfo) {

		//アプリケーションコンテキストを取得
		Context c = context.getApplicationContext();

		//最初にダイアログ ID のベースを登録
		AppUtils.dialogIdBase = dialogIdBase;

		//フィールドを初期化
		dialogProvider = null;
		// Drop the listeners from a previous init.
		okListener = null;
		okCancelListener = null;

		// Progress restarts as not shown and not cancelling.
		progressDialog = null;
		cancelRequested = false;

		//リクエストコードを保持
		AppUtils.requestCode = requestCode;
		
		//デバッグ時のチェック
		showDebugWarnings(c);

		//ショートカットを作成
		createShortcut(c, shortcutInfo);
		
	}


	/**
	 * 標準ダイアログを生成
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 * @param args ダイアログに渡す引数
	 * @return 生成したダイアログ（該当なしなら null）.
	 */
	public static Dialog createDialog(Activity activity, int id, Bundle args) {

		Dialog dialog;

		// The three standard IDs are fixed offsets from dialogIdBase; every other ID goes to the
		// provider.
		if (id == dialogIdBase + 1) {

			//OK ダイアログ（タイトルとメッセージは prepareDialog() で設定）
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// Back does not close it, so it ends only through its button and the listener.
			builder.setCancelable(false);
			// Placeholder text, so the title and message views exist; prepareDialog puts in the
			// real text before each show.
			builder.setTitle("dummy");
			builder.setMessage("dummy");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {

					// Reads the field at click time, so this is the listener of the latest
					// showOkDialog.
					okListener.onPositive();
				}
			});
			dialog = builder.create();
		}
		else if (id == dialogIdBase + 2) {

			//OK-Cancel ダイアログ（タイトルとメッセージは prepareDialog() で設定）
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("dummy");
			builder.setMessage("dummy");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {

					okCancelListener.onPositive();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {

					okCancelListener.onNegative();
				}
			});
			dialog = builder.create();
		}
		else if (id == dialogIdBase + 3) {

			//プログレスダイアログ
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("dummy");
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		else {

			//それ以外はプロバイダに任せる
			dialog = (dialogProvider != null) ? dialogProvider.createDialog(id, args) : null;
		}

		// null when the ID is not standard and no provider is set.
		return dialog;
	}


	/**
	 * 表示する前に標準ダイアログを準備
	 *
	 * @param id ダイアログ ID
	 * @param dialog ダイアログ
	 * @param args ダイアログに渡す引数
	 */
	public static void prepareDialog(int id, Dialog dialog, Bundle args) {

		// Runs on every show, including when the Activity reuses its cached dialog, so text from
		// args replaces the previous call's. Null args or null entries keep the current text.
		if (id == dialogIdBase + 1 && args != null) {

			String title = args.getString("title");
			String message = args.getString("message");
			if (title != null) dialog.setTitle(title);
			if (message != null) ((AlertDialog) dialog).setMessage(message);
		}

		if (id == dialogIdBase + 2) {

			if (args != null) {

				String title = args.getString("title");
				String message = args.getString("message");
				if (title != null) dialog.setTitle(title);
				if (message != null) ((AlertDialog) dialog).setMessage(message);
			}
		}
		else if (id == dialogIdBase + 3) {

			// The Activity may pass back a dialog it kept from an earlier show, so the field is
			// pointed at the one actually displayed.
			progressDialog = (ProgressDialog) dialog;

			if (args != null) {

				String message = args.getString("message");
				if (message != null) progressDialog.setMessage(message);
			}
		}
		else if (dialogProvider != null) {

			dialogProvider.prepareDialog(id, dialog, args);
		}
	}


	/**
	 * 指定時間スリープ
	 *
	 * @param millis ミリ秒
	 */
	public static void sleep(long millis) {

		// An interrupt cuts the sleep short and is ignored; the caller cannot tell from the
		// return.
		try {

			Thread.sleep(millis);
		}
		catch (InterruptedException e) {

		}
	}


	/**
	 * 標準のメッセージダイアログ（OK）を表示
	 *
	 * @param activity アクティビティ
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージ
	 * @param listener コールバックのリスナ
	 */
	public static void showOkDialog(Activity activity, String title, String message, OkListener listener) {

		logDebug("show_ok_dialog()");

		//リスナを保持
		okListener = listener;
		
		//ダイアログを表示
		Bundle args = new Bundle();
		// These keys must match the ones prepareDialog reads.
		args.putString("title", title);
		args.putString("message", message);

		resetAndShowDialog(activity, dialogIdBase + 1, args);
	}


	/**
	 * 標準のメッセージダイアログ（OK-Cancel）を表示
	 *
	 * @param activity アクティビティ
	 * @param title ダイアログのタイトル
	 * @param message ダイアログのメッセージ
	 * @param listener コールバックのリスナ
	 */
	public static void showOkCancelDialog(Activity activity, String title, String message, OkCancelListener listener) {

		logDebug("show_ok_cancel_dialog()");

		//リスナを保持
		okCancelListener = listener;

		//ダイアログを表示
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		
		resetAndShowDialog(activity, dialogIdBase + 2, args);
	}	
	
	
	public static void showProgress(Activity activity, String message) {

		// Only the first call shows the dialog; later calls while it is up just change the text.
		if (progressDialog == null) {
			
			cancelRequested = false;

			Bundle args = new Bundle();
			args.putString("message", message);
			
			resetAndShowDialog(activity, dialogIdBase + 3, args);
		}
		else {
		
			progressDialog.setMessage(message);
		}
	}

	/**
	 * Shows the progress dialog with a cancelling message, only while cancelRequested is set.
	 */
	public static void showProgressCancelling(Activity activity) {
		
		if (cancelRequested) {
			
			Bundle args = new Bundle();
			args.putString("message", "処理をキャンセル中…。");
			
			resetAndShowDialog(activity, dialogIdBase + 3, args);
		}
	}
	
	
	/**
	 * Unlike endProgress, this leaves cancelRequested as it is.
	 */
	public static void dismissProgress(Activity activity) {

		// The field is cleared first so a later showProgress shows the dialog again.
		if (progressDialog != null) {
			
			progressDialog = null;
			// Guarded by the field check, as Activity.dismissDialog throws for an ID that was
			// never shown.
			dismissDialogById(activity, dialogIdBase + 3);
		}
	}
	
	public static void endProgress(Activity activity) {

		cancelRequested = false;
		
		if (progressDialog != null) {
			
			progressDialog = null;
			dismissDialogById(activity, dialogIdBase + 3);
		}
	}

	/**
	 * Forgets the progress state without touching any dialog.
	 */
	public static void resetProgress() {

		progressDialog = null;
		cancelRequested = false;
	}
	
	
	/**
	 * プラットフォーム固有のデバイス ID を取得
	 *
	 * @param c コンテキスト
	 * @return プラットフォーム固有のデバイス ID.
	 * @throws NoSuchAlgorithmException 
	 */
	public static String getDeviceId(Context c) throws NoSuchAlgorithmException {

		//Android ID 取得
		String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Missing parts count as empty, so a digest is still produced.
		if (androidId == null) androidId = "";

		//端末のシリアル ID 取得
		String serialId = Build.SERIAL;
		if (serialId == null) serialId = "";
		
		//ID を連結
		String deviceId = androidId + serialId;
		
		//ID を MD5 digest 化
		MessageDigest md = MessageDigest.getInstance("MD5");
		if (md != null) {
			
			md.update(deviceId.getBytes(), 0, deviceId.length());
			byte[] d = md.digest();
			
			deviceId = "";
			// Two hex digits per byte with a leading zero, e.g. 0x0A gives "0a". The 16-byte MD5
			// gives 32 characters.
			for (int i = 0; i < d.length; i++) {
			
				//UNSIGNED 返し
				int v = d[i] &0xff;
				
				//文字列化
				if (v <= 0x0f) deviceId += "0";
				deviceId += Integer.toHexString(v);
			}
			
			// Hex digits contain no "i", so the default locale cannot change the result here.
			deviceId = deviceId.toUpperCase(Locale.getDefault());
		}

		return deviceId;
	}


	/**
	 * 文字ストリームからの読み込み
	 *
	 * @param is 文字ストリーム
	 * @return 文字ストリームの内容.
	 * @throws IOException 読み込みエラー
	 */
	public static String readStream(InputStream is) throws IOException {
		
		//変数
		BufferedReader reader = null;	//ファイルの読み込み
		String result = "";

		// Lines are joined without their terminators, e.g. "a\nb\r\n" reads back as "ab". Closing
		// the reader also closes is.
		try {
			
			//ストリーム読み込みクラス生成
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			//読み込み
			String line;
			while ((line = reader.readLine()) != null) result += line;
		}
		finally {
			
			//クローズ
			if (reader != null) {
			
				reader.close();
			}
		}
		
		return result;
	}


	/**
	 * Digest 結果を Hex へ変換
	 *
	 * @param md Digest クラス
	 * @return Digest 結果の Hex 値（大文字）.
	 */
	public static String digestToHex(MessageDigest md) {

		//digest を取得
		byte[] digest = md.digest();
		
		//文字列バッファ
		StringBuffer sb = new StringBuffer(digest.length * 2);

		//hex へ変換
		for (int i = 0; i < digest.length; i++) {
			
			// Masking keeps negative bytes in the range 0–255, e.g. (byte)0xF3 gives "f3" and not
			// "fffffff3".
			String h = Integer.toHexString(digest[i] & 0xFF);
			if (h.length() == 1) sb.append("0");
			sb.append(h);
		}
		
		// Upper case, whereas sha1Hex, sha256Hex and the hmac helpers return lower case.
		return sb.toString().toUpperCase();
	}


	/**
	 * データの SHA1 を取得
	 *
	 * @param data データ
	 * @return SHA1 の値 (Hex).
	 * @throws NoSuchAlgorithmException SHA-1 digest の計算に失敗。
	 */
	public static String sha1Hex(byte[] data) throws NoSuchAlgorithmException {

		//計算
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// A null data throws NullPointerException here.
		sha1.update(data, 0, data.length);

		//SHA-1 Digest 取得
		byte[] d = sha1.digest();

		//Hex へ変換
		String result = "";
		// 40 lowercase hex characters for the 20-byte digest.
		for (int i = 0; i < d.length; i++) {
		
			//UNSIGNED 返し
			int v = d[i] &0xff;
			
			//文字列化
			if (v <= 0x0f) result += "0";
			result += Integer.toHexString(v);
		}

		return result;
	}


	/**
	 * 文字列の SHA1 を取得
	 *
	 * @param input データ文字列
	 * @return SHA1 の値 (Hex).
	 * @throws NoSuchAlgorithmException SHA-1 digest の計算に失敗。
	 */
	public static String sha1Hex(String input) throws NoSuchAlgorithmException {

		//計算
		return sha1Hex(input.getBytes());
	}

	/**
	 * Base64 でデータをエンコード
	 *
	 * @param input データ
	 * @return Base64 エンコード文字列.
	 */
	public static String base64Encode(byte[] input) {
		
		//エンコード
		return Base64.encodeToString(input, Base64.DEFAULT);
	}


	/**
	 * Base64 データのデコード
	 *
	 * @param input データ
	 * @return Base64 デコード.
	 */
	public static byte[] base64Decode(String input) {
		
		//デコード
		return Base64.decode(input, Base64.DEFAULT);
	}


	/**
	 * URLEncode 済みの文字列の取得
	 *
	 * @param input データ
	 * @return URLEncode 済みの文字列.
	 * @throws UnsupportedEncodingException 
	 */
	public static String urlEncode(String input) throws UnsupportedEncodingException {

		//デフォルトの URLEncoder は * を変換せず空白を + にするので、手動で置換
		return URLEncoder.encode(input, "utf-8").replace("*", "%2A").replace("+", "%20");
	}

	
	/**
	 * URLDecode した文字列を取得
	 *
	 * @param input 	URLEncode 済みの文字列
	 * @return 			URLDecode 済みの文字列
	 * @throws UnsupportedEncodingException 
	 */
	public static String urlDecode(String input) throws UnsupportedEncodingException {

		// Both "+" and "%20" decode to a space.
		return URLDecoder.decode(input, "utf-8");
	}
	

	/**
	 * ファイルの読み込み
	 *
	 * @param path 保存パス
	 * @return ファイルの内容.
	 * @throws IOException ファイルの読み込みエラー
	 */
	public static String readFile(String path) throws IOException {
		
		//変数
		FileInputStream fis = null;		//ファイル読み込み
		String result;

		// Read as UTF-8, and readStream drops the line breaks.
		try {
			
			//ファイルを開く
			File file = new File(path);
			fis = new FileInputStream(file);

			//読み込み
			result = readStream(fis);
		}
		finally {
			
			//クローズ
			if (fis != null) {
			
				// readStream has already closed fis through its reader; a second close has no
				// effect.
				fis.close();
			}
		}
		

		return result;
	}


	/**
	 * ファイルの書き出し
	 *
	 * @param path 保存パス
	 * @param value 文字列
	 * @throws IOException ファイルの書き出しエラー
	 */
	public static void writeFile(String path, String value) throws IOException {
		
		//保存用ディレクトリがあることを保証
		File file = new File(path);
		// path needs a directory part, because getParentFile() returns null for a bare file name.
		file.getParentFile().mkdirs();

	    //ファイル書き出し
        FileOutputStream fos = new FileOutputStream(path);
        OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");

        //書き込み
        try {
            osw.write(value);
        }
        finally {
            //クローズ
            osw.close();
        }
	}

	
	/**
	 * ファイルが存在するか判定
	 *
	 * @param path 保存パス
	 * @return ファイルの存在.
	 */
	public static boolean fileExists(String path) {
		
		File file = new File(path);
		
		return file.exists();
	}
	

	/**
	 * ファイルを削除
	 *
	 * @param path 保存パス
	 */
	public static void deleteFile(String path) {
		
		File file = new File(path);
		
		// The boolean result is ignored, so a missing file is not reported.
		file.delete();
	}

	
	/**
	 * データの HMAC-SHA1 を取得
	 *
	 * @param data データ
	 * @param key 認証値
	 * @return HMAC-SHA1 の値 (Hex)
	 * @throws NoSuchAlgorithmException hmac sha1 digest の計算に失敗。
	 * @throws InvalidKeyException 無効なキーが指定された。
	 */
	public static String hmacSha1Hex(byte[] data, String key) throws InvalidKeyException, NoSuchAlgorithmException {

		//秘密鍵生成
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "hmacSHA1");

		//計算
		Mac mac = Mac.getInstance("hmacSHA1");
		mac.init(signingKey);

		//HMAC SHA-1 Digest 取得
		byte[] d = mac.doFinal(data);
		
		//Hex へ変換
		String result = "";
		// 40 lowercase hex characters.
		for (int i = 0; i < d.length; i++) {
			
			//UNSIGNED 返し
			int v = d[i] &0xff;
			
			//文字列化
			if (v <= 0x0f) result += "0";
			result += Integer.toHexString(v);
		}
		
		return result;
	}
	

	/**
	 * データの SHA256 を取得
	 *
	 * @param data データ
	 * @return SHA256 の値 (Hex)
	 * @throws NoSuchAlgorithmException SHA256 digest の計算に失敗。
	 */
	public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {

		//計算
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		sha256.update(data, 0, data.length);

		//SHA256 値を取得
		byte[] d = sha256.digest();

		//Hex へ変換
		String result = "";
		// 64 lowercase hex characters for the 32-byte digest.
		for (int i = 0; i < d.length; i++) {
		
			//UNSIGNED 返し
			int v = d[i] &0xff;
			
			//文字列化
			if (v <= 0x0f) result += "0";
			result += Integer.toHexString(v);
		}

		return result;
	}


	/**
	 * 文字列の SHA256 を取得
	 *
	 * @param input データ文字列
	 * @return SHA256 の値 (Hex).
	 * @throws NoSuchAlgorithmException SHA256 digest の計算に失敗。
	 */
	public static String sha256Hex(String input) throws NoSuchAlgorithmException {
		
		return sha256Hex(input.getBytes());
	}

	
	/**
	 * データの HMAC-SHA256 を取得
	 *
	 * @param data データ
	 * @param key 認証値
	 * @return HMAC-SHA256 の値 (Hex)
	 * @throws NoSuchAlgorithmException HMAC-SHA256 digest の計算に失敗。
	 * @throws InvalidKeyException 無効なキーが指定された。
	 */
	public static String hmacSha256Hex(byte[] data, String key) throws InvalidKeyException, NoSuchAlgorithmException {
		
		//秘密鍵生成
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "hmacSHA256");

		//計算
		Mac mac = Mac.getInstance("hmacSHA256");
		mac.init(signingKey);

		//HMAC SHA-256 Digest 取得
		byte[] d = mac.doFinal(data);
		
		//Hex へ変換
		String result = "";
		// 64 lowercase hex characters.
		for (int i = 0; i < d.length; i++) {
			
			//UNSIGNED 返し
			int v = d[i] &0xff;
			
			//文字列化
			if (v <= 0x0f) result += "0";
			result += Integer.toHexString(v);
		}
	
		return result;
	}


	/**
	 * データの圧縮
	 *
	 * @param data 元データ
	 * @return 圧縮済みデータ.
	 * @throws IOException 圧縮に失敗。
	 */
	public static byte[] gzipCompress(byte[] data) throws IOException {

		//ストリームを生成
		ByteArrayInputStream bais = null;
		ByteArrayOutputStream baos = null;
		GZIPOutputStream gzos = null;

		try {
			
			//ストリームを生成
			bais = new ByteArrayInputStream(data);
			// The finally block closes the streams in reverse order of creation.
			baos = new ByteArrayOutputStream(1024);
			gzos = new GZIPOutputStream(baos);

			//圧縮
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 only at the end of data; with a 1024-byte buffer it never returns 0.
			while ((read = bais.read(buffer)) >= 0) {
				
				gzos.write(buffer, 0, read);
			}
			// finish() writes the gzip trailer into baos. Taking the bytes before it would cut off
			// the end of the stream.
			gzos.finish();

			return baos.toByteArray();
		}
		finally {
			
			if (gzos != null) gzos.close();
			if (baos != null) baos.close();
			if (bais != null) bais.close();
		}
	}

	
	/**
	 * データの展開
	 *
	 * @param data 圧縮済みデータ
	 * @return 展開データ.
	 * @throws IOException 展開に失敗。
	 */
	public static byte[] gzipDecompress(byte[] data) throws IOException {

		ByteArrayInputStream bais = null;
		GZIPInputStream gzis = null;
		ByteArrayOutputStream baos = null;

		try {
			
			//ストリームを生成
			bais = new ByteArrayInputStream(data);
			// The constructor reads the gzip header, so data that is not gzip throws IOException
			// here.
			gzis = new GZIPInputStream(bais);
			baos = new ByteArrayOutputStream(1024);

			//展開
			byte[] buffer = new byte[1024];
			int read;
			// The output has no size limit; it grows to the full expanded size.
			while ((read = gzis.read(buffer)) >= 0) {
				
				baos.write(buffer, 0, read);
			}
			
			return baos.toByteArray();
		}
		finally {
			
			if (baos != null) baos.close();
			if (gzis != null) gzis.close();
			if (bais != null) bais.close();
		}
	}


	/**
	 * RSA の暗号化
	 *
	 * @param keyData 公開鍵
	 * @param data 元データ
	 * @return 暗号化済みデータ.
	 * @throws InvalidKeyException 鍵が異常。
	 * @throws NoSuchAlgorithmException アルゴリズムが見つからない。
	 * @throws InvalidKeySpecException 鍵が異常。
	 * @throws BadPaddingException パディング異常。
	 * @throws IllegalBlockSizeException ブロックサイズが無効。
	 * @throws NoSuchPaddingException パディング指定無効。
	 */
	public static byte[] rsaEncrypt(byte[] keyData, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		
		//公開鍵作成
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyData);
		// keyData must be a DER X.509 SubjectPublicKeyInfo encoding.
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(spec);

		//暗号化
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// PKCS#1 v1.5 padding takes 11 bytes, so data may be at most the modulus size minus 11.
		// For a 2048-bit key that is 256 - 11 = 245 bytes; longer input throws
		// IllegalBlockSizeException.
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		
		return cipher.doFinal(data);
	}


	/**
	 * 指定パスのファイルシステムの空き容量を取得
	 *
	 * @param path パス
	 * @return 空き容量（Byte）.
	 */
	public static long getAvailableBytes(String path) {

		//ファイルシステムの情報を取得
		StatFs stat = new StatFs(path);
		// Both values are held as long before multiplying, so the product does not overflow int.
		// For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000.
		long block = stat.getAvailableBlocks();
		long block_size = stat.getBlockSize();

		return block * block_size;
	}


	/**
	 * Png 形式でバイナリをファイルに保存
	 *
	 * @param path 保存パス
	 * @param data バイトデータ
	 * @param width 画像幅
	 * @param height 画像高さ
	 * @return 成功ならば 1.
	 */
	public static int saveBitmapPng(String path, byte[] data, int width, int height) {
		
		// Returns 0 only when the file cannot be opened; other exceptions reach the caller.
		int result = 0;

		//ファイルを生成
		File file = new File(path);
		
		FileOutputStream os = null;

		// data must hold at least width × height × 4 bytes of ARGB_8888 pixels (e.g. 100 × 50
		// needs 20,000), or copyPixelsFromBuffer throws. PNG ignores the quality argument.
		try {
			
			//アウトプットストリームを生成
            os = new FileOutputStream(file);

            //バイト配列をラップ
            ByteBuffer buffer = ByteBuffer.wrap(data);

            //Bitmap を生成
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            //Bitmap を設定
            bitmap.copyPixelsFromBuffer(buffer);

            //ファイルに書き出し
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            
            result = 1;
        }
        catch (FileNotFoundException e) {

        }
        finally {

        	if (os != null) {
        	
        		try {
        			
					os.close();
				} 
        		catch (IOException e) {
					
				}
        	}
        }

		return result;
	}


	/**
	 * Jpeg 形式でバイナリをファイルに保存
	 *
	 * @param path 保存パス
	 * @param data バイトデータ
	 * @param width 画像幅
	 * @param height 画像高さ
	 * @param quality 品質
	 * @return 成功ならば 1.
	 */
	public static int saveBitmapJpeg(String path, byte[] data, int width, int height, int quality) {
		
		int result = 0;

		//ファイルを生成
		File file = new File(path);
		
		FileOutputStream os = null;

		// Same pixel layout rule as saveBitmapPng; quality runs 0–100.
		try {
			
			//アウトプットストリームを生成
            os = new FileOutputStream(file);

            //バイト配列をラップ
            ByteBuffer buffer = ByteBuffer.wrap(data);

            //Bitmap を生成
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            //Bitmap を設定
            bitmap.copyPixelsFromBuffer(buffer);

            //ファイルに書き出し
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            
            result = 1;
        }
        catch (FileNotFoundException e) {

        }
        finally {

        	if (os != null) {
        	
        		try {
        			
					os.close();
				} 
        		catch (IOException e) {
					
				}
        	}
        }

		return result;
	}


	/**
	 * ダイアログを表示
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 */
	private static void showDialogById(Activity activity, int id) {

		// The Activity creates the dialog for an ID once and reuses it. createDialog runs only the
		// first time, prepareDialog on every show.
		activity.showDialog(id);
	}


	/**
	 * ダイアログプロバイダを解除してダイアログを表示
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 */
	public static void resetAndShowDialogById(Activity activity, int id) {

		//最初に初期化
		AppUtils.dialogProvider = null;

		// The provider is cleared first, so this ID is handled without it.
		showDialogById(activity, id);
	}


	/**
	 * ダイアログを消去
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 */
	public static void dismissDialogById(Activity activity, int id) {

		// The dialog stays cached for the next show; removeDialogById discards it.
		activity.dismissDialog(id);
	}


	/**
	 * ダイアログを削除
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 */
	public static void removeDialogById(Activity activity, int id) {

		// The next show of this ID calls createDialog again.
		activity.removeDialog(id);
	}

	
	
	/**
	 * ダイアログを表示
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 * @param args ダイアログに渡す引数
	 */
	private static void showDialogWithArgs(Activity activity, int id, Bundle args) {

		activity.showDialog(id, args);
	}

	
	/**
	 * ダイアログプロバイダを解除してダイアログを表示
	 *
	 * @param activity アクティビティ
	 * @param id ダイアログ ID
	 * @param args ダイアログに渡す引数
	 */
	public static void resetAndShowDialog(Activity activity, int id, Bundle args) {

		//最初に初期化
		AppUtils.dialogProvider = null;

		// The provider is cleared first, so a non-standard ID gets no dialog from it.
		showDialogWithArgs(activity, id, args);
	}

	/**
	 * ログ出力
	 *
	 * @param message メッセージ
	 */
	public static void logDebug(String message) {

		logWithTag("[VALib]", message);
	}
	

	/**
	 * Tag つきのログ出力
	 *
	 * @param tag タグ
	 * @param message メッセージ
	 */
	public static void logWithTag(String tag, String message) {
		
		// Logs at error level. null is replaced because Log cannot print a null message.
		if (debug) Log.e(tag, (message != null) ? message : "(null)");
	}


	/**
	 * デバッグ時の警告を表示
	 *
	 * @param c コンテキスト
	 */
	private static void showDebugWarnings(Context c) {
		
		String message = "";
		
		//Manifest の情報を取得
		PackageManager pm = c.getPackageManager();

		//デバッグ中かを確認
		if (AppUtils.debug) {
			
			message += "- デバッグ中です。\n";
		}

		//Manifest のフラグを確認
		try {
			
			// Checks the debuggable flag of the installed manifest.
			if ((pm.getApplicationInfo(c.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE) {
			
				message += "- manifest のデバッグフラグが ON になっています。\n";
			}
		} 
		catch (PackageManager.NameNotFoundException e) {
			
		}
		
		//難読化されているか確認
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		if (stack[2].getMethodName().indexOf("heckpac") != -1) {
		
			message += "- 難読化されていません。\n";
		}
		
		//デバッグ中メッセージを標準画面に表示
		if (!message.equals("")) {			
			
			// Shown only when at least one check added a line.
			Toast.makeText(c, message, Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * デフォルトのランチャーにアプリのショートカットを登録
	 *
	 * @param context コンテキスト
	 * @param shortcutInfo ショートカット情報
	 */
	public static void createShortcut(Context context, ShortcutInfo shortcutInfo) {
		
		if (shortcutInfo != null) {
		
			//ショートカットを作成済みかを取得
			SharedPreferences pref = context.getSharedPreferences("VAMarketPref", Activity.MODE_PRIVATE);
			// Makes this a once-per-install action. The flag is saved after the broadcast without
			// knowing whether the launcher accepted it.
			boolean created = pref.getBoolean("create_shortcut", false);

			if (!created) {
			
				//インテントの生成
				Intent appIntent = new Intent(Intent.ACTION_MAIN);
				appIntent.setClassName(context, shortcutInfo.className);
		
				//ショートカット用インテント生成
				Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		
				//アプリケーションをキックするインテントの設定
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
		
				//ショートカット名の設定
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutInfo.name);
		
				//ショートカットの重複作成を防止
				shortcutIntent.putExtra("duplicate", false);
		
				//ショートカットアイコンの設定
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, shortcutInfo.iconResource));
				
				//ショートカットの生成
				context.sendBroadcast(shortcutIntent);

				//ショートカットの作成済みフラグを保存
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("create_shortcut", true);
				// apply() writes to disk asynchronously, but the flag is visible in memory at
				// once.
				editor.apply();
			}
		}
	}

	
	/**
	 * クリップボードにコピー
	 *
	 * @param context コンテキスト
	 * @param text テキスト
	 */
	public static void copyToClipboard(Context context, String text) {
		
		// android.content.ClipboardManager extends this class, so the cast holds on every API
		// level.
		ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
	}
}
