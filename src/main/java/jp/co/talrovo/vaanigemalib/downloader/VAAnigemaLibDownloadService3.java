/*
 * A bound service that runs one download at a time, shows an ongoing foreground notification while
 * it runs, and exposes progress and status to clients. startDownload stores the notification
 * settings, starts the notification, and runs a DownloadTask2 whose listener callbacks map to the
 * terminal handlers. Each handler stores a status code and clears downloadTask. While a task is
 * held, the getters read from the task; once the handler clears it, getStatus returns the stored
 * code and the other getters return zero or false.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.widget.Toast;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.vaanigemalib.ResourceIds;

/**
 * ダウンロードサービス
 */
public class VAAnigemaLibDownloadService3 extends Service {
	/**
	 * Service Binder
	 */
	public class LocalBinder extends Binder {
		/**
		 * Clients bound through onBind receive this same service instance and call its methods
		 * directly.
		 */
		public VAAnigemaLibDownloadService3 getService() {
			return VAAnigemaLibDownloadService3.this;
		}
	}

	private IBinder binder = new LocalBinder();
	/**
	 * Last status recorded by the service: 0 after startDownload, 4 finished, 5 error, 6
	 * cancelled, 7 up to date. getStatus reports it only when no task is held.
	 */
	private int status = 0;
	private String errorMessage = null;
	/**
	 * Non-null only while a download runs. Each terminal handler clears it, which switches every
	 * getter below to its fallback value.
	 */
	private DownloadTask2 downloadTask = null;
	/**
	 * Used both for startForeground and for removing the notification in onDestroy.
	 */
	private int notificationId = 0;
	private int iconResId = 0;
	private String title = null;
	private String activityClassName = null;

	/**
	 * フォアグラウンド通知を開始する
	 * 
	 * @throws ClassNotFoundException
	 */
	private void startForegroundNotification() throws ClassNotFoundException {
		Notification notification = buildNotification();
		startForeground(notificationId, notification);
	}

	/**
	 * 通知をビルドする
	 * 
	 * @return 通知
	 * @throws ClassNotFoundException
	 */
	private Notification buildNotification() throws ClassNotFoundException {
		int icon = iconResId;
		// Zero means no icon was supplied, so the library's default drawable is used instead.
		if (icon == 0) {
			icon = ResourceIds.DrawableIds.__vamarketlib__dl_notification;
		}
		Intent intent = new Intent(VAAnigemaLibDownloadService3.this,
				Class.forName(activityClassName));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		// 通知の生成
		return new NotificationCompat.Builder(
				getApplicationContext())
				.setContentTitle(title)
				.setContentText("\u30c0\u30a6\u30f3\u30ed\u30fc\u30c9\u4e2d\u2026")
				.setContentIntent(contentIntent)
				.setSmallIcon(icon)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.build();
	}

	/**
	 * ダウンロードをキャンセルする
	 */
	public void cancelDownload() {
		if (downloadTask != null) {
			downloadTask.cancel(true);
		}
	}

	/**
	 * エラーを設定する
	 * 
	 * @param errorMessage
	 */
	public void setErrorMessage(String errorMessage) {
		// Also serves as the listener's error path. It records status 5 and drops the task, so
		// getStatus returns 5 from then on.
		status = 5;
		this.errorMessage = errorMessage;
		downloadTask = null;
	}

	/**
	 * ダウンロードを開始する
	 */
	public void startDownload(String activityClassName, String title,
			final int revision, final String marketPath, final String listPath,
			final String presetJson, final String downloadDir,
			final String subDir, final boolean essentialOnly,
			int notificationId, int iconResId) {
		AppUtils.logWithTag("[VAAnigemaLibDownloadService3]",
				"\u2605start_download");
		this.activityClassName = activityClassName;
		this.title = title;
		this.notificationId = notificationId;
		this.iconResId = iconResId;
		// Clears any terminal status left over from an earlier run.
		status = 0;
		try {
			// フォアグラウンド通知を行う
			startForegroundNotification();
		} catch (ClassNotFoundException e) {
			// A class that cannot be found only produces a toast. The download below still starts,
			// but without the foreground notification.
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
		downloadTask = new DownloadTask2(this, revision, marketPath, listPath,
				presetJson, downloadDir, subDir, essentialOnly,
				new DownloadTask2.DownloadListener() {
					@Override
					public void onSuccess() {
						onDownloadFinished();
					}

					@Override
					public void onError(String errorMessage) {
						setErrorMessage(errorMessage);
					}

					@Override
					public void onAborted() {
						onDownloadCanceled();
					}

					@Override
					public void onUpToDate() {
						onDownloadUpToDate();
					}
				});
		downloadTask.execute();
	}

	/**
	 * 確認待ちを終えてダウンロードを続ける
	 */
	public void stopPolling() {
		if (downloadTask != null) {
			downloadTask.stopPolling();
		}
	}

	/**
	 * ダウンロードのステータスを取得する
	 */
	public int getStatus() {
		// While a task is held, its state is translated: 0 to 3 pass through unchanged and 4
		// becomes 8, so task state 4 is reported as 8. Any other state falls back to the stored
		// status.
		if (downloadTask != null) {
			// タスクの状態をサービスのステータスに変換する
			switch (downloadTask.getState()) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 8;
			default:
				break;
			}
		}
		return status;
	}

	/**
	 * エラーメッセージを取得する
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * ダウンロードするデータの総サイズを取得する
	 */
	public long getTotalBytes() {
		// This and the getters below return 0 or false once no task is held, so they stop
		// reporting final figures as soon as a terminal handler has run.
		return downloadTask != null ? downloadTask.getTotalBytes() : 0;
	}

	/**
	 * ダウンロードする残りのデータサイズを取得する
	 */
	public long getRemainingBytes() {
		return downloadTask != null ? downloadTask.getRemainingBytes() : 0;
	}

	/**
	 * ダウンロードの進行状況を取得する
	 */
	public int getProgress() {
		return downloadTask != null ? downloadTask.getProgress() : 0;
	}

	/**
	 * ダウンロードするデータの総サイズを KB で取得する
	 */
	public int getTotalKb() {
		return downloadTask != null ? downloadTask.getTotalKb() : 0;
	}

	/**
	 * 確認待ちかどうかを返す
	 */
	public boolean isWaiting() {
		return downloadTask != null ? downloadTask.isWaiting() : false;
	}

	/**
	 * 確認待ちのフラグを解除する
	 */
	public void clearWaiting() {
		if (downloadTask != null) {
			downloadTask.clearWaiting();
		}
	}

	/**
	 * ダウンロードが終了したときの処理を行う
	 */
	public void onDownloadFinished() {
		status = 4;
		downloadTask = null;
	}

	/**
	 * ダウンロードがキャンセルされたときの処理を行う
	 */
	public void onDownloadCanceled() {
		status = 6;
		downloadTask = null;
	}

	/**
	 * データが最新のときの処理を行う
	 */
	public void onDownloadUpToDate() {
		status = 7;
		downloadTask = null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// 通知の消去
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification using the id passed to the last startDownload. If no download
		// was ever started, that id is still 0.
		mNotificationManager.cancel(notificationId);
	}
}
