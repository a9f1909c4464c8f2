/*
 * Exposes the kineticlib download-notification drawable id under this package's own class.
 */
package jp.co.talrovo.vaanigemalib;

import jp.co.talrovo.kineticlib.R;

/**
 * ライブラリが使うリソースの ID。
 */
public class ResourceIds {
	public static class DrawableIds {
		// ダウンロード通知の既定アイコン
		public static final int __vamarketlib__dl_notification = R.drawable.__vamarketlib__dl_notification;
	}
}
