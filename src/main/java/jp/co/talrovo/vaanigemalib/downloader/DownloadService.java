/*
 * Bound service that runs a MetaDownloadTask while holding a foreground notification. Clients bind
 * through LocalBinder, call startDownload, then poll getStatus, progress and the error message.
 * The task's callbacks store a final status code and clear the task, after which getStatus returns
 * the stored code. onDestroy removes the notification.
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

import java.util.ArrayList;

import jp.co.talrovo.vaanigemalib.ResourceIds;

/**
 * ダウンロードサービス
 */
public class DownloadService extends Service {
	/**
	 * ローカルバインダークラス
	 *
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the running instance, so bound clients call its methods directly.
		 */
		public DownloadService getService() {
			return DownloadService.this;
		}
	}
	/*
	 * フィールド
	 */
	private IBinder binder = new LocalBinder();
	/**
	 * Non-null while a download runs; every outcome handler sets it to null, and then getStatus
	 * falls back to status.
	 */
	private MetaDownloadTask task = null;
	/**
	 * Set to 0 at start, 4 on completion, 5 on error, 6 on cancellation and 7 when nothing needs
	 * downloading; while a task exists, its states 0-3 are reported instead.
	 */
	private int status = 0;
	private String errorMessage = null;
	private String activityClassName = null;
	private String title = null;
	// ﾌｫｱｸﾞﾗﾝﾄ用
	private int notificationId = 0;
	private int notificationIcon = 0;
	/**
	 * ダウンロード開始
	 * @param activityClassName String
	 * @param title String
	 * @param version int
	 * @param remoteDir String
	 * @param fileNames ArrayList<String>
	 * @param outputDir String
	 * @param subDir String
	 * @param notificationId int : フォアグランド用
	 * @param notificationIcon int : フォアグランド用
	 */
	public void startDownload(String activityClassName, String title, int version, String remoteDir,
			ArrayList<String> fileNames, String outputDir, String subDir,
			int notificationId, int notificationIcon
			){
		// クラスフィールド保持
		this.activityClassName = activityClassName;
		this.title = title;
		this.notificationId = notificationId;
		this.notificationIcon = notificationIcon;
		// 通知準備
		this.status = 0;
		// If activityClassName cannot be loaded, only a toast is shown; the download still starts,
		// without the foreground notification.
		try{
			startForegroundNotification();
		}catch(java.lang.ClassNotFoundException e){
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
		
		// 非同期実行
		task = new MetaDownloadTask(
				this, version, remoteDir, fileNames, outputDir, subDir, new MetaDownloadTask.MetaListener(){
					@Override
					public void onSuccess() {
						onDownloadComplete();
					}
					@Override
					public void onError(String errorMessage) {
						setErrorMessage(errorMessage);
					}
					@Override
					public void onAborted() {
						onDownloadCancelled();
					}
					@Override
					public void onEmpty() {
						onDownloadNotNeeded();
					}
				});
		task.execute();
	}
	/**
	 * エラー設定
	 * @param errorMessage String
	 */
	public void setErrorMessage(String errorMessage) {
		this.status = 5;
		this.errorMessage = errorMessage;
		// クリア
		task = null;
	}
	/**
	 * ダウンロードキャンセル
	 */
	public void cancelDownload() {
		if(task != null){
			// This does nothing when no task is running, including after any outcome has cleared
			// it.
			task.cancel(true);
		}
	}
	/**
	 * 開始(フォアグランド)
	 */
	private void startForegroundNotification() throws ClassNotFoundException{
		Notification notification = buildNotification();
		startForeground(this.notificationId, notification);
	}
    /**
     * 通知作成
     * @return Notification
     */
	@SuppressWarnings("deprecation")
	private Notification buildNotification() throws ClassNotFoundException{
		Intent contentIntent = new Intent(this, Class.forName(this.activityClassName));
		PendingIntent activity = PendingIntent.getActivity(this, 0, contentIntent, 0);
		int notificationIconId = this.notificationIcon;
		// 0 means no icon was given, so the library's default drawable is used.
		if(notificationIconId == 0){
			notificationIconId = ResourceIds.DrawableIds.__vamarketlib__dl_notification;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext())
			.setContentTitle(this.title)
			.setContentText("ダウンロード中…")
			.setContentIntent(activity)
			.setSmallIcon(notificationIconId)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true);
		return builder.build();
	}
	/**
	 * ステータス取得
	 * @return int
	 */
	public int getStatus(){
		if(task != null){
			// States 0-3 pass through unchanged; any other state falls through to the stored
			// status.
			switch(task.getState()){
				case 0:
					return 0;
				case 1:
					return 1;
				case 2:
					return 2;
				case 3:
					return 3;
			}
		}
		return this.status;
	}
	/**
	 * エラーメッセージ取得
	 * @return String
	 */
	public String getErrorMessage(){
		return this.errorMessage;
	}
	/**
	 * ダウンロード済みサイズ取得
	 * @return int
	 */
	public int getDownloadedSize(){
		// This returns 0 once the task is cleared, including after a successful completion.
		return task != null ? task.getProgress() : 0;
	}
	/**
	 * ダウンロード全体サイズ取得
	 * @return int
	 */
	public int getTotalSize(){
		return task != null ? task.getTotalKb() : 0;
	}
	/**
	 * ダウンロード完了時
	 */
	public void onDownloadComplete(){
		this.status = 4;
		// クリア
		task = null;
	}
	/**
	 * ダウンロード中断時
	 */
	public void onDownloadCancelled(){
		this.status = 6;
		// クリア
		task = null;
	}
	/**
	 * ダウンロード不要時
	 */
	public void onDownloadNotNeeded(){
		this.status = 7;
		// クリア
		task = null;
	}
	/**
	 * サービス作成時
	 */
	@Override
	public void onCreate(){
	}
	/**
	 * バインド時
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	/**
	 * サービス終了
	 */
	@Override
    public void onDestroy(){
		// 通知削除
		NotificationManager notificationManager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under the same id in startForegroundNotification.
		notificationManager.cancel(this.notificationId);
	}
}
