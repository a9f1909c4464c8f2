/*
 * Connects a caller that passes plain ints, strings and byte arrays to Android platform services
 * and to the shared KineticEngine. Some methods answer directly from platform APIs: files, display
 * metrics, build fields, connectivity, hashing and AES. The rest forward to the engine, often
 * turning int flags into booleans, where 0 means false and any other value means true. Calls that
 * touch views, dialogs or window flags are posted to engine.activity's UI thread, so they return
 * before that work runs. The only state kept here is a map of incremental MD5 digests keyed by
 * engine-issued ids, used in the order md5_init, md5_append, md5_to_hex_string, md5_free.
 */
package jp.co.talrovo.kineticlib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.methods.HttpUriRequest;

import jp.co.talrovo.dialog.AppUtils;

public class KineticJavaInterface
{
	/**
	 * Shared engine that receives forwarded calls; its context, activity, videoPlaying and
	 * videoView fields are also read or written directly by methods here.
	 */
	private KineticEngine engine = null;
	/**
	 * Maps a handle id to an in-progress MD5 digest; md5_init adds entries and md5_free removes
	 * them.
	 */
	private HashMap<Integer, MessageDigest> m_md5_map = null;
	public KineticJavaInterface(KineticEngine engine)
	{
		this.engine = engine;
		m_md5_map   = new HashMap<Integer, MessageDigest>();
	}
	
	/**
	 * Returns 1 when the path names any existing file or directory, otherwise 0.
	 */
	public int CheckFileExist(String check_path)
	{
		int ret = 0;
		File file = new File(check_path);
		if(file.exists())
		{
			ret = 1;
		}
		return ret;
	}
	
	/**
	 * Copies the whole source file through a channel transfer, replacing any existing destination
	 * content; returns 1 on success or 0 after reporting the exception text through
	 * engine.reportError.
	 */
	public int CopyFile(String src_path, String dst_path)
	{
		int is_success = 1;
		File src_file   = new File(src_path);
		File dst_file   = new File(dst_path);
		try (FileInputStream  in  = new FileInputStream(src_file);
			FileOutputStream out = new FileOutputStream(dst_file))
		{
			FileChannel inChannel  = in.getChannel();
			FileChannel outChannel = out.getChannel();
			inChannel.transferTo (0, inChannel.size( ), outChannel);
			// try-with-resources closes both streams again on exit; a second close on these
			// streams has no effect.
			outChannel.close();
			inChannel.close();
			out.close();
			in.close();
			is_success = 1;
		}
		catch (FileNotFoundException e)
		{
			String err = "CopyFile に失敗しました。" + e.toString();
			engine.reportError(err);
			is_success = 0;
		}
		catch (IOException e)
		{
			String err = "CopyFile に失敗しました。" + e.toString();
			engine.reportError(err);
			is_success = 0;
		}
		return is_success;
	}
	
	/**
	 * mkdir creates only the last path segment, so this returns 0 when a parent is missing or the
	 * directory already exists, and 1 only when a new directory was made.
	 */
	public int CreateDirectory(String path)
	{
		int hr = 0;
		boolean ret;
		File dir = new File(path);
		ret = dir.mkdir();
		if(!ret)
		{
			hr = 0;
		}
		else
		{
			hr = 1;
		}
		return hr;
	}

	/**
	 * Returns the app-specific external files directory; getExternalFilesDir can return null,
	 * making toString throw, so on a first failure it logs, waits 100 ms and tries exactly once
	 * more, and a second failure propagates to the caller.
	 */
	public String GetActivityExternalFilesDir() throws InterruptedException
	{
		String path = "";
		try
		{
			path = engine.context.getExternalFilesDir(null).toString();
		}
		catch (Exception e)
		{
			AppUtils.logWithTag("[KineticJavaInterface]", "getExternalFilesDir に失敗したのでリトライします。");
			Thread.sleep(100);
			path = engine.context.getExternalFilesDir(null).toString();
		}
        return path;
	}

	public String GetEnvironmentExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().toString();
	}

	public void LOG( String str )
	{
		AppUtils.logWithTag("[KineticJavaInterface]", str);
	}

	/**
	 * Returns 1 when File.renameTo reports success, otherwise 0; no exception reaches the caller
	 * for a failed rename.
	 */
	public int RenameFile( String old_name, String new_name )
	{
		int hr = 0;
		boolean ret;
		File old_file = new File(old_name);
		File new_file = new File(new_name);
		ret = old_file.renameTo(new_file);
		if(!ret)
		{
			hr = 0;
		}
		else
		{
			hr = 1;
		}
		return hr;
	}

	/**
	 * Expects the layout aes_encrypt produces for a 16-byte IV mode: the first 16 bytes are the
	 * IV, the rest is ciphertext. For example, a 48-byte input splits into a 16-byte IV and a
	 * 32-byte body. Any crypto failure is logged and yields an empty array.
	 */
	public byte[] aes_decrypt(String key, byte[] byte_encrypt_text, String cipher_transformation)
	{
		byte[] byte_decrypt = new byte[0];
		// An input shorter than 16 bytes makes the next copyOfRange throw IllegalArgumentException
		// here, before the try, so it reaches the caller.
		byte [] iv_data = Arrays.copyOfRange(byte_encrypt_text, 0, 16);
		byte[] byte_body_data = Arrays.copyOfRange(byte_encrypt_text, 16, byte_encrypt_text.length);
		try
		{
			IvParameterSpec iv = new IvParameterSpec(iv_data);
			// The key string is turned into bytes with the platform default charset; AES accepts
			// only 16, 24 or 32 key bytes, and any other length raises InvalidKeyException.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance(cipher_transformation);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte_decrypt = cipher.doFinal(byte_body_data);
		}
		catch (NoSuchAlgorithmException e)
		{
			AppUtils.logDebug("NoSuchAlgorithmException: " + e.toString());
		}
		catch (NoSuchPaddingException e)
		{
			AppUtils.logDebug("NoSuchPaddingException: " + e.toString());
		}
		catch (InvalidKeyException e)
		{
			AppUtils.logDebug("InvalidKeyException: " + e.toString());
		}
		catch (IllegalBlockSizeException e)
		{
			AppUtils.logDebug("IllegalBlockSizeException: " + e.toString());
		}
		catch (BadPaddingException e)
		{
			AppUtils.logDebug("BadPaddingException: " + e.toString());
		} 
		catch (Exception e) 
		{
			AppUtils.logDebug("Exception: " + e.toString());
		}
		return byte_decrypt;
	}

	/**
	 * The cipher picks its own random IV when the transformation needs one, so the result is IV
	 * plus ciphertext. For example, CBC with PKCS5 padding turns 20 plaintext bytes into 32
	 * ciphertext bytes, giving 48 bytes in all. For ECB, getIV returns null and only the
	 * ciphertext is returned. A checked crypto failure returns an empty array.
	 */
	public byte[] aes_encrypt(String key, byte[] byte_raw_text, String cipher_transformation )
	{
		byte[] byte_encrypt = new byte[0];
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance(cipher_transformation);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte_encrypt = cipher.doFinal(byte_raw_text);
			// A mode with an IV puts it in front, the layout aes_decrypt reads.
			byte[] iv_data = cipher.getIV();
			if (iv_data != null)
			{
				byte[] byte_body_data = byte_encrypt;
				// copyOf widens the IV into a buffer of the full length, and arraycopy then writes
				// the ciphertext right after the IV bytes.
				byte_encrypt = Arrays.copyOf(iv_data, iv_data.length + byte_body_data.length);
				System.arraycopy(byte_body_data, 0, byte_encrypt, iv_data.length, byte_body_data.length);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (NoSuchPaddingException e)
		{
		}
		catch (InvalidKeyException e)
		{
		}
		catch (IllegalBlockSizeException e)
		{
		}
		catch (BadPaddingException e)
		{
		}
		return byte_encrypt;
	}

	/**
	 * @brief AppsFlyerのユーザーIDを取得します
	 * @return AppsFlyerのユーザーID
	 **/
	public String appsflyer_func_get_appsflyer_id() 
	{
		return engine.getAppsFlyerId();
	}

	/**
	 * @brief AppsFlyerのユーザーIDを設定します
	 * @param[in] customer_user_id ユーザーID
	 **/
	public void appsflyer_func_set_customoer_user_id( String customer_user_id ) 
	{
		engine.setAppsFlyerUserId( customer_user_id );
	}

	/**
	 * @brief AppsFlyerにイベントを送信します
	 * @param[in] event イベント名
	 * @param[in] event_values イベントの値
	 **/
	public void appsflyer_func_track_event( String event, final HashMap<String, Object> event_values) 
	{
		engine.logAppsFlyerEvent( event, event_values );
	}

	/**
	 * @brief AppsFlyerに達成レベルを送信します
	 * @param[in] level_values 達成レベルの値
	 **/
	public void appsflyer_func_track_event_level_achieved(final HashMap<String, Object> level_values) 
	{
		engine.logAchievedLevel( level_values );
	}

	public byte[] base_64_decode( String encoded_string ) 
	{
		return AppUtils.base64Decode(encoded_string);
	}

	public String base_64_encode( byte[] bytes_target )
	{
		return AppUtils.base64Encode(bytes_target);
	}

	/**
	 * Copies raw pixels in the bitmap's own config layout, with no header; an ARGB_8888 bitmap of
	 * 100x50 gives 20000 bytes. byte_to_bitmap decodes encoded images such as PNG or JPEG, so it
	 * cannot read this output back.
	 */
	public byte[] bitmap_to_byte_array( Bitmap bmp )
	{
		byte[] pixcels = null;
		int byte_count = bmp.getByteCount();
		pixcels = new byte[byte_count];
		bmp.copyPixelsToBuffer(ByteBuffer.wrap(pixcels));
		return pixcels;
	}

	public Bitmap byte_to_bitmap( byte[] byte_array )
	{
		// BitmapFactory returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length);
	}

	/**
	 * Both notification cancel methods call the same engine method.
	 */
	public void cancel_all_notification()
	{
		engine.cancelReservedNotification();
	}

	public void cancel_notification() 
	{
		engine.cancelReservedNotification();
	}

	/**
	 * Returns 1 while either the playing flag is set or a video view exists; play_movie sets the
	 * flag before the view is created on the UI thread.
	 */
	public int check_movie_is_alive() 
	{
		int ret = 0;
		if (engine.videoPlaying == true || engine.videoView != null)
		{
			ret = 1;
		}
		else
		{
			ret = 0;
		}
		return ret;
	}

	public int check_purchase(String key)
	{
		return engine.getBillingCode(key);
	}

	public int check_web_view()
	{
		return engine.isModalShowing() ? 1 : 0;
	}

	public void close_web_view()
	{
		engine.hideWebOverlayOnUi();
	}

	/**
	 * Clipboard access is posted to the UI thread, so the copy happens after this call returns.
	 */
	public void copy_text_to_clipboard(final String text)
	{
		engine.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				engine.copyTextToClipboard(text);
			}
		});
	}

	public void delete_cookie(String domain)
	{
		engine.deleteAllCookies(domain);
	}

	public void delete_cookie(String domain, String key)
	{
		engine.deleteCookie(domain, key);
	}

	/**
	 * Sends the text through engine.reportError, the same path CopyFile uses for its failures.
	 */
	public void disp_toast(String body)
	{
		engine.reportError(body);
	}

	/**
	 * The exception is thrown inside the posted Runnable, so this method returns normally and the
	 * crash happens later, when the UI thread runs it.
	 */
	public void exit_force()
	{
		// UIスレッドで例外を投げてアプリを強制終了させる
		engine.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				throw new NullPointerException();
			}
		});
	}

	public void finish_game()
	{
		engine.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				engine.finishActivity();
			}
		});
	}

	public void firebase_func_log_event( String event, final Bundle event_values ) 
	{
		engine.forwardToEventListener(event, event_values);
	}

	public void firebase_func_set_user_property( String property, String value ) 
	{
		engine.forwardToEventListenerPair(property, value);
	}

	public Context get_activity_context()
	{
		return engine.activity;
	}

	public String get_advertising_id(int generic_id)
	{
		return engine.getAdvertisingId(generic_id);
	}

	/**
	 * Returns versionName from the package manifest, or an empty string if the package lookup
	 * fails; versionName itself is null when the manifest declares none.
	 */
	public String get_app_version()
	{
		String version = "";
		try
		{
			PackageInfo info = engine.activity.getPackageManager().getPackageInfo(engine.activity.getPackageName(), 0);
			version = info.versionName; 
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return version;
	}

	/**
	 * Returns versionCode, or 0 if the package lookup fails.
	 */
	public int get_app_version_code()
	{
		int version_num = 0;
		try
		{
			PackageInfo info = engine.activity.getPackageManager().getPackageInfo(engine.activity.getPackageName(), 0);
			version_num = info.versionCode; 
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		return version_num;
	}

	public int get_battery_level()
	{
		return engine.getBatteryLevel();
	}

	public int get_battery_state()
	{
		return engine.getBatteryStatus();
	}

	/**
	 * xdpi is the physical horizontal pixel density, while get_display_scale returns densityDpi,
	 * the density bucket such as 480, as a double.
	 */
	public double get_display_dpi()
	{
		DisplayMetrics disp = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		return disp.xdpi;
	}

	public int get_display_height()
	{
		DisplayMetrics disp = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		return disp.heightPixels;
	}

	public int get_display_orientation() 
	{
		// Display.getOrientation returns the rotation constant, 0 to 3, not a portrait or
		// landscape value.
		return engine.activity.getWindowManager().getDefaultDisplay().getOrientation();
	}

	public double get_display_scale()
	{
		DisplayMetrics disp = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		return disp.densityDpi;
	}

	public int get_display_width()
	{
		DisplayMetrics disp = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		return disp.widthPixels;
	}

	/**
	 * Returns 1 only when an active network exists and reports connected; no active network and a
	 * disconnected one both give 0.
	 */
	public int get_internet_connect_state()
	{
		ConnectivityManager manager = (ConnectivityManager)engine.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info == null)
		{
			 return 0;
		}
		else
		{
			if(info.isConnected() == false)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}
	}

	/**
	 * TelephonyManager.getDeviceId needs the phone state permission and throws SecurityException
	 * without it; unlike get_spec_sim_name, there is no null check on the service.
	 */
	public String get_platform_device_id()
	{
		TelephonyManager tm;
		tm = (TelephonyManager)engine.activity.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	public String get_spec_brand()
	{
		return Build.BRAND;
	}

	/**
	 * Returns -1 with no active network, 0 when it is not connected, and otherwise a
	 * ConnectivityManager TYPE_ constant, for example 1 for TYPE_WIFI.
	 */
	public int get_spec_connected_state()
	{ 
		ConnectivityManager manager = (ConnectivityManager)engine.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info == null) return -1;
		if(info.isConnected() == false) return 0;
		return info.getType();
	}
	
	public String get_spec_cpu_abi()
	{
		return Build.CPU_ABI;
	}
	
	public String get_spec_device()
	{
		return Build.DEVICE;
	}
	
	public String get_spec_manufacture()
	{
		return Build.MANUFACTURER;
	}
	
	public String get_spec_model()
	{
		return Build.MODEL;
	}
	
	public String get_spec_product()
	{
		return Build.PRODUCT;
	}

	public int get_spec_sdk_version()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns an empty string when the telephony service is absent.
	 */
	public String get_spec_sim_name()
	{
		TelephonyManager tm;
		tm = (TelephonyManager)engine.context.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm == null) return "";
		return tm.getSimOperatorName();
	}

	/**
	 * Converts a fixed 25 dp to pixels rather than measuring the real bar: density 2.0 gives 50,
	 * and density 1.5 gives 37.5, which ceil rounds up to 38.
	 */
	public int get_status_bar_height()
	{
		DisplayMetrics disp = new DisplayMetrics();
		engine.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
		float is_ossa_devicde_deprecated = disp.density;
		float scale = 25f * is_ossa_devicde_deprecated;
		return (int)Math.ceil(scale);
	}

	/**
	 * Returns milliseconds since the epoch, not seconds.
	 */
	public long get_unix_time()
	{
		Calendar calendar =Calendar.getInstance();
		return calendar.getTimeInMillis();
	}

	public void google_play_func_check_item_in_hand( String product_id )
	{
		engine.checkStoreItemInHand( product_id );
	}

	public int google_play_func_check_item_in_hand_local( String product_id )
	{
		return engine.getStoreItemCode( product_id );
	}

	/**
	 * The store getters below turn a null from the engine into an empty string, so the caller
	 * never receives null.
	 */
	public String google_play_func_get_item_id_for_index( int index )
	{
		String item_id = engine.getStoreString(index);
		if( item_id == null )
		{
			item_id = "";
		}
		return item_id;
	}

	public void google_play_func_get_item_info( String product_ids )
	{
		// Splits on commas with no trimming, so "a,b" gives two ids, "a, b" gives "a" and " b",
		// and trailing empty entries are dropped.
		String[] aryProductId = product_ids.split(",");
		engine.requestItemInfo( aryProductId );
	}

	public int google_play_func_get_item_num()
	{
		return engine.getStoreState();
	}

	public String google_play_func_get_purchase_data( String item_id )
	{
		String data = engine.getStoreLabel(item_id);
		if (data == null)
		{ 
			data = "";
		}
		return data;
	}

	public String google_play_func_get_purchase_signature( String item_id )
	{
		String sign = engine.getStoreIcon(item_id);
		if (sign == null)
		{ 
			sign = "";
		}
		return sign;
	}

	public String google_play_func_get_purchase_token( String item_id )
	{
		String token = engine.getStoreName(item_id );
		if (token == null)
		{ 
			token = "";
		}
		return token;
	}

	public void google_play_func_purchase_item( String item_id, int consumeble )
	{
		// Any nonzero consumeble value marks the item as consumable.
		boolean is_consumeble = consumeble==0? false:true;
		engine.purchaseStoreItem(item_id, is_consumeble);
	}

	public void google_play_func_start_up()
	{
		engine.initializeStore();
	}

	public void google_play_func_use_item( String item_id )
	{
		engine.useStoreItem( item_id );
	}

	public String google_play_get_item_description_for_index( int index )
	{
		String desc = engine.getStoreTitle(index);
		if(desc == null)
		{ 
			desc = "";
		}
		return desc;
	}

	public String google_play_get_item_price_for_index( int index )
	{
		String price = engine.getStoreDescription(index);
		if(price == null)
		{ 
			price = "";
		}
		return price;
	}

	public String google_play_get_item_title_for_index( int index )
	{
		String item_title = engine.getStoreSubtitle(index);
		if(item_title == null)
		{ 
			item_title = "";
		}
		return item_title;
	}

	/**
	 * Returns an empty array instead of throwing when compression raises IOException.
	 */
	public byte[] gzip_compress( byte[] data )
	{
		byte[] success = null;
		try
		{
			success = AppUtils.gzipCompress(data);
		}
		catch (IOException e)
		{
			success = new byte[0];
		}
		return success;

	}

	/**
	 * Corrupt or non-gzip input that raises IOException yields an empty array.
	 */
	public byte[] gzip_expand( byte[] data )
	{
		byte[] expand_byte = null;
		try
		{
			expand_byte = AppUtils.gzipDecompress(data);
		}
		catch (IOException e)
		{
			expand_byte = new byte[0];
		}
		return expand_byte;
	}

	/**
	 * Returns the hex HMAC-SHA1 of the bytes under the string key, or an empty string if the
	 * algorithm or key is rejected.
	 */
	public String hmac_sha_1_encode( byte[] target_text, String key_string )
	{
		String hash = "";
		try
		{
			hash = AppUtils.hmacSha1Hex(target_text, key_string);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch(InvalidKeyException e)
		{
		}
		return hash;
	}

	public String hmac_sha_256_encode( byte[] target_text, String key_string )
	{
		String hash = "";
		try
		{
			hash = AppUtils.hmacSha256Hex(target_text, key_string);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch(InvalidKeyException e)
		{
		}
		return hash;
	}

	public void init_render_sleep_time_mills() 
	{
		engine.resetRenderSleepTime();
	}

	/**
	 * decodeFile returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap load_bitmap( String file_name )
	{
		return BitmapFactory.decodeFile(file_name);
	}

	public void location_delete()
	{
		engine.stopLocation();
	}
	
	public void location_request()
	{
		engine.requestLocation();
	}

	public void market_func_cancel_download()
	{
		engine.cancelMarketDownloadOnUi();
	}

	public void market_func_check_download_completed(String directory, String zip_file_name, String zip_dl_url, String flag_file, int is_extract)
	{
		boolean isExtract = is_extract == 0? false:true;
		engine.checkDownloadCompletedOnUi(directory, zip_file_name, zip_dl_url, flag_file, isExtract);
	}

	public void market_func_check_game_purchased(String game_name, int is_purchased)
	{
		engine.dispatchStringBoolEvent(game_name, is_purchased == 0? false:true);
  	}

	public void market_func_check_item_in_hand(String item_id, int is_from_server)
	{
		engine.checkItemInHandAsync(item_id, is_from_server == 0? false:true);
	}

	public void market_func_close_progress()
	{
		engine.dismissDialogsOnUi();
	}

  	public void market_func_delete_save_game_token()
  	{
  		engine.onDeleteSaveGameToken();
  	}
  
	public void market_func_delete_save_item_in_hand(String key)
	{
		engine.onStringNotify(key);
	}
  
	public void market_func_download(String application_id, String download_url, String url_path, String local_path, int download_type, int show_dialog)
	{
		engine.downloadMarketItem(application_id, download_url, url_path, local_path, download_type == 0? false:true, show_dialog == 0? false:true);
	}
  
	public int market_func_download_get_kbytes()
  	{
  		return engine.getDownloadKbytes();
	}
  
	public int market_func_download_get_max_kbytes()
	{
		return engine.getDownloadMaxKbytes();
	}

	public void market_func_download_multi(String[] files, String url, int platform)
	{
		int count = files.length;
		for (int i = 0; i < count; i++) {
			AppUtils.logDebug( "param = " + files[i] );
		}
	}

	public String market_func_get_device_id() 
	{
		return engine.getMarketDeviceId();
	}

	public String market_func_get_save_game_token() 
	{
		return engine.getSaveGameToken();
	}
  
	public String market_func_get_save_shared_key()
	{
		return engine.getSaveSharedKey();
	}
	
	public void market_func_login(int is_wake_up)
	{
		engine.onMarketLogin(is_wake_up == 0? false:true);
	}

	public void market_func_logout(int get_game_coin)
	{
		engine.onMarketLogout();
  	}
	
	public void market_func_purchase_item(String item_id, int has_discount)
	{
		engine.purchaseItemOnUi( item_id, has_discount == 0? false:true );
	}

  	/**
  	 * An id that is unknown or already freed is ignored, and the whole array is fed to the digest.
  	 */
  	public void md5_append(int id, byte[] data) 
  	{
  		MessageDigest md5 = m_md5_map.get(id);
  		if (md5 != null)
  		{
  			md5.update(data, 0, data.length);
  		}
  	}
  
  	/**
  	 * Drops the digest and hands the id back to the engine; after this, append and hex calls treat
  	 * the id as unknown.
  	 */
  	public void md5_free(int id) 
  	{
  		m_md5_map.remove(id);
  		engine.releaseId(id);
  	}

  	/**
  	 * Returns a new handle from engine.nextRandomId, or -1 if MD5 is unavailable; if the engine
  	 * ever returned an id already in the map, put would replace that digest.
  	 */
  	public int md5_init() 
  	{
  		try 
  		{
  			MessageDigest md5 = MessageDigest.getInstance("MD5");
  			int id = engine.nextRandomId();
  			m_md5_map.put(id, md5);
  			return id;
  		} 
  		catch (NoSuchAlgorithmException e) 
  		{
  			return -1;
  		}
  	}

  	public String md5_to_hex_string(int id) 
  	{
  		// Returns an empty string for an unknown id.
  		MessageDigest md5 = m_md5_map.get(id);
  		if( md5 != null )
  		{
  			return AppUtils.digestToHex(md5);
  		}
  		else
  		{
  			return "";
  		}
  	}
  
  	public void mobage_func_authorize_token(String oauth_token)
  	{
  		engine.onMobageAuthorizeToken(oauth_token);
  	}
  
  	public void mobage_func_continue_debit_transaction(String transaction_id) 
  	{
  		engine.onMobageContinueDebitTransaction(transaction_id);
  	}
  
  	public void mobage_func_get_current_user() 
  	{
  		engine.onMobageGetCurrentUser();
  	}
  
  	public int mobage_func_get_market_type()
  	{
  		return engine.getMobageMarketType();
  	}
  
	public void mobage_func_get_remote_notification_request() 
	{
		engine.onMobageGetRemoteNotificationRequest();
	}
  
  	public void mobage_func_logout() 
  	{
  		engine.onMobageLogout();
  	}
  
  	public void mobage_func_open_document_agreement() 
  	{
  		engine.onMobageOpenDocumentAgreement();
  	}
  
  	public void mobage_func_open_document_contact() 
  	{
  		engine.onMobageOpenDocumentContact();
  	}
  
  	public void mobage_func_open_document_legal()
  	{
  		engine.onMobageOpenDocumentLegal();
  	}
  
  	public void mobage_func_open_friend_picker(String page_type, String terms) 
  	{
  		engine.onMobageOpenFriendPicker(page_type, terms);
  	}
  
  	public void mobage_func_open_portal() 
  	{
  		engine.onMobageOpenPortal();
  	}
  
  	public void mobage_func_open_user_profile(String user_id)
  	{
  		engine.onMobageOpenUserProfile(user_id);
  	}

	public void mobage_func_set_remote_notification_request(int is_need_notification) 
	{
		engine.onMobageSetRemoteNotificationRequest(is_need_notification == 0? false:true);
	}

  	public void open_edit_box(final String key, final String default_text, final String title, final String label_ok, final String label_cancel, final String input_type)
  	{  	
  		engine.activity.runOnUiThread(new Runnable() 
  		{
  			public void run() 
  			{
  				engine.showEditBoxDialog( title, default_text, key, label_ok, label_cancel, input_type );
  			}
  		});
  	}
 
   	public void open_edit_msg(final String title, final String str_content, final String default_str, final String label_ok, final String label_cancel, final String input_type)
  	{  	
  		engine.activity.runOnUiThread(new Runnable() 
  		{
  			public void run() 
  			{
  				engine.showEditMsgDialog(title, str_content, default_str, label_ok, label_cancel, input_type);
  			}
  		});
  	}

  	public void open_facebook(String title, String str_content)
  	{
  	}	
  
  	public void open_mailer(final String to, final String title, final String str_content)
  	{  	
  		engine.activity.runOnUiThread(new Runnable() 
  		{
  			public void run() 
  			{
  				engine.sendMail(to, title, str_content);
  			}
  		});
  	}	
  
  	public void open_twitter(final String str_content)
  	{  	
  		engine.activity.runOnUiThread(new Runnable() 
  		{
  			public void run() 
  			{
  				engine.shareToTwitter(str_content);
  			}
  		});
  	}
  
  	public void open_url(final String str_url)
  	{  	
  		engine.activity.runOnUiThread(new Runnable() 
  		{
  			public void run() 
  			{
  				engine.openUrl(str_url);
  			}
  		});
  	}

  	public void open_web_view(final String title, final String url)
  	{
  		// Unlike open_url, this is not posted to the UI thread; the engine call runs on the
  		// caller's thread.
  		engine.openWebPage(url, title);
  	}

	public void partytrack_func_send_event( int event_id )
	{
		engine.onPartyTrackSendEvent( event_id );
	}

	public void partytrack_func_send_payment( String item_id, double amount, String currency, int purchase_state )
	{
		// amount is narrowed to float, which keeps about seven significant digits; 1234567.89
		// becomes 1234567.875.
		engine.onPartyTrackSendPayment(item_id, (float)amount, currency, purchase_state);
	}

	public void partytrack_func_set_configure( String key, String value )
	{
		engine.onPartyTrackSetConfigure(key, value);
	}

	public void partytrack_func_set_debug_mode( int is_debug )
	{
		engine.onPartyTrackSetDebugMode(is_debug == 0? false:true);
	}

	public void partytrack_func_start( int version, String key )
	{
		engine.onPartyTrackStart(version, key);
	}

	/**
	 * videoPlaying is set before the UI post, so check_movie_is_alive already reports 1 in the
	 * gap before restartVideo creates the view.
	 */
	public void play_movie(final String file_name, final int fit_x, final int fit_y)
	{
		engine.videoPlaying = true;
		engine.activity.runOnUiThread(new Runnable() {
			public void run() {
				engine.restartVideo(file_name, fit_x, fit_y);
			}
		});
	}
	
	public void reserve_notification(String message, String ticker, long time) 
	{
		engine.scheduleNotification(message, ticker, time);
	}
	
	public int save_jpg(String save_raw_path, byte[] byte_source, int byte_size, int save_width, int save_height)
	{
		int is_success;
		is_success =AppUtils.saveBitmapJpeg(save_raw_path, byte_source, byte_size, save_width, save_height);
		return is_success;
	}
	
	public int save_png(String save_raw_path, byte[] byte_source, int byte_size, int save_width)
	{
		int is_success;
		is_success =AppUtils.saveBitmapPng(save_raw_path, byte_source, byte_size, save_width);
		return is_success;
	}
	
	/**
	 * A value of 0 keeps the screen on, and any other value lets the device sleep again; both run
	 * on the UI thread.
	 */
	public void set_auto_power_off(int is_disable)
	{
		if (is_disable == 0)
		{
			engine.activity.runOnUiThread(new Runnable() 
				{
				public void run() 
				{
					engine.keepScreenOn();
				}
			});			
		}
		else
		{
			engine.activity.runOnUiThread(new Runnable() 
				{
				public void run() 
				{
					engine.allowSleep();
				}
			});
		}
	}
	
	public void set_orientation_fix(int fig_orientation)
	{
		// -1 unlocks rotation, 0 locks landscape and 1 locks portrait; any other value does
		// nothing.
		switch(fig_orientation)
		{
		case -1:
			// クリア
			engine.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					engine.unlockOrientation();
				}
			});
			break;
		case 0:
			engine.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					engine.lockLandscape();
				}
			});
			break;
		case 1:	
			engine.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					engine.lockPortrait();
				}
			});	
			break;
		}
	}

	public void set_render_sleep_time_mills(int mills) 
	{
		engine.setRenderSleepTime( mills );
	}

	public void set_status_bar_disp( int is_hide )
	{
		// A value of 0 enters fullscreen, and any other value exits it.
		if(is_hide == 0)
		{
			engine.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					engine.enterFullscreen();
				}
			});
		}
		else
		{
			engine.activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					engine.exitFullscreen();
				}
			});
		}
	}

	public void set_thread_priority_max()
	{
		// Raises only the calling thread's Java priority, which is a scheduling hint.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Hex SHA-1 of the text, or an empty string if the algorithm is unavailable; the byte[]
	 * overload below behaves the same way.
	 */
	public String sha_1_encode( String target_text )
	{
		String hash = "";
		try
		{
			hash = AppUtils.sha1Hex(target_text);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return hash;
	}

	public String sha_1_encode( byte[] target_text )
	{
		String hash = "";
		try
		{
			hash = AppUtils.sha1Hex(target_text);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return hash;
	}

	/**
	 * The SHA-256 overloads follow the same pattern, with an empty string on failure.
	 */
	public String sha_256_encode( String target_text )
	{
		String hash = "";
		try
		{
			hash = AppUtils.sha256Hex(target_text);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return hash;
	}

	public String sha_256_encode(byte[] target_text)
	{
		String hash = "";
		try
		{
			hash = AppUtils.sha256Hex(target_text);
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		return hash;
	}

	public void show_alert_dialog(String str)
	{
		engine.showAlertOnUi( str );
	}

	public void sleep(int time)
	{
		// Blocks the calling thread; an interrupt ends the wait early, and a negative time raises
		// IllegalArgumentException, which is also swallowed here.
		try{ Thread.sleep(time);} catch(Exception e){}
	}

	public void smartbeat_func_add_extra_data( String tag, String message ) 
	{
		engine.logPair(tag, message);
	}

	public void smartbeat_func_leave_bread_crumbs( String str ) 
	{
		engine.logDebugMessage(str);
	}

	public void smartbeat_func_set_user_id( String id ) 
	{
		engine.logInfo(id);
	}

	/**
	 * sid names the socket inside the engine, and the later disconnect, free and send calls must
	 * pass the same value.
	 */
	public void socketio_connect(final int sid, final String ip_address, final String server_namespace, final String uid)
	{
		engine.connectSocket( sid, ip_address, server_namespace, uid );
	}

	public void socketio_disconnect(final int sid)
	{
		engine.disconnectSocket( sid );
	}

	public void socketio_free(final int sid)
	{
		engine.freeSocket( sid );
	}

	public void socketio_send( int sid, final String eventname, final Object[] args )
	{
		engine.emitSocketEvent( sid, eventname, args );
	}

	public void socketio_send_callback( int sid, Object[] args, int cid ) 
	{
		engine.invokeAckCallback(sid, args, cid);
	}

	public void socketio_send_with_ack( int sid, String eventname, int[] types, String[] fmts, Object[] args )
	{
		engine.emitWithAck(sid, eventname, types, fmts, args);
	}

	public void start_connect(int eid, HttpUriRequest cb)
	{
		// eid tags the request, so stop_connect can cancel it later with the same id.
		engine.startDownload( eid, cb );
	}

	public void start_input_name(final String name) 
	{
		engine.activity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				engine.showNameDialog(name);
			}
		});
	}

	public void start_purchase(int index, String skuid, String devpayload)
	{
		// Only skuid is passed on to the engine.
		engine.purchaseItemQuick( skuid );
	}

	public void stop_connect(int eid)
	{
		engine.cancelDownload( eid );
	}
	
	public void stop_movie()
	{
		engine.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				engine.stopVideoAndShowGame();
			}
		});
	}

	/**
	 * Returns the decoded text, or an empty string if the encoding is unsupported.
	 */
	public String url_decode(String target_text)
	{
		String ret = "";
		try
		{
			ret = AppUtils.urlDecode(target_text);	
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return ret;
	}
	
	/**
	 * Returns the encoded text, or an empty string if the encoding is unsupported.
	 */
	public String url_encode(String target_text)
	{
		String ret = "";
		try
		{
			ret = AppUtils.urlEncode(target_text);	
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return ret;
	}

	/**
	 * marker identifies the connection that websocket_open started, and send and close must reuse
	 * it.
	 */
	public void websocket_close( int marker )
	{
		engine.onWebSocketClose( marker );
	}
	
	public void websocket_open(int marker ,final String url)
	{
		engine.onWebSocketOpen( marker, url );
	}

	public void websocket_send( int marker, final String str )
	{
		engine.onWebSocketSend( marker, str );
	}
}
