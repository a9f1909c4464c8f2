/*
 * Drives a download service from an Activity through a chain of dialogs. setListener resolves the
 * storage directory, starts and binds VAAnigemaLibDownloadService3, and starts a PollHandler that
 * calls pollProgress about every 16 ms; once the binding connects, onServiceConnected starts the
 * download. pollProgress reads the service's status code and either shows a spinner or a
 * horizontal progress dialog, or unbinds the service and shows one of the alerts built in
 * createDialog and filled in by prepareDialog. The busy flag pauses polling while the size
 * confirmation is open. Each alert's buttons report back through the listener, or resume or cancel
 * the download.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.DialogController;
import jp.co.talrovo.dialog.LibException;

/**
 * Handles dialog ids AppUtils.dialogIdBase + 20 to + 24 for DialogController and overrides its
 * onPositive, onNegative and onNeutral.
 */
public class DownloadController extends DialogController {

    private Activity activity = null;
    private String activityClassName = null;
    private String dialogTitle = null;
    private String serverUrl = null;
    private String listPath = null;
    /**
     * Set to null in the constructor and never reassigned here, so the service is always started
     * with a null preset.
     */
    private String presetJson = null;
    private int versionCode = 0;
    /**
     * May be null at construction; setListener then fills it with the app's external files
     * directory before the service is started.
     */
    private String storageDir = null;
    private int iconResId = 0;
    private boolean essentialOnly = false;

    private DialogController.DialogListener listener = null;

    /**
     * Holds the service's error text from the last failed run, which is also passed to the error
     * dialog.
     */
    private String lastMessage = null;
    /**
     * Set once a waiting service is seen in status 8; pollProgress returns at once until
     * resumeDownload or cancelDownload clears it.
     */
    private boolean busy = false;

    public DownloadController(Activity activity, String activityClassName, String title, String serverUrl, String listPath, int versionCode, String storageDir, boolean essentialOnly, int iconResId) {
        this.activity = activity;
        this.activityClassName = activityClassName;
        this.dialogTitle = title;
        this.serverUrl = serverUrl;
        this.listPath = listPath;
        this.versionCode = versionCode;
        this.storageDir = storageDir;
        this.essentialOnly = essentialOnly;
        this.iconResId = iconResId;
        this.presetJson = null;
    }

    /**
     * Divides by 1024 per unit and shows two decimals by truncation, taking the fraction as
     * (value*100/unit)%100. Example: 1536 gives 1, and 153600/1024 = 150, 150 % 100 = 50, so
     * 1.50KB; 1023 stays 1023 byte.
     */
    private String formatSize(long value) {
        String text;
        if (value < 1024)
            text = String.valueOf(value) + " byte";
        else if (value < 1048576)
            text = String.format("%d.%02dKB", value / 1024, (value * 100 / 1024) % 100);
        else if (value < 1073741824)
            text = String.format("%d.%02dMB", (value / 1024) / 1024, (value / 1024 * 100 / 1024) % 100);
        else
            text = String.format("%d.%02dGB", value / 1024 / 1024 / 1024, (value / 1024 / 1024 * 100 / 1024) % 100);

        return text;
    }

    /**
     * Created with the default constructor, so it runs pollProgress on the Looper of the thread
     * that built it, and it keeps re-posting itself.
     */
    public class PollHandler extends Handler {

        public void schedule(long millis) {
            // Dropping any queued poll first keeps at most one pending message, so repeated
            // schedule calls don't stack into several loops.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), millis);
        }

        @Override
        public void handleMessage(Message msg) {
            pollProgress();

            // 約 60 fps でポーリングを続ける。
            if ( pollHandler != null ) {
                // Integer division gives a 16 ms delay. The loop ends only when onNegative sets
                // the field pollHandler to null.
                this.schedule(1000 / 60);
            }
        }
    }

    /**
     * Replaced with a new handler by setListener and onPositive, and set to null by onNegative to
     * end polling.
     */
    private PollHandler pollHandler = null;

    public ProgressDialog progressDialog = null;
    /**
     * Status code whose dialog is on screen (1, 2 or 3), or 0 after dismissProgress; pollProgress
     * compares it with the service status so that a dialog is only rebuilt when the status
     * changes.
     */
    public int progressState = 0;

    /**
     * Null until onServiceConnected, and null again after stopService, onNeutral or a lost
     * connection; every use below is guarded by a null check.
     */
    private VAAnigemaLibDownloadService3 service = null;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The cast needs the service to run in this process and to return its LocalBinder.
            service = ((VAAnigemaLibDownloadService3.LocalBinder) binder).getService();

            // Starting here rather than in setListener means the download begins only once the
            // binder is available.
            service.startDownload(activityClassName, dialogTitle, versionCode, serverUrl, listPath, presetJson, storageDir, null, essentialOnly, AppUtils.requestCode, iconResId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService, which is why stopService and onNeutral clear the field themselves.
            service = null;
        }
    };

    /**
     * Cancel button of the download bar; it only asks the service to cancel, and the next poll
     * sees the outcome in the status.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            abortDownload();
        }
    };

    private void showProgress(Context context,String message) {
        // dismissProgress always leaves progressDialog null, so the check below always passes and
        // a new dialog is built; it also resets progressState, so the caller must set it
        // afterwards.
        this.dismissProgress();

        if ( progressDialog == null ) {
            progressDialog = new ProgressDialog(context);
            // Not cancelable, so the back key cannot close the spinner; it goes away only when
            // pollProgress moves to another status.
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * This is rebuilt on every call as well. Its Cancel button runs cancelListener.
     */
    private void showCancelableProgress(Context context,String title,String message,DialogInterface.OnClickListener l) {
        this.dismissProgress();

        if ( progressDialog == null ) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,"キャンセル",l);
            // Starting maximum only; pollProgress replaces it with the service's total on every
            // poll in status 2.
            progressDialog.setMax(100);
            progressDialog.show();
        }
    }

    private void notifyDone() {
        // The listener must have been set through setListener before any of these three notify
        // methods fire.
        listener.onPositive();
    }

    private void notifyQuit() {
        listener.onNegative();
    }

    private void notifyCancelled() {
        listener.onNeutral();
    }

    private void resumeDownload() {
        // Clearing busy lets the next poll run again and follow the download the user just agreed
        // to.
        busy = false;
        if ( service != null ) {
            // stopPolling ends the task's wait for this answer, so the download goes on.
            service.stopPolling();
        }
    }

    /**
     * Used by the confirmation dialog's cancel button and back key; after the abort, the poll loop
     * picks up the service's resulting status.
     */
    private void cancelDownload() {
        busy = false;
        this.abortDownload();
    }

    private void dismissProgress() {
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Reset even when no dialog was shown, so the next status change always builds a fresh
        // dialog.
        progressState = 0;
    }

    @Override
    public Dialog createDialog(int id, Bundle args) {
        Dialog dialog = null;

        // Ids +20 to +24 are completion, error, cancelled, size confirmation and lack of space;
        // any other id yields null. Each message is a placeholder that prepareDialog replaces.
        if ( id == AppUtils.dialogIdBase + 20 ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(this.dialogTitle);
            // A message is set at build time so that the message view exists for the later
            // setMessage in prepareDialog.
            builder.setMessage("dummy");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyDone();
                }
            });
            dialog = builder.create();

        } else if ( id == AppUtils.dialogIdBase + 21) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(this.dialogTitle);
            builder.setMessage("dummy");
            // Both the error dialog and the lack-of-space dialog (+24) end through notifyQuit and
            // the listener's onNegative.
            builder.setPositiveButton("アプリを終了する",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyQuit();
                }
            });
            dialog = builder.create();

        } else if ( id == AppUtils.dialogIdBase + 22) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(this.dialogTitle);
            builder.setMessage("dummy");
            // Same label as the error dialog, but routed to notifyCancelled and the listener's
            // onNeutral.
            builder.setPositiveButton("アプリを終了する",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyCancelled();
                }
            });
            dialog = builder.create();

        } else if ( id == AppUtils.dialogIdBase + 23) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The only cancelable alert: the back key reaches the OnCancelListener below and
            // cancels like the negative button, while setCanceledOnTouchOutside(false) keeps an
            // outside tap from doing so.
            builder.setCancelable(true);
            builder.setTitle(this.dialogTitle);
            builder.setMessage("dummy");
            builder.setPositiveButton("ダウンロード開始", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resumeDownload();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelDownload();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelDownload();
                }
            });

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);

        } else if ( id == AppUtils.dialogIdBase + 24) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle(this.dialogTitle);
            builder.setMessage("dummy");
            builder.setPositiveButton("アプリを終了する", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyQuit();
                }
            });
            dialog = builder.create();

        }

        return dialog;
    }

    @Override
    public void onPositive() {
        // A fresh handler restarts the poll loop at zero delay.
        pollHandler = new PollHandler();
        pollHandler.schedule(0);
    }

    @Override
    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        if ( id == AppUtils.dialogIdBase + 20 ) {
            if ( args != null ) {
                String message = args.getString("message");
                if ( message != null ) {
                    ((AlertDialog)dialog).setMessage(message);
                }
            }
        } else if ( id == AppUtils.dialogIdBase + 21) {
            if ( args != null ) {
                String message = args.getString("message");
                if ( message != null ) {
                    ((AlertDialog)dialog).setMessage(message);
                }
            }
        } else if ( id == AppUtils.dialogIdBase + 22) {
            if ( args != null ) {
                String message = args.getString("message");
                if ( message != null ) {
                    ((AlertDialog)dialog).setMessage(message);
                }
            }
        } else if ( id == AppUtils.dialogIdBase + 23) {
            if ( args != null ) {
                String message = args.getString("message");
                if ( message != null ) {
                    ((AlertDialog)dialog).setMessage(message);
                }
            }
        } else if ( id == AppUtils.dialogIdBase + 24) {
            if ( args != null ) {
                String message = args.getString("message");
                if ( message != null ) {
                    ((AlertDialog)dialog).setMessage(message);
                }
            }
        }
    }

    // サービスを終了して未設定に戻す
    public void stopService(Context context) {
        // Both calls are needed, because a service that was started and is bound is destroyed only
        // once it is stopped and has no bound clients.
        context.unbindService(serviceConnection);
        context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
        // Cleared by hand because unbindService does not trigger onServiceDisconnected; while it
        // is null, pollProgress and abortDownload do nothing.
        service = null;
    }

    @Override
    public void setListener(DialogController.DialogListener l) {
        // Stored first so that the error dialog path below can still report through it when its
        // button is pressed.
        listener = l;

        try {
            Context context = activity.getApplicationContext();
            if ( storageDir == null ) {
                // getExternalFilesDir returns null when external storage is not available, which
                // becomes a LibException and the error dialog.
                File dir = context.getExternalFilesDir(null);
                if ( dir == null ) {
                    throw new LibException("SD カードがマウントされていません。");
                }
                storageDir = dir.toString();
            }

            // サービスを開始してバインドする。
            context.startService(new Intent(context, VAAnigemaLibDownloadService3.class));
            // With flags 0 the binding does not create the service, so the startService call above
            // is what brings it up; the connection then arrives later through onServiceConnected.
            context.bindService(new Intent(context, VAAnigemaLibDownloadService3.class), serviceConnection, 0);

            // 進捗を更新する。
            pollHandler = new PollHandler();
            // Polling begins before the connection exists; until then service is null and
            // pollProgress does nothing.
            pollHandler.schedule(0);
        } catch (LibException e) {
            Bundle args = new Bundle();
            args.putString("message","ダウンロードに失敗しました。" + e.toString());
            // Shows the error dialog (+21), whose button leads to notifyQuit.
            AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 21, args);
        }
    }

    @Override
    public void onNegative() {
        this.dismissProgress();
        // handleMessage sees the null field and does not reschedule, so at most one poll that is
        // already queued still runs.
        pollHandler = null;
    }

    @Override
    public void onNeutral() {
        // The service check skips the unbind when stopService already ran, since unbinding a
        // connection that is not bound throws IllegalArgumentException.
        if ( activity != null && service != null ) {
            Context context = activity.getApplicationContext();
            context.unbindService(serviceConnection);
            context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
            service = null;
        }
    }

    public void abortDownload() {
        if ( service != null ) {
            // Does nothing before the service connects or after it is stopped.
            service.cancelDownload();
        }
    }

    public void pollProgress() {

        Context context = null;
        // While busy, a confirmation or lack-of-space dialog is open, and polling must not bring
        // back progress or read the waiting flag again.
        if(busy) { return; }

        context = activity.getApplicationContext();

        if(service != null) {

            int state = service.getStatus();
            // Statuses 1 and 3 show a spinner and status 2 the cancelable bar; the progressState
            // check rebuilds a dialog only on a change, so status 2 on consecutive polls only
            // updates max and progress.
            if ( state == 1 ) {

                if ( progressState != 1 ) {
                    showProgress(activity, "最新データをチェック中…");
                    progressState = 1;
                }

            } else if ( state == 2 ) {

                if ( progressState != 2 ) {
                    showCancelableProgress(activity, dialogTitle, "必要なデータをダウンロードしています…。", cancelListener);
                    progressState = 2;
                }

                // Max and progress are read again on every poll, so the bar follows the service's
                // values.
                progressDialog.setMax(service.getTotalKb());
                progressDialog.setProgress(service.getProgress());

            } else if ( state == 3 ) {

                if ( progressState != 3 ) {
                    showProgress(activity,"ダウンロードしたファイルをチェック中…");
                    progressState = 3;
                }

            } else if ( state == 8) {

                // clearWaiting together with busy keeps the later polls from opening the prompt a
                // second time for the same wait.
                if ( service.isWaiting() ) {
                    // This only clears the waiting flag; the task stays held until the answer.
                    service.clearWaiting();
                    busy = true;

                    this.dismissProgress();

                    long totalBytes = service.getTotalBytes();
                    long missingBytes = service.getRemainingBytes();
                    // Free space in storageDir is compared with what is still missing rather than
                    // the full total, so a partly downloaded set needs less room.
                    long availableBytes = AppUtils.getAvailableBytes(storageDir);

                    // Example: with 300 MB missing and 200 MB free, the service is stopped, the
                    // lack-of-space dialog (+24) is shown, and busy stays true.
                    if ( availableBytes < missingBytes ) {
                        this.stopService(context);

                        Bundle args = new Bundle();
                        args.putString("message","空き容量が足りません！\n\nアプリケーションに必要なデータがダウンロード出来ませんでした。必要のないデータを削除してから再度お試し下さい。");
                        AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 24, args);
                    } else {

                        Bundle args = new Bundle();
                        // Equal values mean nothing is on disk yet, so the message shows the whole
                        // size; otherwise it shows only the remainder, so a total of 5 MB with 2
                        // MB missing shows 2.00MB left.
                        if ( missingBytes == totalBytes ) {
                            args.putString("message", "アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\nダウンロード：" + formatSize(totalBytes) + "\n空き容量:" + formatSize(availableBytes) +
                                    "\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。");
                        } else {
                            args.putString("message", "アプリケーションに必要なデータをダウンロードします。よろしいですか？\n\nダウンロード： 残り " + formatSize(missingBytes) + "\n空き容量:" + formatSize(availableBytes) +
                                    "\n\nダウンロードには時間がかかることがあります。Wi-Fi 回線でのダウンロードを推奨します。");
                        }

                        // The answer comes back through resumeDownload or cancelDownload, both of
                        // which clear busy.
                        AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 23, args);

                    }

                }

            } else if ( state == 4 ) {

                this.dismissProgress();

                // Each final status (4 to 7) stops the service, which sets service to null; later
                // polls then do nothing, though the loop keeps running until onNegative.
                this.stopService(context);
                Bundle values = new Bundle();
                values.putString("message","ダウンロードが完了しました！");
                AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 20, values);

            } else if ( state == 5 ) {

                this.dismissProgress();

                // Read before stopService because the service reference is cleared there.
                lastMessage = service.getErrorMessage();

                this.stopService(context);

                Bundle values = new Bundle();
                values.putString("message",lastMessage);
                AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 21, values);

            } else if ( state == 6 ) {

                this.dismissProgress();

                this.stopService(context);

                Bundle values = new Bundle();
                values.putString("message","ダウンロードをキャンセルしました。");
                AppUtils.resetAndShowDialog(activity, AppUtils.dialogIdBase + 22, values);

            } else if ( state == 7 ) {

                this.dismissProgress();
                this.stopService(context);
                // Status 7 shows no dialog and reports success to the listener directly.
                listener.onPositive();
            }

        }

    }
}
