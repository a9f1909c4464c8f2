/*
 * Bridges an Android activity and a native game engine. The activity forwards its lifecycle calls
 * here (onCreateEngine, onResume, onPause, onDestroy), and each one is relayed to
 * KineticNativeInterface while views, receivers and sockets are built or torn down around it.
 * Native code in turn calls the public methods to open dialogs, web overlays, video, HTTP
 * downloads, Socket.IO connections, billing and location requests. Most of these post to the UI
 * thread with runOnUiThread and report their outcome back through a Jni* method. Every native call
 * is made while holding the lock object that onCreateEngine creates, so lock and nativeInterface
 * must exist before any other method runs. Shared state includes the cookie store used by both
 * downloads and socket handshakes, the pending Ack map keyed by random ids, the resumed flag that
 * gates video and sound work, and the free id pool.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import io.socket.client.Ack;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.EngineIOException;
import io.socket.engineio.client.Transport;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.ConfirmDialogFragment;
import jp.co.talrovo.kineticlib.socketio.SocketClient;
import jp.co.talrovo.kineticlib.socketio.SocketIO;
import jp.co.talrovo.vaanigemalib.downloader.DownloadManager;

/**
 * ゲームプラットフォーム Kinetic の Android アプリ基盤クラスです。
 */
public class KineticEngine {
	/**
	 * Static, so it is shared by every engine instance; the constructor resets it to null.
	 */
	public static String lastMessage;

	/**
	 * 親コンテキスト。
	 */
	public Context context = null;

	/**
	 * 親 Activity。
	 */
	public Activity activity = null;

	/**
	 * JNI ロック用オブジェクト。
	 */
	public Object lock = null;

	/**
	 * 再開済みマーク。
	 */
	public boolean resumed = false;

	/**
	 * JNI インターフェース。
	 */
	public KineticNativeInterface nativeInterface = null;

	/**
	 * ゲーム用 View 等を配置するルートレイアウト。
	 */
	public RelativeLayout rootLayout = null;

	/**
	 * Game 用の View です。
	 */
	public EngineGLView gameView = null;

	/**
	 * AdMob バナー広告を表示する領域。
	 */
	public AdView adView = null;

	/**
	 * ムービー再生用のレイアウト。
	 */
	public TouchGuardLayout videoLayout = null;

	/**
	 * ムービー再生用の View。
	 */
	public TouchGuardVideoView videoView = null;

	/**
	 * Web ページを開く処理中なら true に。
	 */
	public boolean busy = false;

	/**
	 * Web ブラウザを表示する領域。
	 */
	public WebPanel webOverlay = null;

	/**
	 * 動画の再生を求められてから終わるまで true。
	 */
	public boolean videoPlaying = false;

	/**
	 * 動画音声ボリューム（0〜255）。
	 */
	public int volume = 0;

	/**
	 * 動画再生中にサウンド処理を定期的に呼び出す Executor。
	 */
	public ScheduledExecutorService soundScheduler = null;

	/**
	 * ダウンローダーマップ。
	 */
	SparseArray<DownloadTask> downloadTasks = null;

	/**
	 * HTTP コンテキスト。
	 */
	private HttpContext httpContext = null;
	
	/**
	 * クッキーストア。
	 */
	private CookieStore cookieStore = null;

	/**
	 * クッキー保存ドメイン。
	 */
	private String cookieDomain = null;

	/**
	 * Socket.IO クライアント。
	 */
	private SocketClient socket = null;

	/**
	 * Socket.IO ACK Callback のマップ。
	 */
	private Map<Integer, Ack> pendingCallbacks = null;

	/**
	 * ネームダイアログ上の入力フィールド。
	 */
	private EditText nameInput = null;

	/**
	 * 使用可能 ID リスト。
	 */
	public ArrayList<Integer> freeIds = null;

	/**
	 * 前回の ID 補充数。
	 */
	public int nextIdBase = 0;

	/**
	 * 描画フレームの最小間隔（ミリ秒）。
	 */
	public int renderSleepMillis = 13;

	/**
	 * ロケーション受信関係のコールバックを受け取るリスナー。
	 */
	LocationListener locationListener = new LocationListener() {
		// Called by LocationManager after the requestSingleUpdate in startLocation. The fix is
		// passed to native code as latitude then longitude, which is the reverse of the order the
		// two values are read below.
		@Override
		public void onLocationChanged(Location location) {
			AppUtils.logDebug("■■■■■onLocationChanged");
			final double longitude = location.getLongitude();
			final double latitude = location.getLatitude();

			// The native call is serialized on lock like all others; an exception from native code
			// becomes a toast instead of escaping into the location framework.
			synchronized (lock) {
				try {
					nativeInterface.JniLocationOnSuccess(latitude, longitude);
				} catch (Exception e) {
					reportError(e.toString());
				}
			}
		}

		// Provider and status changes are only logged; a provider being switched off while a
		// request is pending sends no failure to native code.
		@Override
		public void onProviderDisabled(String provider) {
			AppUtils.logDebug("■■■■■onProviderDisabled");
		}

		@Override
		public void onProviderEnabled(String provider) {
			AppUtils.logDebug("■■■■■onProviderEnabled");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			AppUtils.logDebug("■■■■■onStatusChanged");
		}
	};

	/**
	 * バッテリー関係のイベントを受け取るレシーバ。
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered in onResume and unregistered in onPause, so while paused
			// these fields keep their last reading; a missing extra stores 0.
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
				// EXTRA_STATUS holds one of the BATTERY_STATUS_* constants. EXTRA_LEVEL is stored
				// raw, without dividing by EXTRA_SCALE, and getBatteryLevel returns it unchanged.
				batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
				batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			}
		}
	};

	/**
	 * 接続中の Socket.IO の ID。
	 */
	private int socketId = 0;

	/**
	 * Socket.IO 接続時のリスナー。
	 */
	private Emitter.Listener onConnectListener = new Emitter.Listener() {
		// Socket.IO events arrive on the client's own thread, so every listener here re-posts to
		// the UI thread before it touches engine state or native code.
		@Override
		public void call(Object... args) {
			logMessage("socketio_listner_on_connect");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// socketId is read when the runnable runs, so it is the field's value at that
					// moment, not at the moment the event fired.
					logMessage("socketio_listner_on_connect (runOnUiThread) socket_id = " + socketId);
					// nativeInterface is null after onDestroy, so events that arrive late are
					// dropped here instead of reaching native code.
					if (nativeInterface != null) {
						synchronized (lock) {
							try {
								nativeInterface.JniSocketIOOnConnect(socketId);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Socket.IO 接続エラー時のリスナー。
	 */
	private Emitter.Listener onConnectErrorListener = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			// Connection errors are only logged and native code gets no callback for them; because
			// connectSocket turns reconnection off, no retry follows either.
			logMessage("socketio_listner_on_connect_error");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Assumes the first event argument is an EngineIOException; any other payload
					// type would throw on the UI thread.
					EngineIOException error = (EngineIOException) args[0];
					logMessage("socketio_listner_on_connect_error (runOnUiThread) " + error.toString());
				}
			});
		}
	};

	/**
	 * Socket.IO 接続タイムアウト時のリスナー。
	 */
	private Emitter.Listener onConnectTimeoutListener = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			// Handled like connect_error: logged only, with no native callback.
			logMessage("socketio_listner_on_connect_timeout");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					EngineIOException error = (EngineIOException) args[0];
					logMessage("socketio_listner_on_connect_timeout (runOnUiThread) " + error.toString());
				}
			});
		}
	};

	/**
	 * Socket.IO 切断時のリスナー。
	 */
	private Emitter.Listener onDisconnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// Fires for a drop by the server as well as after disconnectSocket; native code
			// receives the socketId field's current value.
			logMessage("socketio_listner_on_disconnect");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logMessage("socketio_listner_on_disconnect (runOnUiThread)");
					if (nativeInterface != null) {
						synchronized (lock) {
							try {
								nativeInterface.JniSocketIOOnDisconnect(socketId);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};

	/**
	 * Socket.IO の全イベントを受け取るリスナー。先頭の引数がイベント名です。
	 */
	private Emitter.Listener onAnyListener = new Emitter.Listener() {
		@Override
		public void call(final Object... args) {
			// Every event reaches native code as a string name plus its payload. It is posted to
			// the UI thread first so that the pendingCallbacks map and the native calls are used
			// from the same thread as invokeAckCallback.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (nativeInterface != null) {
						// args is [eventName, payload..., optional Ack]. The name is removed
						// first, then extractCallbackId strips a trailing Ack and parks it, so
						// native code sees only the payload plus an ackId. Example: ["chat", obj,
						// ack] becomes event "chat", values [obj] and a random ackId that
						// invokeAckCallback later resolves; ["ping"] becomes event "ping", no
						// values and ackId 0.
						final List<Object> parameters = new ArrayList<Object>(Arrays.asList(args));
						final String event = (String) parameters.remove(0);
						logMessage(event);
						final int ackId = extractCallbackId(parameters);
						final Object[] values = parameters.toArray(new Object[parameters.size()]);
						synchronized (lock) {
							try {
								nativeInterface.JniSocketIOOnReceive(socketId, event, values, ackId);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				}
			});
		}
	};

	/**
	 * LocationManager。
	 */
	private LocationManager locationManager;

	/**
	 * 現在のバッテリーレベル。取得不能時は 0。
	 */
	private int batteryLevel;

	/**
	 * 現在のバッテリーステータス。取得不能時は 0。<br />
	 * BATTERY_STATUS_* の値。
	 */
	private int batteryStatus;

	/**
	 * 購入情報を保持するストア。
	 */
	public PurchaseStore billing;

	/**
	 * Google Play の課金処理。
	 */
	public BillingBase store;

	/**
	 * イベントの転送先。
	 */
	public AppEventListener eventListener;

	/**
	 * ログの転送先。
	 */
	public ScriptCallbacks logger;

	/**
	 * コンストラクタ。
	 * @param context 親コンテキスト。
	 * @param activity 親 Activity。
	 */
	public KineticEngine(Context context, Activity activity) {
		// Only plain fields are set here. lock, nativeInterface, pendingCallbacks, the cookie
		// store and the root layout are created in onCreateEngine, so no method that touches
		// native code may run before that.
		this.context = context;
		this.activity = activity;

		this.locationManager = null;

		this.batteryLevel = 0;
		this.batteryStatus = 0;

		// Because the field is static, constructing a second engine clears a message left by the
		// first.
		KineticEngine.lastMessage = null;

		// billing is created eagerly, while store stays null until setStore; initializeStore,
		// getStoreState, the getStore* accessors and the Google Play request methods all need
		// setStore to have run.
		this.billing = new PurchaseStore();
		this.store = null;
		this.eventListener = null;
		this.logger = null;
	}

	/**
	 * 保存した共有キーを取得します。基底クラスでは null を返します。
	 * @return 共有キー文字列。
	 */
	public String getSaveSharedKey() {
		// Hooks for subclasses; here they return null, so callers must cope with a null key, token
		// or device id.
		return null;
	}

	/**
	 * 保存したゲームトークンを取得します。基底クラスでは null を返します。
	 * @return ゲームトークン文字列。
	 */
	public String getSaveGameToken() {
		return null;
	}

	/**
	 * マーケットのデバイス ID を取得します。基底クラスでは null を返します。
	 * @return デバイス ID 文字列。
	 */
	public String getMarketDeviceId() {
		return null;
	}

	/**
	 * エラーメッセージを UI スレッドから Toast で通知します。
	 * @param message メッセージ。
	 */
	public void reportError(final String message) {
		// Posting to the UI thread lets this be called from native, socket, download and scheduler
		// threads alike; it dereferences activity, so it cannot be used after onDestroy has
		// cleared it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showToast(message);
			}
		});
	}

	/**
	 * Toast を出すためのメソッド。
	 * @param message
	 */
	public void showToast(String message) {
		// The toast is built from the application context, and every message is also written to
		// the log under the [KineticToast] tag.
		Toast toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.show();

		AppUtils.logWithTag("[KineticToast]", message);
	}

	/**
	 * ログメッセージを出力します。
	 * @param message メッセージ本文。
	 */
	public void logMessage(String message) {
		AppUtils.logWithTag("[KineticEngine]", message);
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onDeleteSaveGameToken() {}

	/**
	 * onCancelMarketDownload を UI スレッドで呼び出します。
	 */
	public void cancelMarketDownloadOnUi() {
		// The *OnUi wrappers post to the UI thread while an activity exists and otherwise run the
		// hook directly on the caller's thread, which is what happens after onDestroy.
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCancelMarketDownload();
				}
			});
		} else {
			onCancelMarketDownload();
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onCancelMarketDownload() {}
	
	/**
	 * 基底クラスでは 0 を返します。
	 */
	public int getMobageMarketType() {
		return 0;
	}

	/**
	 * 基底クラスでは 0 を返します。
	 */
	public int getDownloadMaxKbytes() {
		return 0;
	}

	/**
	 * dismissDialogs を UI スレッドで呼び出します。
	 */
	public void dismissDialogsOnUi() {
		// Same posting rule as cancelMarketDownloadOnUi.
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialogs();
				}
			});
		} else {
			dismissDialogs();
		}
	}

	/**
	 * 各ダイアログを閉じます。
	 */
	public void dismissDialogs() {
		// Closes both the AppUtils progress indicator and the downloader's loading dialog;
		// onDialogClosed closes the same pair unless asked to keep them.
		AppUtils.endProgress(this.activity);
		DownloadManager.dismissLoadingDialog();
	}

	/**
	 * Google Play の課金処理を初期化します。
	 */
	public void initializeStore() {
		// store must already be set through setStore; 1001 is handed to BillingBase.initialize
		// unchanged.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				store.initialize(activity.getApplicationContext(), 1001);
			}
		});
	}

	/**
	 * Google Play の課金処理の状態を返します。
	 */
	public int getStoreState() {
		// Runs on the caller's thread, unlike initializeStore, so it can observe the state from
		// before a posted initialize has run.
		return this.store.getStatus();
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageGetCurrentUser() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageLogout() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenDocumentLegal() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenDocumentAgreement() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageGetRemoteNotificationRequest() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenDocumentContact() {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMarketLogout() {}

	/**
	 * 基底クラスでは 0 を返します。
	 */
	public int getDownloadKbytes() {
		return 0;
	}

	/**
	 * AppsFlyer の ID を返します。
	 * @return AppsFlyer の ID。
	 */
	public String getAppsFlyerId() {
		// The UID comes from the AppsFlyer singleton and needs context, so it works only between
		// construction and onDestroy.
		return AppsFlyerLib.getInstance().getAppsFlyerUID(context.getApplicationContext());
	}

	/**
	 * 描画フレームの最小間隔を既定値に戻します。
	 */
	public void resetRenderSleepTime() {
		// 13 matches the field's initial value; setRenderSleepTime is the only other writer shown.
		this.renderSleepMillis = 13;
	}

	/**
	 * ディスプレイの省電力を行うようにします。
	 */
	public void allowSleep() {
		// Both screen-sleep methods do nothing when there is no activity or window, so they may be
		// called after onDestroy.
		if (this.activity != null) {
			final Window window = this.activity.getWindow();
			if (window != null) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * ディスプレイの省電力を行わないようにします。
	 */
	public void keepScreenOn() {
		if (this.activity != null) {
			final Window window = this.activity.getWindow();
			if (window != null) {
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/**
	 * 画面の向きを横向き（センサー）に固定します。
	 */
	public void lockLandscape() {
		// The sensor variants still let the device turn between the two landscape (or portrait)
		// directions; unlockOrientation returns to SCREEN_ORIENTATION_UNSPECIFIED.
		this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	/**
	 * 画面の向きを縦向き（センサー）に固定します。
	 */
	public void lockPortrait() {
		this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	/**
	 * リストの末尾が Ack なら取り出してマップに登録し、その Key を返します。
	 * @param dataValues データ。
	 * @return 登録した Key。Ack が無ければ 0。
	 */
	public int extractCallbackId(final List<Object> dataValues) {
		// Returns 0 and leaves the list untouched when it is empty or its last element is not an
		// Ack.
		int callbackId = 0;

		if (dataValues.size() > 0 && dataValues.get(dataValues.size() - 1) instanceof Ack) {
			// Keys are random in [0, Integer.MAX_VALUE) and redrawn until unused, so two Acks
			// pending at the same time never share a key. Example: a draw of 0.25 gives (int)(0.25
			// * 2147483647) = 536870911.
			callbackId = (int) (Math.random() * Integer.MAX_VALUE);
			while (this.pendingCallbacks.containsKey(Integer.valueOf(callbackId))) {
				callbackId = (int) (Math.random() * Integer.MAX_VALUE);
			}
			// The Ack is parked under its key and then removed from the list, so the caller passes
			// the list on to native code without the Ack object in it; invokeAckCallback removes
			// the entry later and freeSocket clears them all.
			this.pendingCallbacks.put(Integer.valueOf(callbackId), (Ack) dataValues.get(dataValues.size() - 1));
			dataValues.remove(dataValues.size() - 1);
		}
		return callbackId;
	}

	/**
	 * ダイアログを生成します。
	 * @param dialogType ダイアログ ID。
	 * @param bundle パラメータ。
	 */
	public Dialog createDialog(int dialogType, Bundle bundle) {
		// Dialog ids are offsets from GameConfig.dialogIdBase: +2000 for name, +2001 for edit box
		// and +2002 for edit message. With a base of 100 these are 2100, 2101 and 2102.
		// prepareDialog, the show methods and removeDialogById must use the same offsets.
		if (dialogType == GameConfig.dialogIdBase + 2000) {
			return this.createNameDialog(dialogType, bundle);
		} else if (dialogType == GameConfig.dialogIdBase + 2001) {
			return this.createEditBoxDialog(dialogType, bundle);
		} else if (dialogType == GameConfig.dialogIdBase + 2002) {
			return this.createEditMsgDialog(dialogType, bundle);
		}

		// Ids outside the three offsets fall through to AppUtils.createDialog.
		return AppUtils.createDialog(this.activity, dialogType, bundle);
	}

	/**
	 * #JNI に開始を通知します。
	 */
	public void notifyStart() {
		// The notify* methods share one shape: take lock, make one Jni call, and turn any
		// exception into a toast through reportError. They run on the caller's thread and need
		// lock and nativeInterface from onCreateEngine.
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnStart();
			} catch (Exception e) {
				// The lifecycle variants prefix the stage name so the toast shows which callback
				// failed.
				this.reportError("onStart: " + e.toString());
			}
		}
	}

	/**
	 * #JNI に接続完了を通知します。
	 * @param id 登録 ID。
	 */
	public void notifyFinishConnect(int id) {
		synchronized (lock) {
			try {
				// Called from DownloadTask.onPostExecute on success; id is the requestId that was
				// given to startDownload.
				nativeInterface.JniOnFinishConnect(id);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * #JNI に接続エラーを通知します。
	 * @param id 登録 ID。
	 * @param errorCode エラーコード。
	 * @param errorString エラー文字列。
	 */
	public void notifyConnectError(int id, int errorCode, String errorString) {
		synchronized (lock) {
			try {
				// DownloadTask passes 0 as errorCode together with one of the messages chosen in
				// doInBackground.
				nativeInterface.JniOnConnectError(id, errorCode, errorString);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * #JNI にレスポンスヘッダを通知します。
	 * @param id 登録 ID。
	 * @param contentLength ペイロード長。
	 * @param statusCode HTTP ステータスコード。
	 * @param headers ヘッダ。
	 */
	public void notifyReceiveHeader(int id, long contentLength, int statusCode, Header[] headers) {
		synchronized (lock) {
			try {
				// Called on the download's background thread before any body bytes; contentLength
				// is negative when the response does not state a length.
				nativeInterface.JniOnReceiveHeader(id, contentLength, statusCode, headers);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * ダイアログの状態を更新します。
	 * @param dialogType ダイアログ ID。
	 * @param dialog 既存のダイアログ。
	 * @param bundle パラメータ。
	 */
	public void prepareDialog(int dialogType, Dialog dialog, Bundle bundle) {
		// In this class only the name dialog is refreshed; the edit box and edit message hooks are
		// empty unless a subclass overrides them, and other ids go to AppUtils.prepareDialog.
		if (dialogType == GameConfig.dialogIdBase + 2000) {
			this.prepareNameDialog(dialogType, dialog, bundle);
		} else if (dialogType == GameConfig.dialogIdBase + 2001) {
			this.onEditBoxPrepared(dialogType, dialog, bundle);
		} else if (dialogType == GameConfig.dialogIdBase + 2002) {
			this.onEditMsgPrepared(dialogType, dialog, bundle);
		} else {
			AppUtils.prepareDialog(dialogType, dialog, bundle);
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onWebSocketSend(int marker, String message) {}

	/**
	 * SocketIO クライアントを開始します。
	 * @param id ソケット ID。
	 * @param socketUrl 接続先 URL。
	 * @param cookieUrl クッキーを送るホストの URL。
	 * @param extra 未使用。
	 */
	public void connectSocket(int id, final String socketUrl, final String cookieUrl, String extra) {
		// socketId is written at once on the caller's thread, while the socket itself is created
		// later on the UI thread.
		this.socketId = id;

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// cookieUrl is parsed first because its host is the only domain whose cookies
					// are sent. A malformed URL ends the call with a toast before any socket is
					// closed or created.
					final URI uri = new URI(cookieUrl);
					SocketIO.Options options = new SocketIO.Options();
					// No automatic reconnection and websocket transport only; the timeout of -1 is
					// handed to the client as given.
					options.reconnection = false;
					options.transports = new String[]{"websocket"};
					options.timeout = -1L;

					// A socket from an earlier call without freeSocket is closed, and its listeners
					// dropped first so that its end is not reported under the new id.
					if (socket != null) {
						socket.off();
						socket.close();
					}
					socket = SocketIO.socket(socketUrl, options);

					// The five engine listeners are attached before connect() is called, so each
					// early event already has a listener.
					socket.on("connect", onConnectListener);
					socket.on("connect_error", onConnectErrorListener);
					socket.on("connect_timeout", onConnectTimeoutListener);
					socket.on("disconnect", onDisconnectListener);
					socket.on("any", onAnyListener);

					// リクエストヘッダにクッキーストアのクッキーを付加します。
					socket.io().on("transport", new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							logMessage("EVENT_TRANSPORT");
							// A transport event fires for each transport the manager opens, and a
							// requestHeaders hook is added on each one.
							final Transport transport = (Transport) args[0];
							transport.on("requestHeaders", new Emitter.Listener() {
								@Override
								public void call(Object... headerArgs) {
									logMessage("EVENT_REQUEST_HEADERS");
									// Without a cookie store, that is before onCreateEngine, the
									// headers go out unchanged.
									if (cookieStore != null) {
										@SuppressWarnings("unchecked")
										final TreeMap<String, List<String>> tree = (TreeMap<String, List<String>>) headerArgs[0];
										final List<String> cookies = new ArrayList<String>();

										final List<Cookie> cookieList = cookieStore.getCookies();
										for (int i = 0; i < cookieList.size(); ++i) {
											final Cookie c = cookieList.get(i);
											if (c != null && c.getDomain().equals(uri.getHost())) {
												// Each entry keeps a trailing ';'. Example: two
												// cookies become the list ["sid=abc;", "lang=ja;"]
												// under a single Cookie key, replacing any Cookie
												// entry already in the map.
												cookies.add(c.getName() + "=" + c.getValue() + ";");
											}
										}
										tree.put("Cookie", cookies);
									}
									logMessage("EVENT_REQUEST_HEADERS finish!");
								}
							});
							logMessage("EVENT_TRANSPORT finish!");
						}
					});
					socket.connect();

					logMessage("Socket IO 接続開始…。url = " + socketUrl);
				} catch (URISyntaxException e) {
					// Uses context directly instead of showToast, so this failure is not logged
					// under the [KineticToast] tag.
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * ACK 付きでデータを送信します。
	 * @param callbackId コールバック ID。
	 * @param key イベントキー。
	 * @param types 型のタイプ。
	 * @param dataStrings 送信文字列。
	 * @param dataValues 送信値群。
	 */
	public void emitWithAck(final int callbackId, final String key, final int[] types, final String[] dataStrings, final Object[] dataValues) {
		// Without a socket the emit is dropped and the Ack never fires, so native code gets no
		// reply for callbackId. Otherwise the Ack runs on the socket's thread and goes straight to
		// notifyAckWithParams, which takes lock itself; callbackId, key, types and dataStrings are
		// handed back unchanged with the reply arguments.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					socket.emit(key, dataValues, new Ack() {
						@Override
						public void call(Object... args) {
							notifyAckWithParams(callbackId, key, types, dataStrings, args);
						}
					});
				}
			}
		});
	}

	/**
	 * SocketIO でデータを送信します。
	 * @param id 送信 ID。
	 * @param message イベント名。
	 * @param params パラメータ。
	 */
	public void emitSocketEvent(int id, final String message, final Object[] params) {
		// The id parameter does not select anything, since there is a single socket field; the
		// event is dropped when no socket exists.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					socket.emit(message, params);
				}
			}
		});
	}

	/**
	 * ダウンロードを開始します。
	 * @param requestId 登録 ID。
	 * @param request HTTP リクエスト。
	 */
	public void startDownload(final int requestId, final HttpUriRequest request) {
		// AsyncTask must be executed from the UI thread, hence the post. The task is stored under
		// requestId so that cancelDownload can find it; a second task with the same requestId
		// takes over the map entry.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DownloadTask task = new DownloadTask(requestId, request);
				task.execute();
				downloadTasks.put(requestId, task);
			}
		});
	}

	/**
	 * #JNI に受信データを通知します。
	 * @param id 登録 ID。
	 * @param data 受信データ。
	 * @param length データの長さ。
	 */
	public void notifyReceiveData(int id, byte[] data, long length) {
		// Called from doInBackground with the task's 1024-byte buffer, which is reused for the
		// next read. length says how many leading bytes are valid, so native code must copy them
		// before it returns.
		synchronized (lock) {
			try {
				nativeInterface.JniOnReceiveData(id, data, length);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * 登録済みの ACK を呼び出します。
	 * @param id ソケット ID。
	 * @param params ACK に渡すパラメータ。
	 * @param callbackId ACK のコールバック ID。
	 */
	public void invokeAckCallback(int id, final Object[] params, final int callbackId) {
		// Looks up the Ack parked by extractCallbackId, calls it with native code's reply and then
		// removes it, so each Ack fires at most once. Unknown or already used keys are ignored, as
		// is any call after freeSocket has cleared the map and nulled the socket; id is not
		// consulted.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (socket != null && pendingCallbacks.containsKey(callbackId)) {
					pendingCallbacks.get(callbackId).call(params);
					pendingCallbacks.remove(Integer.valueOf(callbackId));
				}
			}
		});
	}

	/**
	 * パーミッション要求の結果を受け取ります。
	 * @param requestCode リクエストコード。
	 * @param permissions パーミッション。
	 * @param grantResults 結果。
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1000) {
			// 1000 is the request code used by requestLocation and startLocation.
			// An interrupted request delivers no results and counts as refused.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// startLocation checks again that GPS and the permission are present before
				// requesting a fix.
				startLocation();
			} else {
				synchronized (lock) {
					try {
						nativeInterface.JniLocationOnFail();
					} catch (Exception e) {
						reportError(e.toString());
					}
				}
			}
		}
	}

	/**
	 * 通知をキャンセルします。
	 * @param context コンテキスト。
	 */
	public void cancelNotification(Context context) {
		// Rebuilds an Intent equal to the one reserveNotification uses: same component, same data
		// Uri and request code -1. Extras take no part in PendingIntent matching, so this cancels
		// the reserved alarm without them.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoStopService.class);
		intent.setData(Uri.parse(GameConfig.baseUrl));
		PendingIntent pending = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager.cancel(pending);
	}

	/**
	 * 通知をセットします。
	 * @param context コンテキスト。
	 * @param icon アイコン。
	 * @param message メッセージ。
	 * @param description 説明。
	 * @param launchClass 起動するクラスのクラス名。
	 * @param timeSeconds 通知時刻（UNIX 時間、秒）。
	 */
	public void reserveNotification(Context context, int icon, String message, String description, String launchClass, long timeSeconds) {
		logMessage("reserve_notification");

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AutoStopService.class);
		intent.setData(Uri.parse(GameConfig.baseUrl));
		intent.putExtra(GameConfig.iconResourceKey, icon);
		intent.putExtra(GameConfig.messageKey, message);
		intent.putExtra(GameConfig.descriptionKey, description);
		intent.putExtra(GameConfig.launchClassKey, launchClass);

		// With a fixed request code and FLAG_UPDATE_CURRENT only one notification can be pending:
		// a second reservation replaces the first one's extras, and setting an alarm for the same
		// PendingIntent replaces the earlier alarm.
		PendingIntent pending = PendingIntent.getService(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// timeSeconds is in UNIX seconds while RTC_WAKEUP needs milliseconds, e.g. 60 s becomes
		// 60000 ms; the product is computed in long.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeSeconds * 1000, pending);
	}

	/**
	 * Activity.onNewIntent を受けて、Uri を #JNI に通知します。
	 * @param intent 新しい Intent。
	 */
	public void onNewIntent(Intent intent) {
		logInfo("Engine: onNewIntent");

		if (intent != null) {
			final Uri data = intent.getData();
			if (data != null) {
				// Reported only when the Intent carries a data Uri, as its string form, and
				// without taking lock, unlike most native calls.
				this.nativeInterface.JniOnNewIntentUri(data.toString());
			}
		}
	}
	
	/**
	 * Activity の onCreate からコールされます。
	 */
	public void onCreateEngine(Bundle savedInstanceState) {
		logInfo("Engine: onCreateFromActivity");

		// resumed stays false until onResume finishes, which keeps video and sound callbacks idle
		// during creation.
		this.resumed = false;
		// lock must exist before anything below or any other method synchronizes on it.
		this.lock = new Object();

		// Hardware volume keys adjust the music stream while this activity is in front.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The pool starts as [0] with nextIdBase 1; see nextRandomId for how it grows.
		initFreeIds();

		downloadTasks = new SparseArray<DownloadTask>();
		// CookieSyncManager must be created before saveCookies, restoreCookies and the delete
		// methods call getInstance().
		CookieSyncManager.createInstance(this.activity);
		CookieSyncManager.getInstance().startSync();
		// Downloads execute with this context, so cookies a server sets land in cookieStore and
		// are reused by later downloads and by socket handshakes.
		this.httpContext = new BasicHttpContext();
		this.cookieStore = new BasicCookieStore();
		this.httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);

		// Acks are registered from the socket's thread too, so the map is synchronized.
		this.pendingCallbacks = Collections.synchronizedMap(new HashMap<Integer, Ack>());

		// JniOnInit is called without holding lock and before JniOnCreate; the tag comes from
		// GameConfig.
		this.nativeInterface = new KineticNativeInterface(this);
		this.nativeInterface.JniOnInit(GameConfig.appTag);

		synchronized (this.lock) {
			if (savedInstanceState == null) {
				// 新規に生成された Activity。
				this.nativeInterface.JniOnCreate(1);
			} else {
				// 状態から復元された Activity。
				this.nativeInterface.JniOnCreate(0);
			}
		}

		// The black root layout becomes the content view; the game view, the ad, the video layout
		// and the web panel are all added to it later.
		this.rootLayout = new RelativeLayout(this.activity);
		this.rootLayout.setBackgroundColor(Color.BLACK);
		this.activity.setContentView(this.rootLayout);
	}

	/**
	 * エディットボックスの OK を #JNI に通知します。
	 * @param message 文字列。
	 */
	public void notifyOkOnEditBox(String message) {
		// Called by the edit box OK button with the text as typed.
		synchronized (lock) {
			try {
				nativeInterface.JniOnOkOnEditBox(message);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onPartyTrackSendPayment(String itemId, float amount, String currency, int purchaseState) {}

	/**
	 * ムービー再生を開始します。
	 * @param path ムービーへのパス。
	 * @param backgroundColor ムービー再生時の背景色。
	 * @param volume ムービー再生時のボリューム。
	 */
	public void playVideo(String path, int backgroundColor, int volume) {
		// Ignored while paused. Only views and the sound scheduler are set up here; videoPlaying
		// is not touched.
		if (this.resumed) {
			this.volume = volume;
			this.videoLayout = new TouchGuardLayout(this);
			this.videoLayout.setGravity(Gravity.CENTER);
			this.videoLayout.setBackgroundColor(backgroundColor);
			// The video layout goes in at index 0 of rootLayout, below any existing children in
			// drawing order; restartVideo removes the game view before calling this.
			this.rootLayout.addView(
					videoLayout, 0, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT
					)
			);

			this.videoView = new TouchGuardVideoView(this);
			videoView.setVideoPath(path);
			this.videoLayout.addView(
					videoView, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT
					)
			);

			this.videoView.setOnPreparedListener(
					new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mediaPlayer) {
							if (resumed) {
								// volume is 0 to 255 while MediaPlayer takes 0.0 to 1.0 per
								// channel, e.g. 128 becomes about 0.502 for both. Playback starts
								// only if the activity is still resumed when preparation finishes.
								float value = KineticEngine.this.volume / 255.0F;
								mediaPlayer.setVolume(value, value);
								videoView.start();
							}
						}
					}
			);

			this.videoView.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							if (resumed) {
								// On natural completion the video views and sound scheduler go
								// away and the game view is rebuilt; a completion while paused
								// does nothing here because onPause has already stopped the video.
								removeVideoView();
								videoPlaying = false;

								createRootViews();
							}
						}
					}
			);

			// 動画再生中もサウンドだけのフレーム処理を 100ms ごとに呼び出します。
			this.soundScheduler = Executors.newSingleThreadScheduledExecutor();
			// A new scheduler is made on every call and removeVideoView shuts it down. TimerTask
			// serves only as a Runnable; each tick holds lock and skips the native call when not
			// resumed.
			this.soundScheduler.scheduleAtFixedRate(
					new TimerTask() {
						@Override
						public void run() {
							synchronized (lock) {
								if (resumed) {
									try {
										nativeInterface.JniOnDrawFrameSoundOnly();
									} catch (Exception e) {
										reportError(e.toString());
									}
								}
							}
						}
					},
					0L,
					100L,
					TimeUnit.MILLISECONDS
			);
		}
	}

	/**
	 * イベントリスナーへ転送します。
	 * @param name 名前。
	 * @param bundle Bundle。
	 */
	public void forwardToEventListener(String name, Bundle bundle) {
		// Does nothing until setEventListener has been called.
		if (this.eventListener != null) {
			this.eventListener.onEvent(this.context, name, bundle);
		}
	}

	/**
	 * Web ページを開きます。
	 * @param url 開く URL。
	 * @param closeButtonText 閉じるボタンの文字列。
	 */
	public void openWebPage(final String url, final String closeButtonText) {
		// busy is set on the caller's thread before posting, so isModalShowing reports true in the
		// gap before the overlay exists. It is cleared after createWebOverlay, which does nothing
		// when an overlay is already open.
		busy = true;
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createWebOverlay(url, closeButtonText);
				busy = false;
			}
		});
	}

	/**
	 * 通知を予約します。
	 * @param title タイトル。
	 * @param message メッセージ。
	 * @param timeSeconds 通知時刻（UNIX 時間、秒）。
	 */
	public void scheduleNotification(final String title, final String message, final long timeSeconds) {
		// Uses the logo resource and launch class from GameConfig; title becomes the message extra
		// and message becomes the description extra.
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reserveNotification(context, GameConfig.logoResource, title, message, GameConfig.launchClassName, timeSeconds);
				}
			});
		} else {
			reserveNotification(this.context, GameConfig.logoResource, title, message, GameConfig.launchClassName, timeSeconds);
		}
	}

	/**
	 * メール作成画面を開きます。
	 * @param address 宛先。
	 * @param subject 件名。
	 * @param body 本文。
	 */
	public void sendMail(String address, String subject, String body) {
		// ACTION_SENDTO with a mailto: Uri. setData after setType clears the type, so the intent
		// is matched on the Uri alone; startActivity throws ActivityNotFoundException when nothing
		// handles it.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("text/plain");
		intent.setData(Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		this.activity.startActivity(intent);
	}

	/**
	 * エディットボックスダイアログを表示します。
	 * @param title タイトル。
	 * @param editStart 編集開始時の文字列。
	 * @param editInitial 初期文字列。
	 * @param okLabel OK ボタンの文字列。
	 * @param cancelLabel キャンセルボタンの文字列。
	 * @param initLabel 初期化ボタンの文字列。
	 */
	public void showEditBoxDialog(String title, String editStart, String editInitial, String okLabel, String cancelLabel, String initLabel) {
		Bundle bundle = new Bundle();
		bundle.putString("title_str", title);
		bundle.putString("edit_start_str", editStart);
		bundle.putString("edit_initial_str", editInitial);
		bundle.putString("ok_button_str", okLabel);
		bundle.putString("cancel_button_str", cancelLabel);
		bundle.putString("init_button_str", initLabel);
		// These keys are the ones createEditBoxDialog reads, and id base + 2001 is the one
		// createDialog routes to it.
		AppUtils.resetAndShowDialog(this.activity, GameConfig.dialogIdBase + 2001, bundle);
	}

	/**
	 * onCheckDownloadCompleted を UI スレッドで呼び出します。
	 */
	public void checkDownloadCompletedOnUi(final String directory, final String zipFileName, final String zipUrl, final String flagFile, final boolean extract) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onCheckDownloadCompleted(directory, zipFileName, zipUrl, flagFile, extract);
				}
			});
		} else {
			onCheckDownloadCompleted(directory, zipFileName, zipUrl, flagFile, extract);
		}
	}

	/**
	 * ダウンロードを UI スレッドで開始します。
	 * @param fileName ファイル名。
	 * @param ignored 未使用。
	 * @param dataUrl データ URL。
	 * @param extractDir 解凍先ディレクトリ。
	 * @param keepDialog true なら終了時に読み込みダイアログを閉じません。
	 * @param quiet true ならダイアログを出しません。
	 */
	public void downloadMarketItem(final String fileName, String ignored, final String dataUrl, final String extractDir, final boolean keepDialog, final boolean quiet) {
		logMessage("market_func_download");

		// Posts downloadItem to the UI thread while an activity exists, otherwise runs it
		// directly.
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					downloadItem(fileName, dataUrl, extractDir, keepDialog, quiet);
				}
			});
		} else {
			this.downloadItem(fileName, dataUrl, extractDir, keepDialog, quiet);
		}
	}

	/**
	 * ファイルをダウンロードし、結果を #JNI に通知します。
	 * @param fileName ファイル名。
	 * @param dataUrl データ URL。null なら既定の URL。
	 * @param extractDir 解凍先ディレクトリ。
	 * @param keepDialog true なら終了時に読み込みダイアログを閉じません。
	 * @param quiet true ならダイアログを出しません。
	 */
	public void downloadItem(String fileName, String dataUrl, String extractDir, boolean keepDialog, boolean quiet) {
		String url;
		// A null dataUrl falls back to GameConfig.dataUrl as the url.
		if (dataUrl == null) {
			url = GameConfig.dataUrl;
		} else {
			url = dataUrl;
		}
		logMessage("url = " + url);

		// Always a one-file list; app name, data version, notification id and icon come from
		// GameConfig, and the activity's class name is passed too.
		ArrayList<String> fileNames = new ArrayList<String>();
		fileNames.add(fileName);

		// These callbacks take lock but, unlike the notify* methods, do not catch exceptions
		// thrown by native code; they run on whatever thread DownloadManager calls from.
		DownloadManager.start(this.activity, this.activity.getClass().getName(), GameConfig.appName, GameConfig.dataVersion, url, fileNames, null, extractDir, GameConfig.notificationId, GameConfig.notificationIcon, keepDialog, quiet,
				new DownloadManager.DownloadCallback() {
					@Override
					public void onSucceeded() {
						logMessage("on_success");
						synchronized (lock) {
							nativeInterface.JniMarketFuncOnSuccessOnDownload();
						}
					}

					@Override
					public void onFailed(String reason) {
						logMessage("on_error: " + reason);
						synchronized (lock) {
							nativeInterface.JniMarketFuncOnErrorOnDownload(reason);
						}
					}

					@Override
					public void onCancelled() {
						logMessage("on_cancel");
						synchronized (lock) {
							nativeInterface.JniMarketFuncOnCancelOnDownload();
						}
					}
				}
		);
	}

	/**
	 * AppsFlyer にイベントを送信します。
	 * @param key イベントキー。
	 * @param value イベント属性。
	 */
	public void logAppsFlyerEvent(final String key, final HashMap<String, Object> value) {
		AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), key, value);
	}

	/**
	 * onStringBoolEvent を UI スレッドで呼び出します。
	 */
	public void dispatchStringBoolEvent(final String key, final boolean value) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onStringBoolEvent(key, value);
				}
			});
		} else {
			onStringBoolEvent(key, value);
		}
	}

	/**
	 * AppsFlyer に af_level_achieved イベントを送信します。
	 * @param data
	 */
	public void logAchievedLevel(final HashMap<String, Object> data) {
		AppsFlyerLib.getInstance().logEvent(context.getApplicationContext(), "af_level_achieved", data);
	}

	public void setEventListener(AppEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Setters are plain assignments; store must be set before any Google Play method or getStore*
	 * accessor is used.
	 */
	public void setStore(BillingBase store) {
		this.store = store;
	}

	public void setLogger(ScriptCallbacks logger) {
		this.logger = logger;
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMarketLogin(boolean wakeUp) {}

	/**
	 * Google Play で商品の情報取得を開始します。
	 * @param items 商品 ID。
	 */
	public void requestItemInfo(final String[] items) {
		// Native code receives 1 with an empty message on success, -4 with the store's message on
		// error and -2 on cancel. purchaseStoreItem and useStoreItem use the same three codes.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				store.requestItems(activity, items, new BillingBase.PurchaseListener() {
					@Override
					public void onSuccess() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(1, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onError(String message) {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(-4, message);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onCancel() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnGetItemInfo(-2, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				});
			}
		});
	}

	/**
	 * メニューの作成を #JNI に通知します。
	 * @param menu メニュー。
	 */
	public boolean createOptionsMenu(Menu menu) {
		// Always returns false, which tells Android not to show a menu; native code is still told
		// that one was requested.
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnCreateOptionsMenu();
			} catch (Exception e) {
				this.reportError(e.toString());
			}
			return false;
		}
	}

	/**
	 * 画面の向きの固定を解除します。
	 */
	public void unlockOrientation() {
		this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * フルスクリーンを解除します。
	 */
	public void exitFullscreen() {
		this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * フルスクリーンにします。
	 */
	public void enterFullscreen() {
		this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Activity を終了します。
	 */
	public void finishActivity() {
		this.activity.finish();
	}

	/**
	 * エディットボックスダイアログを生成します。
	 * @param id ダイアログ ID。
	 * @param bundle パラメータ。
	 */
	public Dialog createEditBoxDialog(int id, Bundle bundle) {
		// edit_start_str must not be null, because its length is used to select the whole text so
		// that the first keystroke replaces it.
		String title = bundle.getString("title_str");
		final String message = bundle.getString("edit_start_str");
		String positiveLabel = bundle.getString("ok_button_str");
		String negativeLabel = bundle.getString("cancel_button_str");
		final EditText input = new EditText(this.activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(message);
		input.setSelection(0, message.length());

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString();

				// The managed dialog is removed before native code hears the result; the cancel
				// button does the same.
				AppUtils.removeDialogById(activity, GameConfig.dialogIdBase + 2001);
				notifyOkOnEditBox(text);
			}
		};
		DialogInterface.OnClickListener onClickListener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.removeDialogById(activity, GameConfig.dialogIdBase + 2001);
				// Cancel reports the starting text, not what the user typed.
				notifyCancelOnEditBox(message);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so back or an outside tap cannot close it and only the two buttons end
		// it.
		builder.setCancelable(false);
		builder.setView(input);
		builder.setTitle(title);

		builder.setPositiveButton(positiveLabel, onClickListener);
		builder.setNegativeButton(negativeLabel, onClickListener2);

		return builder.create();
	}

	/**
	 * Activity.onResume を受けて、#JNI に通知します。
	 */
	public void onResume() {
		// resumed is false for the whole body, so playback and sound callbacks stay idle while
		// native code resumes; it turns true only after JniOnResume has returned or failed.
		logInfo("Engine: onResume");

		synchronized (this.lock) {
			this.resumed = false;

			// The first resume, and any resume after removeGameView, builds the game view;
			// otherwise the existing GL view is resumed.
			if (this.gameView == null) {
				this.createRootViews();
			} else if (this.gameView != null) {
				this.gameView.onResume();
			}

			IntentFilter batteryFilter = new IntentFilter();
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			// Registering for the sticky ACTION_BATTERY_CHANGED delivers the current state right
			// away, so the battery fields are fresh after each resume.
			this.activity.registerReceiver(this.batteryReceiver, batteryFilter);

			try {
				this.nativeInterface.JniOnResume();
			} catch (Exception e) {
				this.reportError("onResume: " + e.toString());
			}

			this.resumed = true;
		}
	}

	/**
	 * ダウンロードをキャンセルします。
	 * @param id 登録 ID。
	 */
	public void cancelDownload(final int id) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unknown ids are ignored. cancel(false) does not interrupt the worker;
				// doInBackground sees isCancelled between reads and stops.
				DownloadTask task = downloadTasks.get(id);
				if (task != null) {
					task.cancel(false);
					downloadTasks.delete(id);
				}
			}
		});
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onEditBoxPrepared(int id, Dialog dialog, Bundle bundle) {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onWebSocketOpen(int marker, String url) {}

	/**
	 * ACK 付きの受信を #JNI に通知します。
	 */
	public void notifyAckWithParams(int callbackId, String data, int[] types, String[] dataStrings, Object[] dataValues) {
		// Runs on the socket's thread from the Ack in emitWithAck. The server's reply may itself
		// end with an Ack, which is parked as in onAnyListener and its key passed as the last
		// argument (0 when there is none); data is the event key from emitWithAck.
		final List<Object> parameters = new ArrayList<Object>(Arrays.asList(dataValues));
		final int fId = this.extractCallbackId(parameters);
		final Object[] fValues = parameters.toArray(new Object[parameters.size()]);

		synchronized (this.lock) {
			try {
				this.nativeInterface.JniSocketIOOnReceiveWithAckParams(callbackId, data, types, dataStrings, fValues, fId);
			} catch (Exception e) {
				this.reportError(e.toString());
			}
		}
	}

	/**
	 * エディットメッセージの OK を #JNI に通知します。
	 * @param message 文字列。
	 */
	public void notifyOkOnEditMsg(String message) {
		synchronized (lock) {
			try {
				nativeInterface.JniOnOkOnEditMsg(message);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * ゲーム View を破棄し、ムービーを再生します。
	 * @param path ムービーへのパス。
	 * @param backgroundColor ムービー再生時の背景色。
	 * @param volume ムービー再生時のボリューム。
	 */
	public void restartVideo(String path, int backgroundColor, int volume) {
		// Runs only while resumed and when no video is showing. The game view is removed first so
		// the video layout is not covered, and videoPlaying is false afterwards.
		if (this.resumed && this.videoView == null) {
			this.removeGameView();
			this.playVideo(path, backgroundColor, volume);
			this.videoPlaying = false;
		}
	}

	/**
	 * Web ブラウザのオーバーレイを生成します。
	 * @param url 開く URL。
	 * @param closeButtonText 閉じるボタンの文字列。
	 */
	public void createWebOverlay(final String url, String closeButtonText) {
		// At most one overlay: a call while one is open is ignored, as is any call before
		// onCreateEngine or after onDestroy.
		if (this.rootLayout != null && this.webOverlay == null) {
			this.webOverlay = new WebPanel(this.activity, this.rootLayout, url, closeButtonText, new WebPanel.WebActionListener() {
				@Override
				public void onClose() {
					// Clearing the field turns isModalShowing false. restoreCookies then copies
					// cookies from the WebView back into cookieStore, but only once saveCookies
					// has recorded a domain.
					webOverlay = null;
					restoreCookies();
				}

				@Override
				public void onNativeCall(final String data) {
					synchronized (lock) {
						try {
							// Data the page hands to native code goes through lock like every
							// other native call.
							nativeInterface.JniWebViewOnUrlLoading(data);
						} catch (Exception e) {
							reportError(e.toString());
						}
					}
				}
			});
		}
	}

	/**
	 * エディットメッセージダイアログを表示します。
	 * @param title タイトル。
	 * @param editStart 編集開始時の文字列。
	 * @param editInitial 初期文字列。
	 * @param okLabel OK ボタンの文字列。
	 * @param cancelLabel キャンセルボタンの文字列。
	 * @param initLabel 初期化ボタンの文字列。
	 */
	public void showEditMsgDialog(String title, String editStart, String editInitial, String okLabel, String cancelLabel, String initLabel) {
		Bundle bundle = new Bundle();
		bundle.putString("title_str", title);
		bundle.putString("edit_start_str", editStart);
		bundle.putString("edit_initial_str", editInitial);
		bundle.putString("ok_button_str", okLabel);
		bundle.putString("cancel_button_str", cancelLabel);
		bundle.putString("init_button_str", initLabel);
		AppUtils.resetAndShowDialog(this.activity, GameConfig.dialogIdBase + 2002, bundle);
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onCheckDownloadCompleted(String directory, String zipFileName, String zipUrl, String flagFile, boolean extract) {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onStringBoolEvent(String key, boolean value) {}

	/**
	 * false のとき各ダイアログを閉じます。
	 * @param keepDialogs true ならダイアログを閉じません。
	 */
	public void onDialogClosed(boolean keepDialogs) {
		if (!keepDialogs) {
			AppUtils.endProgress(this.activity);
			DownloadManager.dismissLoadingDialog();
		}
	}

	/**
	 * エディットメッセージダイアログを生成します。
	 * @param id ダイアログ ID。
	 * @param bundle パラメータ。
	 */
	public Dialog createEditMsgDialog(int id, Bundle bundle) {
		// Mirrors createEditBoxDialog but uses id base + 2002 and the EditMsg native callbacks.
		String title = bundle.getString("title_str");
		final String message = bundle.getString("edit_start_str");
		String positiveLabel = bundle.getString("ok_button_str");
		String negativeLabel = bundle.getString("cancel_button_str");
		final EditText input = new EditText(this.activity);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(message);
		input.setSelection(0, message.length());

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String text = input.getText().toString();

				AppUtils.removeDialogById(activity, GameConfig.dialogIdBase + 2002);
				notifyOkOnEditMsg(text);
			}
		};
		DialogInterface.OnClickListener onClickListener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppUtils.removeDialogById(activity, GameConfig.dialogIdBase + 2002);
				notifyCancelOnEditMsg(message);
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(input);
		builder.setTitle(title);

		builder.setPositiveButton(positiveLabel, onClickListener);
		builder.setNegativeButton(negativeLabel, onClickListener2);

		return builder.create();
	}

	/**
	 * Activity.onPause を受けて、#JNI に通知します。
	 */
	public void onPause() {
		logInfo("Engine: onPause");

		// resumed is cleared before taking lock, so a sound tick or video callback waiting for
		// lock sees false as soon as it enters.
		this.resumed = false;
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnPause();
			} catch (Exception e) {
				this.reportError("onPause: " + e.toString());
			}

			// Paired with registerReceiver in onResume; unregistering a receiver that is not
			// registered throws IllegalArgumentException, so onPause must follow an onResume.
			this.activity.unregisterReceiver(this.batteryReceiver);
		}

		if (this.gameView != null) {
			gameView.setVisibility(View.VISIBLE);
			gameView.onPause();
		}

		if (this.videoView != null) {
			// Video does not survive a pause: it is stopped and its views removed, and onResume
			// rebuilds the game view through createRootViews.
			stopVideo();
		}

		if (this.locationManager != null) {
			// A pending single location request is dropped, so a fix requested just before the
			// pause is never reported.
			this.locationManager.removeUpdates(this.locationListener);
			this.locationManager = null;
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onPartyTrackSendEvent(int eventId) {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onEditMsgPrepared(int id, Dialog dialog, Bundle bundle) {}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onPartyTrackStart(int version, String key) {}

	/**
	 * エディットボックスのキャンセルを #JNI に通知します。
	 * @param message 文字列。
	 */
	public void notifyCancelOnEditBox(String message) {
		synchronized (lock) {
			try {
				nativeInterface.JniOnCancelOnEditBox(message);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * 指定した名前のクッキーを削除します。
	 * @param url クッキーの URL。
	 * @param name クッキー名。
	 */
	public void deleteCookie(String url, String name) {
		try {
			// The WebView's cookies for url come as "a=1; b=2"; they are split on ';' and each
			// pair trimmed. A matching name is expired in the WebView and shadowed in cookieStore
			// by an empty cookie expiring now, for the url's host and path '/'.
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				final String[] array = cookie.split(";");
				for (int i = 0; i < array.length; i++) {
					// split("=") always returns at least one element, so pair[0] is the name even
					// for "a=" or a bare "a".
					final String[] pair = array[i].trim().split("=");
					if (pair.length >= 1) {
						final String key = pair[0];
						if (key.equals(name)) {
							CookieManager.getInstance().setCookie(url, key + "=;Expires=" + new Date());
							BasicClientCookie clientCookie = new BasicClientCookie(key, "");
							clientCookie.setDomain(new URL(url).getHost());
							clientCookie.setPath("/");
							clientCookie.setExpiryDate(new Date());
							this.cookieStore.addCookie(clientCookie);
						}
					}
				}
			}
			// A malformed url throws from new URL before this, so the sync is skipped in that
			// case, while the log line below still runs.
			CookieSyncManager.getInstance().sync();
		} catch (MalformedURLException e) {}
		AppUtils.logDebug("★クッキーを削除 " + url + ", " + name);
	}

	/**
	 * checkItemInHand を UI スレッドで呼び出します。
	 */
	public void checkItemInHandAsync(final String item, final boolean keepDialogs) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkItemInHand(item, keepDialogs);
				}
			});
		} else {
			this.checkItemInHand(item, keepDialogs);
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onPartyTrackSetDebugMode(boolean debug) {}

	/**
	 * 名前入力ダイアログを生成します。
	 * @param id ダイアログ ID。
	 * @param bundle パラメータ。
	 */
	public Dialog createNameDialog(int id, Bundle bundle) {
		// nameInput is kept in a field so prepareNameDialog can fill in the default name later;
		// each create replaces it.
		this.nameInput = new EditText(this.activity);

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameInput.getText().toString();
				// Names longer than 16 chars are cut, e.g. a 20-char entry keeps its first 16; the
				// native call then passes 2 together with the name.
				if (name.length() > 16) {
					name = name.substring(0, 16);
				}

				synchronized (lock) {
					try {
						nativeInterface.JniOnEndInputName(2, name);
					} catch (Exception e) {
						reportError(e.toString());
					}
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(this.nameInput);
		// No cancel button and not cancelable, so OK is the only exit; the dialog is not removed
		// by id here.
		builder.setMessage("名前を入力して下さい。");
		builder.setPositiveButton("OK", onClickListener);

		return builder.create();
	}

	/**
	 * #JNI に停止を通知します。
	 */
	public void notifyStop() {
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnStop();
			} catch (Exception e) {
				this.reportError("onStop: " + e.toString());
			}
		}
	}

	/**
	 * SocketIO を切断します。
	 * @param id ソケット ID。
	 */
	public void disconnectSocket(int id) {
		// Only disconnects: the socket object, its listeners and parked Acks stay until
		// freeSocket, so the disconnect listener still reports to native code.
		this.logMessage("socketio_disconnect");

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					logMessage("socketio_disconnect (runOnUiThread)");
					socket.disconnect();
				}
			}
		});
	}

	/**
	 * 名前入力ダイアログの状態を更新します。
	 * @param id ダイアログ ID。
	 * @param dialog ダイアログ。
	 * @param bundle 既定の名前を含む Bundle。
	 */
	public void prepareNameDialog(int id, Dialog dialog, Bundle bundle) {
		// Without a default_name the text from the previous showing stays in the field.
		if (bundle != null) {
			final String name = bundle.getString("default_name");
			if (name != null) {
				this.nameInput.setText(name);
				((AlertDialog) dialog).setView(this.nameInput);
			}
		}
	}

	/**
	 * エディットメッセージのキャンセルを #JNI に通知します。
	 * @param message 文字列。
	 */
	public void notifyCancelOnEditMsg(String message) {
		synchronized (lock) {
			try {
				nativeInterface.JniOnCancelOnEditMsg(message);
			} catch (Exception e) {
				reportError(e.toString());
			}
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenFriendPicker(String pageType, String terms) {}

	/**
	 * 所持確認を行い、結果を #JNI に通知します。
	 * @param item 商品 ID。
	 * @param keepDialogs true ならダイアログを閉じません。
	 */
	public void checkItemInHand(String item, final boolean keepDialogs) {
		// Every outcome first closes dialogs unless keepDialogs and then calls native code under
		// lock, with the owned flag sent as 1 or 0; exceptions from native code are not caught
		// here.
		this.billing.queryItem(this.activity, item, true, new StoreCallbacks.PurchaseCheckCallback() {
			@Override
			public void onCancel() {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnCancelOnCheckItemInHand();
				}
			}

			@Override
			public void onFailure(int reason, String message) {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnErrorOnCheckItemInHand(message);
				}
			}

			@Override
			public void onResult(boolean containsItem) {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnSuccessOnCheckItemInHand(containsItem ? 1 : 0);
				}
			}
		});
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageSetRemoteNotificationRequest(boolean needNotification) {}

	/**
	 * Activity の破棄を #JNI に通知し、各 View を破棄します。
	 */
	public void onDestroy() {
		logInfo("Engine: onDestroy");

		// Native code is told first, while views and socket still exist; the socket, video and
		// game view are then torn down under lock.
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnDestroy();
			} catch (Exception e) {
				this.reportError("onDestroy: " + e.toString());
			}

			// A socket still open is closed, its listeners dropped first, so no event reaches them
			// once activity is cleared.
			if (this.socket != null) {
				this.socket.off();
				this.socket.close();
				this.socket = null;
			}

			this.removeVideoView();
			this.removeGameView();
		}

		// A null nativeInterface makes late socket listeners skip their native call. activity and
		// context are cleared last; after that the *OnUi wrappers run hooks directly and the
		// methods that post unconditionally cannot be used.
		this.rootLayout = null;
		this.nativeInterface = null;
		this.store = null;

		this.activity = null;
		this.context = null;
	}

	/**
	 * SocketIO を解放します。
	 * @param id ソケット ID。
	 */
	public void freeSocket(int id) {
		this.logMessage("socketio_free");

		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (socket != null) {
					logMessage("socketio_free (runOnUiThread)");

					// Drops every parked Ack, so later invokeAckCallback calls find nothing.
					pendingCallbacks.clear();
					socket.close();
					socket = null;
				}
			}
		});
	}

	/**
	 * 指定 URL のクッキーをすべて削除します。
	 * @param url クッキーの URL。
	 */
	public void deleteAllCookies(String url) {
		// Same parsing as deleteCookie but expires every name; here the sync sits outside the try,
		// so it also runs when url is malformed.
		try {
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null) {
				final String[] array = cookie.split(";");
				for (int i = 0; i < array.length; i++) {
					final String[] pair = array[i].trim().split("=");
					if (pair.length >= 1) {
						final String key = pair[0];
						CookieManager.getInstance().setCookie(url, key + "=;Expires=" + new Date());
						BasicClientCookie clientCookie = new BasicClientCookie(key, "");
						clientCookie.setDomain(new URL(url).getHost());
						clientCookie.setPath("/");
						clientCookie.setExpiryDate(new Date());
						this.cookieStore.addCookie(clientCookie);
					}
				}
			}
		} catch (MalformedURLException e) {}
		CookieSyncManager.getInstance().sync();
		AppUtils.logDebug("★クッキーを削除 " + url);
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onPartyTrackSetConfigure(String key, String value) {}

	/**
	 * purchaseItem を UI スレッドで呼び出します。
	 */
	public void purchaseItemOnUi(final String item, final boolean keepDialogs) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					purchaseItem(item, keepDialogs);
				}
			});
		} else {
			this.purchaseItem(item, keepDialogs);
		}
	}

	/**
	 * #JNI に戻るボタンを通知します。
	 */
	public void notifyBackPressed() {
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnBackPressed();
			} catch (Exception e) {
				this.reportError(e.toString());
			}
		}
	}

	/**
	 * ID を空きリストに戻します。
	 * @param id データ接続 ID。
	 */
	public void releaseId(int id) {
		// A duplicate is ignored, so releasing twice cannot make an id come out of nextRandomId
		// twice; any id is accepted, whether or not it was handed out.
		if (!this.freeIds.contains(Integer.valueOf(id))) {
			this.freeIds.add(Integer.valueOf(id));
		}
	}

	/**
	 * showAlert を UI スレッドで呼び出します。
	 */
	public void showAlertOnUi(final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showAlert(message);
			}
		});
	}

	/**
	 * イベントリスナーへ転送します。
	 * @param key キー。
	 * @param value 値。
	 */
	public void forwardToEventListenerPair(String key, String value) {
		if (this.eventListener != null) {
			this.eventListener.onStringEvent(this.context, key, value);
		}
	}

	/**
	 * 購入処理を行い、結果を #JNI に通知します。
	 * @param item 商品 ID。
	 * @param keepDialogs true ならダイアログを閉じません。
	 */
	public void purchaseItem(String item, final boolean keepDialogs) {
		// Goes through billing (PurchaseStore), not the Google Play store object; each outcome
		// closes dialogs unless keepDialogs and then reports under lock.
		this.billing.restorePurchase(this.activity, item, true, new StoreCallbacks.PurchaseFlowCallback() {
			@Override
			public void onSuccess() {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnSuccessOnPurchaseItem();
				}
			}

			@Override
			public void onFailure(int reason, String message) {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnErrorOnPurchaseItem(message);
				}
			}

			@Override
			public void onCancel() {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniMarketFuncOnCancelOnPurchaseItem();
				}
			}
		});
	}

	public String getStoreString(int id) {
		// Returns store.getItemId for the index; store must be set.
		return this.store.getItemId(id);
	}

	/**
	 * #JNI にメモリ不足を通知します。
	 */
	public void notifyLowMemory() {
		synchronized (this.lock) {
			try {
				this.nativeInterface.JniOnLowMemory();
			} catch (Exception e) {
				this.reportError(e.toString());
			}
		}
	}

	/**
	 * OK ボタンだけのダイアログを表示します。
	 * @param message メッセージ。
	 */
	public void showAlert(String message) {
		// The OK listener is empty, so no native callback follows the dialog.
		AppUtils.showOkDialog(this.activity, GameConfig.appName, message, new AppUtils.OkListener() {
			@Override
			public void onPositive() {}
		});
	}

	/**
	 * ロガーへ転送します。
	 * @param key
	 * @param value
	 */
	public void logPair(String key, String value) {
		// logPair, logDebugMessage and logInfo all drop the message while no logger is set, which
		// includes the lifecycle logs written before setLogger.
		if (this.logger != null) {
			this.logger.invokeWith(key, value);
		}
	}

	/**
	 * 所持確認を行い、未所持なら購入し、結果を #JNI に通知します。
	 * @param item 商品 ID。
	 * @param keepDialogs true ならダイアログを閉じません。
	 */
	public void purchaseWithRetry(final String item, final boolean keepDialogs) {
		// The item is queried first. If it is already owned the purchase is saved and native code
		// gets 10; otherwise restorePurchase runs and its success also saves and sends 10.
		// Failures show a confirm dialog and send 11 only when OK is pressed; cancels send 12.
		this.billing.queryItem(this.activity, item, true, new StoreCallbacks.PurchaseCheckCallback() {
			@Override
			public void onCancel() {
				onDialogClosed(keepDialogs);
				synchronized (lock) {
					nativeInterface.JniOnEndPurchase(12);
				}
			}

			@Override
			public void onFailure(int reason, String message) {
				onDialogClosed(keepDialogs);
				// Dialogs are closed before the confirm dialog appears; native code waits until
				// the user taps OK, and onNegative sends nothing.
				ConfirmDialogFragment.newInstance(GameConfig.appName, message, "OK")
						.showWithListener(activity.getFragmentManager(), "purchase_item", new ConfirmDialogFragment.ButtonListener() {
					@Override
					public void onPositive() {
						synchronized (lock) {
							nativeInterface.JniOnEndPurchase(11);
						}
					}

					@Override
					public void onNegative() {}
				});
			}

			@Override
			public void onResult(boolean containsItem) {
				if (containsItem) {
					onDialogClosed(keepDialogs);
					// An item already owned is saved through billing and reported without starting
					// a second purchase.
					billing.savePurchase(activity, item);

					synchronized (lock) {
						nativeInterface.JniOnEndPurchase(10);
					}
				} else {
					billing.restorePurchase(activity, item, true, new StoreCallbacks.PurchaseFlowCallback() {
						@Override
						public void onSuccess() {
							onDialogClosed(keepDialogs);
							billing.savePurchase(activity, item);

							synchronized (lock) {
								nativeInterface.JniOnEndPurchase(10);
							}
						}

						@Override
						public void onFailure(int reason, String message) {
							onDialogClosed(keepDialogs);
							ConfirmDialogFragment.newInstance(GameConfig.appName, message, "OK")
									.showWithListener(activity.getFragmentManager(), "purchase_item", new ConfirmDialogFragment.ButtonListener() {
								@Override
								public void onPositive() {
									synchronized (lock) {
										nativeInterface.JniOnEndPurchase(11);
									}
								}

								@Override
								public void onNegative() {}
							});
						}

						@Override
						public void onCancel() {
							onDialogClosed(keepDialogs);
							synchronized (lock) {
								nativeInterface.JniOnEndPurchase(12);
							}
						}
					});
				}
			}
		});
	}

	public String getStoreDescription(int id) {
		// Returns store.getTitle for the index.
		return this.store.getTitle(id);
	}

	/**
	 * パーミッションを確認して、ロケーションの取得を開始します。
	 */
	public void requestLocation() {
		// Without either location permission, native code is told of failure at once and the
		// permission prompt is shown. If the user then grants it, onRequestPermissionsResult calls
		// startLocation, so native code can see a failure followed by a success.
		AppUtils.logDebug("■■■■■location_request");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Either fine or coarse permission lets the request proceed, but only fine is
				// asked for.
				if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					synchronized (lock) {
						try {
							nativeInterface.JniLocationOnFail();
						} catch (Exception e) {
							reportError(e.toString());
						}
					}

					AppUtils.logDebug("■■■■■パーミッションを要求");

					ActivityCompat.requestPermissions(activity,
							new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
				} else {
					startLocation();
				}
			}
		});
	}

	/**
	 * 名前入力ダイアログを表示します。
	 * @param defaultName 既定の名前。
	 */
	public void showNameDialog(String defaultName) {
		Bundle bundle = new Bundle();
		bundle.putString("default_name", defaultName);
		// default_name is the key prepareNameDialog reads.
		AppUtils.resetAndShowDialog(this.activity, GameConfig.dialogIdBase + 2000, bundle);
	}

	/**
	 * Google Play で購入を開始します。
	 * @param item 商品 ID。
	 * @param available BillingBase に渡すフラグ。
	 */
	public void purchaseStoreItem(final String item, final boolean available) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// available is passed to store.startPurchase unchanged; the result codes are those
				// of requestItemInfo.
				store.startPurchase(activity, item, available, new BillingBase.RestoreListener() {
					@Override
					public void onSuccess() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(1, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onError(String message) {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(-4, message);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onCancel() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnPurchaseItem(-2, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				});
			}
		});
	}

	public String getStoreTitle(int id) {
		// Returns store.getReceipt for the index.
		return this.store.getReceipt(id);
	}

	/**
	 * GPS とパーミッションを確認して、ロケーションを 1 回取得します。
	 */
	public void startLocation() {
		AppUtils.logDebug("■■■■■location_start");

		// Checks run in order: GPS provider enabled, then permission, then a single GPS fix; each
		// failing step reports JniLocationOnFail. Only GPS_PROVIDER is consulted, so network
		// location alone does not pass.
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			synchronized (lock) {
				try {
					nativeInterface.JniLocationOnFail();
				} catch (Exception e) {
					reportError(e.toString());
				}
			}

			AppUtils.logDebug("■■■■■GPS を要求");
			// Accepting opens the system location settings; nothing is reported when the user
			// comes back, so a new request is needed to get a fix.
			String message = "位置情報が取得できません。端末設定の『位置情報』から許可して下さい。\n今すぐ設定画面に移動しますか？";
			AppUtils.showOkCancelDialog(this.activity, "位置情報", message, new AppUtils.OkCancelListener() {
				@Override
				public void onPositive() {
					Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
					activity.startActivity(intent);
				}

				@Override
				public void onNegative() {}
			});
		} else if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			synchronized (lock) {
				try {
					nativeInterface.JniLocationOnFail();
				} catch (Exception e) {
					reportError(e.toString());
				}
			}

			AppUtils.logDebug("■■■■■パーミッションを要求");
			ActivityCompat.requestPermissions(activity,
					new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
		} else {
			AppUtils.logDebug("■■■■■ロケーション開始！");
			// A null looper makes the callback use the calling thread's looper, so this must run
			// on a looper thread such as the UI thread; onPause and stopLocation cancel it.
			this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this.locationListener, null);
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onStringNotify(String info) {}

	/**
	 * 購入済みなら 0x4f、未購入なら 0x38 を返します。
	 * @param item 商品 ID。
	 */
	public int getBillingCode(String item) {
		// Asks PurchaseStore, not the Google Play store; getStoreItemCode is the store-side
		// counterpart returning the same two codes.
		return this.billing.isPurchased(this.activity, item) ? 0x4f : 0x38;
	}

	public String getStoreSubtitle(int id) {
		// Returns store.getPrice for the index.
		return this.store.getPrice(id);
	}

	/**
	 * ロケーションの更新を停止します。
	 */
	public void stopLocation() {
		// The manager reference is kept here, while startLocation fetches it again anyway.
		if (this.locationManager != null) {
			this.locationManager.removeUpdates(this.locationListener);
		}
	}

	/**
	 * Last value from batteryReceiver: 0 before the first broadcast and unchanged while paused;
	 * getBatteryLevel behaves the same way.
	 */
	public int getBatteryStatus() {
		return this.batteryStatus;
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onWebSocketClose(int marker) {}

	/**
	 * purchaseWithRetry を UI スレッドで呼び出します。
	 * @param item 商品 ID。
	 */
	public void purchaseItemQuick(final String item) {
		// Always passes keepDialogs false, so dialogs close on every outcome.
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					purchaseWithRetry(item, false);
				}
			});
		} else {
			this.purchaseWithRetry(item, false);
		}
	}

	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	/**
	 * Google Play で所持していれば 0x4f、していなければ 0x38 を返します。
	 * @param item 商品 ID。
	 */
	public int getStoreItemCode(String item) {
		return this.store.isAvailable(this.activity, item) ? 0x4f : 0x38;
	}

	/**
	 * 広告 ID を取得します。取得できなければ空文字列です。
	 * @param mode 1 なら条件なしで ID を返します。
	 */
	public String getAdvertisingId(int mode) {
		// Returns the empty string when Play services are missing or the lookup fails. With a mode
		// other than 1 the id is returned only when isLimitAdTrackingEnabled() is true.
		// getAdvertisingIdInfo blocks and may not be called on the main thread.
		String id = "";
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			if (mode == 1 || info.isLimitAdTrackingEnabled()) {
				id = info.getId();
			}
		} catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {}
		return id;
	}

	/**
	 * hideWebOverlay を UI スレッドで呼び出します。
	 */
	public void hideWebOverlayOnUi() {
		// Needs activity; unlike the *OnUi wrappers above it has no direct fallback.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideWebOverlay();
			}
		});
	}

	public void setRenderSleepTime(int millis) {
		this.renderSleepMillis = millis;
	}

	/**
	 * Google Play で商品の所持を確認します。
	 * @param item 商品 ID。
	 */
	public void checkStoreItemInHand(final String item) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Native code receives (code, owned, message): (1, 1 or 0, "") on a result, (-4,
				// 0, message) on error and (-2, 0, "") on cancel.
				store.requestCheck(activity, item, new BillingBase.CheckListener() {
					@Override
					public void onCancel() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(-2, 0, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onError(String message) {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(-4, 0, message);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onResult(boolean success) {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnCheckItemInHand(1, success ? 1 : 0, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Web ページのオーバーレイを閉じます。
	 */
	public void hideWebOverlay() {
		// The field is cleared here as well as in the overlay's onClose, so isModalShowing is
		// false at once.
		if (this.webOverlay != null) {
			this.webOverlay.close();
			this.webOverlay = null;
		}
	}

	/**
	 * Google Play で商品を使用します。
	 * @param item 商品 ID。
	 */
	public void useStoreItem(final String item) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calls store.requestInfo; results go to JniGooglePlayFuncOnFinishOnUseItem with
				// the codes of requestItemInfo.
				store.requestInfo(activity, item, new BillingBase.ProductListener() {
					@Override
					public void onSuccess() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(1, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onError(String message) {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(-4, message);
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}

					@Override
					public void onCancel() {
						synchronized (lock) {
							try {
								nativeInterface.JniGooglePlayFuncOnFinishOnUseItem(-2, "");
							} catch (Exception e) {
								reportError(e.toString());
							}
						}
					}
				});
			}
		});
	}

	public String getStoreIcon(String id) {
		// Returns store.getItemReceipt, looked up by item id string.
		return this.store.getItemReceipt(id);
	}

	/**
	 * Web ページを開く処理中か、Web ページを表示中なら true。
	 */
	public boolean isModalShowing() {
		return this.busy || this.webOverlay != null;
	}

	public String getStoreName(String id) {
		// Returns store.getItemName for the id string.
		return this.store.getItemName(id);
	}

	/**
	 * CookieStore のクッキーを WebKit の CookieManager に保存します。
	 */
	public void saveCookies() {
		// Copies each cookieStore cookie into the WebView as "name=value;" keyed by its domain, so
		// pages in the web overlay send what downloads received. cookieDomain ends up as the
		// domain of the last non-null cookie, and that is the one restoreCookies reads back.
		if (this.cookieStore != null) {
			final List<Cookie> cookies = this.cookieStore.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				Cookie cookie = cookies.get(i);
				if (cookie != null) {
					final String cookieString = cookie.getName() + "=" + cookie.getValue() + ";";
					CookieManager.getInstance().setCookie(cookie.getDomain(), cookieString);
					this.cookieDomain = cookie.getDomain();
				}
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	public String getStoreLabel(String id) {
		// Returns store.getDescription for the id string.
		return this.store.getDescription(id);
	}

	/**
	 * WebKit の CookieManager から CookieStore にクッキーを復元します。
	 */
	public void restoreCookies() {
		// Only cookieDomain is read, so cookies of other domains stay in the WebView; each
		// restored cookie gets path '/' and no expiry.
		if (this.cookieDomain != null) {
			String cookies = CookieManager.getInstance().getCookie(this.cookieDomain);
			if (cookies != null) {
				final String[] array = cookies.split(";");
				int i, length = array.length;
				for (i = 0; i < length; ++i) {
					// Only the first '=' divides, so a value such as base64 with padding stays whole.
					final String[] pair = array[i].trim().split("=", 2);

					// Pairs without a value are skipped, e.g. "sid=abc; empty=; flag" restores
					// only sid.
					if (pair.length >= 2 && !pair[1].isEmpty()) {
						final String name = pair[0];
						final String value = pair[1];
						BasicClientCookie clientCookie = new BasicClientCookie(name, value);
						clientCookie.setDomain(cookieDomain);
						clientCookie.setPath("/");
						this.cookieStore.addCookie(clientCookie);
					}
				}
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * ゲームの View と（有効なら）広告を生成します。既に作成済みの場合は何もしません。
	 */
	public void createRootViews() {
		// Does nothing before onCreateEngine, after onDestroy, or while a game view exists, so
		// onResume and video completion can both call it.
		if (this.rootLayout != null && this.gameView == null) {
			this.gameView = new EngineGLView(this);
			this.rootLayout.addView(this.gameView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			// The ad is created only when GameConfig.bannerEnabled is true. removeGameView
			// checks the same flag, so the ad view is removed with the game view.
			if (GameConfig.bannerEnabled) {
				RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				this.adView = new AdView(this.activity);
				this.adView.setLayoutParams(adViewParams);
				this.adView.setAdSize(AdSize.a);
				this.adView.setAdUnitId(GameConfig.bannerUnitId);
				this.rootLayout.addView(this.adView);

				AdRequest request = new AdRequest.Builder().build();
				// The ad is requested once, when the view is created.
				this.adView.loadAd(request);
			}
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageAuthorizeToken(String oauthToken) {}

	/**
	 * ゲームの View と（有効なら）広告を破棄します。
	 */
	public void removeGameView() {
		if (this.rootLayout != null && this.gameView != null) {
			this.rootLayout.removeView(this.gameView);
			// A null gameView lets the next onResume or createRootViews build a fresh one.
			this.gameView = null;

			if (GameConfig.bannerEnabled) {
				this.rootLayout.removeView(this.adView);
				this.adView = null;
			}
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenUserProfile(String userId) {}

	/**
	 * ムービー再生用の View を破棄し、サウンド処理の Executor を停止します。
	 */
	public void removeVideoView() {
		// Each part is checked separately, so a second call or a call with no video does nothing.
		// A NullPointerException while removing the video view is logged and ignored, and the
		// layout and scheduler are still cleaned up.
		try {
			if (this.videoLayout != null && this.videoView != null) {
				videoLayout.removeView(this.videoView);
				this.videoView = null;
			}
		} catch (NullPointerException e) {
			AppUtils.logDebug("ムービーの破棄に失敗…無視します");
		}

		if (this.rootLayout != null && this.videoLayout != null) {
			this.rootLayout.removeView(this.videoLayout);
			this.videoLayout = null;
		}

		if (this.soundScheduler != null) {
			// shutdown lets a tick already running finish but starts no further ones.
			this.soundScheduler.shutdown();
			this.soundScheduler = null;
		}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageContinueDebitTransaction(String transactionId) {}

	/**
	 * ムービーを中断し、ゲームの View を生成します。
	 */
	public void stopVideoAndShowGame() {
		// Unlike stopVideo this rebuilds the game view; with no video showing it only clears
		// videoPlaying.
		this.videoPlaying = false;

		if (this.videoView != null) {
			this.videoView.stopPlayback();

			removeVideoView();
			this.createRootViews();
		}
	}

	/**
	 * AppsFlyer のユーザー ID を設定します。
	 * @param id ユーザー ID。
	 */
	public void setAppsFlyerUserId(String id) {
		// String.valueOf turns a null id into the text "null".
		AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(id));
	}

	/**
	 * ムービーを中断します。
	 */
	public void stopVideo() {
		videoPlaying = false;

		if (this.videoView != null) {
			this.videoView.stopPlayback();
			removeVideoView();
		}
	}

	/**
	 * ロガーへ転送します。
	 * @param message
	 */
	public void logDebugMessage(String message) {
		if (this.logger != null) {
			this.logger.send(message);
		}
	}

	/**
	 * 予約した通知を取り消します。
	 */
	public void cancelReservedNotification() {
		if (this.activity != null) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cancelNotification(context);
				}
			});
		} else {
			cancelNotification(this.context);
		}
	}

	/**
	 * ロガーへ転送します。
	 * @param message
	 */
	public void logInfo(String message) {
		if (this.logger != null) {
			this.logger.invoke(message);
		}
	}

	/**
	 * 空き ID リストを初期化します。
	 */
	public void initFreeIds() {
		// The loop adds only 0, so the pool is [0] with nextIdBase 1, and the first nextRandomId
		// returns 0 without refilling.
		this.freeIds = new ArrayList<Integer>();
		for (int i = 0; i < 1; i++) {
			this.freeIds.add(i);
		}
		this.nextIdBase = 1;
	}

	/**
	 * URL をブラウザで開きます。
	 * @param url 開く URL。
	 */
	public void openUrl(String url) {
		// Nothing checks that an app handles the Uri; startActivity throws
		// ActivityNotFoundException otherwise.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(intent);
	}

	/**
	 * 空き ID を一つ取り出します。空きが無いときは補充します。
	 */
	public int nextRandomId() {
		// When the pool is empty it is refilled with [base, 2*base) and base doubles. After 0 is
		// taken the calls give 1 (base 1 to 2), then 3, 2 (base 4), then 7, 6, 5, 4 (base 8). Ids
		// come off the end of the list, so a released id is handed out again before any refill,
		// and selection follows position, not chance.
		if (this.freeIds.size() == 0) {
			final int s = this.nextIdBase;
			final int e = this.nextIdBase * 2;
			for (int i = s; i < e; i++) {
				this.freeIds.add(i);
			}
			this.nextIdBase *= 2;
		}

		final int index = (this.freeIds.size() - 1);
		final int id = this.freeIds.get(index).intValue();
		this.freeIds.remove(index);
		return id;
	}

	/**
	 * Twitter にテキストをシェアします。
	 * @param message シェアしたいテキスト。
	 */
	public void shareToTwitter(String message) {
		try {
			// The message is URL-encoded into the text parameter of the tweet intent URL; an
			// encoding failure skips the share without notice.
			final Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + AppUtils.urlEncode(message));
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(intent);
		} catch (final UnsupportedEncodingException e) {}
	}

	/**
	 * 基底クラスでは何もしません。
	 */
	public void onMobageOpenPortal() {}

	/**
	 * テキストをクリップボードにコピーします。
	 * @param message テキスト。
	 */
	public void copyTextToClipboard(final String message) {
		AppUtils.copyToClipboard(this.activity, message);
	}

	/**
	 * HTTP リクエストを実行し、受信したヘッダとデータを #JNI に通知するタスク。
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * id is the requestId from startDownload; errorMessage stays null on success and decides
		 * which notify call onPostExecute makes.
		 */
		private int id = 0;
		private HttpUriRequest request = null;
		private String errorMessage = null;

		public DownloadTask(int id, HttpUriRequest request) {
			this.id = id;
			this.request = request;
			this.errorMessage = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			AndroidHttpClient client = null;
			try {
				// A fresh client per task, closed in finally; the user agent comes from
				// GameConfig.
				client = AndroidHttpClient.newInstance(GameConfig.userAgent);
				HttpParams httpParams = client.getParams();
				// 30 s to connect; a socket timeout of 0 means reads wait without limit.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 0);
				// Executing with httpContext shares cookieStore, so a Set-Cookie in this response
				// is stored and sent on later requests.
				HttpResponse response = client.execute(request, httpContext);
				long contentLength = response.getEntity().getContentLength();
				int statusCode = response.getStatusLine().getStatusCode();
				Header[] headers = response.getAllHeaders();
				// Headers reach native code before any body bytes, still on this background
				// thread.
				notifyReceiveHeader(id, contentLength, statusCode, headers);
				InputStream content = response.getEntity().getContent();
				Header encoding = response.getFirstHeader("Content-Encoding");
				// A gzip Content-Encoding is unwrapped here, so native code gets decoded bytes
				// while the contentLength already reported is the encoded size.
				if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
					content = new GZIPInputStream(content);
				}
				byte[] buffer = new byte[1024];
				// A cancel is noticed between reads, not during one; the loop also ends at end of
				// stream.
				for (int read = content.read(buffer); read > 0 && !isCancelled(); read = content.read(buffer)) {
					notifyReceiveData(id, buffer, read);
				}
				// Runs after the body loop, including when a cancel ended it, but not when an
				// exception was thrown.
				saveCookies();
			} catch (FileNotFoundException e) {
				// Subclasses are caught before their parents, ConnectException before
				// SocketException and all before IOException, as Java requires; each case stores
				// its own user-facing message, e.g. a DNS failure becomes the host-not-found text.
				// Runtime exceptions are not caught here.
				errorMessage = "ダウンロードしようとしたファイルが見つかりませんでした。";
			} catch (ConnectTimeoutException e) {
				errorMessage = "タイムアウトが発生しました。ネットワークが ON になっているかを確認して下さい。";
			} catch (UnknownHostException e) {
				errorMessage = "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。";
			} catch (ConnectException e) {
				errorMessage = "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。";
			} catch (SocketTimeoutException e) {
				errorMessage = "タイムアウトが発生しました。電波状態の良好なところで再度お試し下さい。";
			} catch (SocketException e) {
				errorMessage = "ソケットエラーが発生しました。電波状態が不安定な可能性があります。";
			} catch (ClientProtocolException e) {
				errorMessage = "クライアントのプロトコルエラーです。" + e.toString();
			} catch (IOException e) {
				errorMessage = "IO エラーです。" + e.toString();
			} finally {
				if (client != null) {
					client.close();
				}
			}
			return null;
		}

		/**
		 * After a cancel AsyncTask calls this instead of onPostExecute, so a cancelled download
		 * reports neither finish nor error to native code.
		 */
		@Override
		protected void onCancelled(Void result) {}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground; the error path always passes 0 as
			// errorCode.
			if (errorMessage != null) {
				notifyConnectError(id, 0, errorMessage);
			} else {
				notifyFinishConnect(id);
			}
		}
	}
}
