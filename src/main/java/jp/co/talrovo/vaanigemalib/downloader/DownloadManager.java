/*
 * Runs a download through a bound DownloadService and mirrors its progress in dialogs, all through
 * static state shared by every call. start stores the caller's settings, starts and binds the
 * service, and begins a poll loop; the service connection then begins the download. Every 16 ms,
 * UpdateHandler reads the service status and shows, updates or dismisses the loading and progress
 * dialogs. On a finishing status it unbinds and stops the service, which ends the loop, then
 * reports to the DownloadCallback.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import jp.co.talrovo.dialog.AppUtils;

public class DownloadManager
{
	public static interface DownloadCallback
	{
		public void onSucceeded();
		public void onFailed( String reason );
		public void onCancelled();
	}
	
	public static interface DownloadListener
	{
	}
	
	private static final String LOG_TAG = "[VAMarketDownloader4]";
	
	/**
	 * The activity that owns the dialogs; handleState takes its application context to unbind and
	 * stop the service.
	 */
	private static Activity activity = null;
	/**
	 * Turned on by start and off by disconnect; while false, the poll loop stops rescheduling
	 * itself.
	 */
	private static boolean bound = false;
	
	private static String title;
	private static String downloadDir;
	private static DownloadService service;
	private static ServiceConnection connection;
	private static DownloadTask listener;
	private static UpdateHandler updateHandler;
	private static ProgressDialog loadingDialog;
	private static ProgressDialog progressDialog;
	/**
	 * When true, the loading dialog stays open after a finishing status until dismissLoadingDialog
	 * is called.
	 */
	private static boolean keepDialog;
	/**
	 * When true, no dialog is created, so a download runs without any progress display.
	 */
	private static boolean quiet;
	private static DownloadCallback callback;
	private static DownloadListener observer;
	
	public static class UpdateHandler extends Handler
	{
		/**
		 * Removes any pending message 0 first, so only one poll is ever queued even when this is
		 * called again.
		 */
		private void scheduleNext( long delay )
		{
			this.removeMessages( 0 );
			this.sendMessageDelayed( this.obtainMessage( 0 ), delay );
		}

		/**
		 * Each poll refreshes the dialogs and queues the next one 16 ms later, which gives roughly
		 * 60 updates a second until disconnect clears bound.
		 */
		public void handleMessage( Message msg )
		{
			if ( bound )
			{
				refreshState();
				if ( updateHandler != null )
				{
					this.scheduleNext( 16 );
				}
			}
		}
	};
	
	public static void dismissLoadingDialog()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	private static void logDebug( String message )
	{
		AppUtils.logWithTag( LOG_TAG, message );
	}
	
	private static void refreshState()
	{	
		DownloadManager.handleState( DownloadManager.activity );
	}
	
	private static void handleState( Activity activity )
	{
		Context appContext = activity.getApplicationContext();
		
		// Stays null until onServiceConnected runs, so early polls do nothing and simply
		// reschedule.
		if ( DownloadManager.service != null )
		{
			int status = DownloadManager.service.getStatus();
			
			switch ( status )
			{
			case 1: // checking for the latest data
				if ( !DownloadManager.quiet )
				{
					DownloadManager.showLoadingDialog( "最新データを確認中…" );
				}
				break;
			case 2: // downloading
				DownloadManager.dismissLoadingDialog();
				
				if ( !DownloadManager.quiet )
				{
					DownloadManager.showProgressDialog( "必要なデータをダウンロードしています…" );
				}

				// In quiet mode progressDialog is never created, so this guard skips the update.
				// Example: a total of 5000 and 1250 downloaded puts the bar at one quarter.
				if ( DownloadManager.progressDialog != null )
				{
					// Replaces the placeholder maximum of 100 set when the dialog was built with
					// the service's real total.
					DownloadManager.progressDialog.setMax( DownloadManager.service.getTotalSize() );
					DownloadManager.progressDialog.setProgress( DownloadManager.service.getDownloadedSize() );
				}
				break;
			case 3: // checking the downloaded files
				DownloadManager.dismissProgressDialog();

				if ( !DownloadManager.quiet )
				{
					DownloadManager.showLoadingDialog( "ダウンロードしたファイルをチェック中…" );
				}
				break;
			case 4:
				logDebug( "Downloader: DOWNLOAD_STATE_SUCCEEDED" );
				
				if ( !DownloadManager.keepDialog )
				{
					DownloadManager.dismissLoadingDialog();
				}
				DownloadManager.dismissProgressDialog();
				DownloadManager.disconnect( appContext );

				DownloadManager.callback.onSucceeded();
				break;
				
			case 5:
				logDebug( "Downloader: DOWNLOAD_STATE_FAILED" );
				
				if ( !DownloadManager.keepDialog )
				{
					DownloadManager.dismissLoadingDialog();
				}
				DownloadManager.dismissProgressDialog();
				
				// Read before disconnect, because disconnect sets service to null.
				String reason = DownloadManager.service.getErrorMessage();
				
				DownloadManager.disconnect( appContext );
				
				DownloadManager.callback.onFailed( reason );
				
				break;

			case 6:
				logDebug( "Downloader: DOWNLOAD_STATE_CANCELLED" );

				if ( !DownloadManager.keepDialog )
				{
					DownloadManager.dismissLoadingDialog();
				}
				DownloadManager.dismissProgressDialog();
				
				DownloadManager.disconnect( appContext );

				DownloadManager.callback.onCancelled();
				
				break;
				
			// Status 7 finishes like a success and calls onSucceeded, even though no download took
			// place.
			case 7:
				logDebug( "Downloader: DOWNLOAD_STATE_NOT_NEEDED" );
				
				if ( !DownloadManager.keepDialog )
				{
					DownloadManager.dismissLoadingDialog();
				}
				DownloadManager.dismissProgressDialog();
				DownloadManager.disconnect( appContext );

				DownloadManager.callback.onSucceeded();
				
				break;
				
			}			
		}
	}

	/**
	 * Unbinds before stopping the service. Clearing service and bound ends the poll loop and makes
	 * the cancel button do nothing.
	 */
	private static void disconnect( Context appContext )
	{	
		appContext.unbindService( DownloadManager.connection );
		appContext.stopService( new Intent( appContext, DownloadService.class ) );
		
		DownloadManager.service = null;
		
		DownloadManager.bound = false;
	}
	
	/**
	 * Reuses an open dialog and only swaps its text, so repeated polls at the same status never
	 * stack dialogs.
	 */
	private static void showLoadingDialog( String message )
	{
		if ( DownloadManager.loadingDialog == null )
		{
			DownloadManager.loadingDialog = new ProgressDialog( DownloadManager.activity );
			DownloadManager.loadingDialog.setMessage( message );
			DownloadManager.loadingDialog.setCancelable( false );
			DownloadManager.loadingDialog.show();
		}
		else
		{
			DownloadManager.loadingDialog.setMessage( message );
		}
	}
	
	private static void showProgressDialog( String message )
	{
		if ( DownloadManager.progressDialog == null )
		{
			DownloadManager.progressDialog = new ProgressDialog( DownloadManager.activity );
			DownloadManager.progressDialog.setCancelable( false );
			DownloadManager.progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			DownloadManager.progressDialog.setTitle( DownloadManager.title );
			DownloadManager.progressDialog.setMessage( message );
			DownloadManager.progressDialog.setButton
			(
					DialogInterface.BUTTON_NEGATIVE,
					"キャンセル",
					new DialogInterface.OnClickListener()
					{
						// Only asks the service to cancel. The dialogs are dismissed and
						// onCancelled is called only when a later poll sees the cancelled status.
						public void onClick( DialogInterface dialog, int which )
						{
							if ( DownloadManager.service != null )
							{
								DownloadManager.service.cancelDownload();
							}
						}
					 }
			 );
			 DownloadManager.progressDialog.setMax( 100 );
			 DownloadManager.progressDialog.show();
		}
		else
		{
			DownloadManager.progressDialog.setMessage( message );
		}
	}

	/**
	 * Overwrites every shared static field, so a second call replaces the activity, callback and
	 * connection of any download still running.
	 */
	public static void start
	(
			final Activity activity,
			final String activityClassName,
			final String title,
			final int versionCode,
			final String remoteDir,
			final ArrayList<String> fileNames,
			final String downloadDir,
			final String subDir,
			final int notificationId,
			final int notificationIcon,
			final boolean keepDialog,
			final boolean       quiet,
			final DownloadCallback callback
	)
	{
		final Context appContext = activity.getApplicationContext();
		
		DownloadManager.activity = activity;
		DownloadManager.callback = callback;
		DownloadManager.title = title;
		DownloadManager.downloadDir = downloadDir;
		DownloadManager.keepDialog = keepDialog;
		DownloadManager.quiet = quiet;
		
		// A null downloadDir falls back to the app's external files directory. If that is
		// unavailable, onFailed is called and nothing is started or bound.
		if ( DownloadManager.downloadDir == null )
		{
			File externalDir = DownloadManager.activity.getExternalFilesDir( null );
			if ( externalDir == null )
			{
				callback.onFailed( "SD カードがマウントされていません。" );
				return;
			}
			DownloadManager.downloadDir = externalDir.toString();
		}
		
		DownloadManager.connection = new ServiceConnection()
		{
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				// The download begins only once binding completes, using the directory resolved
				// above.
				DownloadManager.service = ( (DownloadService.LocalBinder) service ).getService();
				DownloadManager.service.startDownload
				(
						activityClassName,
						title,
						versionCode,
						remoteDir,
						fileNames,
						DownloadManager.downloadDir,
						subDir,
						notificationId,
						notificationIcon
				);
			}

			public void onServiceDisconnected( ComponentName name )
			{
				DownloadManager.service = null;
			}
		};
				
		// The service is started as well as bound, so its lifetime does not depend on the binding
		// alone; disconnect undoes both.
		appContext.startService( new Intent( appContext, DownloadService.class ) );
		appContext.bindService( new Intent( appContext, DownloadService.class ), DownloadManager.connection, 0 );
		DownloadManager.updateHandler = new UpdateHandler();
		// The first poll is queued rather than run now. Setting bound on the next line still comes
		// before it, because the message is handled only after start returns to the thread's
		// looper.
		DownloadManager.updateHandler.scheduleNext( 0 );
		DownloadManager.bound = true;
	}

	private static void dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
