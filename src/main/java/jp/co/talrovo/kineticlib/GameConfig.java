/*
 * Static holder for app-wide settings that other classes read directly, such as the notification
 * extra keys used by AutoStopService and the logo used by WebPanel. configure fills most fields in
 * one call and also passes the user agent to AppUtils. Fields it leaves alone, such as
 * bannerUnitId, fullScreen, bannerEnabled and frameRate, keep their initial values unless assigned
 * elsewhere.
 */
package jp.co.talrovo.kineticlib;

import android.os.Build;

import jp.co.talrovo.dialog.AppUtils;

//環境情報クラス
//
public class GameConfig {
	public static String appName = null;
	public static String dataUrl = null;
	public static String appSecret = null;
	public static String appTag = "";
	public static int dataVersion = 0;
	public static String launchClassName = null;
	public static String deviceModel = null;
	public static String bannerUnitId = null;
	public static int logoResource = 0;
	public static int notificationIcon = 0;
	public static int dialogIdBase = 0;
	public static int notificationId = 0;
	public static boolean debugEnabled = false;
	public static boolean fullScreen = false;
    public static boolean bannerEnabled = false;
    public static int frameRate = 0;
	/**
	 * Built once when the class loads, from the OS release, device model and build display string.
	 */
	public static String userAgent="FlixEngine/1.0.0 (Android "+ Build.VERSION.RELEASE +"; "+Build.MODEL+" Build/"+Build.DISPLAY+")";
	public static String testLabel = "test!";
    public static String baseUrl="http://www.studio.example/";
	/**
	 * Intent extra names that the sender of the AutoStopService intent and the service must share.
	 */
	public static String launchClassKey = "launch_class_name";
	public static String iconResourceKey = "icon_resource_id";
	public static String messageKey = "message";
	public static String descriptionKey = "description";

	// 環境情報を保持
	public static void configure(String name, String tag, int version, String url, String secret, int logo, int icon, String launchClass, String model, int idBase, int notification, boolean debug) {
		appName = name;
		appTag = tag;
		dataVersion = version;
		dataUrl = url;
		appSecret = secret;
		logoResource = logo;
		notificationIcon = icon;
		launchClassName = launchClass;
		deviceModel = model;
		dialogIdBase = idBase;
		notificationId = notification;
		debugEnabled = debug;
		// AppUtils.libName receives the user agent string, not the app name.
		AppUtils.libName = userAgent;
	}
}
