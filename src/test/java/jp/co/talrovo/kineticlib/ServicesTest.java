/*
 * Drives the engine's non-screen services through the Java side of the native bridge and checks
 * what lands on Robolectric shadows: permission requests, scheduled alarms, started intents,
 * window flags, files on disk and callbacks into the watched native interface. Each test starts
 * from a freshly launched activity, and calls the bridge posts to the main looper are run with
 * idle() before anything is asserted. Several checks depend on the engine following the activity's
 * lifecycle; for example, once paused it stops taking battery updates. The one static setting a
 * test changes, GameConfig.bannerEnabled, is set back in a finally block.
 */
package jp.co.talrovo.kineticlib;

import static jp.co.talrovo.kineticlib.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The engine's other services, through the engine of the launched start. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private ActivityController<GameActivity> controller;
    /**
     * The launched activity, used for system services, shadows and permission callbacks.
     */
    private GameActivity activity;
    private KineticEngine engine;
    /**
     * Watched native interface: verify reads from it the calls the engine makes into native code.
     */
    private KineticNativeInterface natives;
    /**
     * Taken from the watched natives, so its calls reach the same engine; hooksReachTheEngine
     * replaces it with one built around a spy.
     */
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        controller = Launch.launch();
        activity = controller.get();
        engine = Launch.engine(activity);
        natives = Launch.watch(engine);
        java = natives.m_java_interface;
    }

    @After
    public void tearDown() {
        Launch.stopServer();
    }

    @Test
    public void locationPermissionGpsAndFix() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Without permission: fail, and the fine location is asked for; a grant starts location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Permission is not yet granted, so the request reports failure to the engine at once and
        // asks for fine location with request code 1000.
        java.location_request();
        idle();
        verify(natives).JniLocationOnFail();
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The shadow does not deliver the permission result on its own, so the test passes the
        // grant on by hand; the simulated fix then reaches the engine as latitude and longitude.
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.68);
        fix.setLongitude(139.76);
        shadowOf(locations).simulateLocation(fix);
        idle();
        verify(natives).JniLocationOnSuccess(35.68, 139.76);

        // With permission: one fix per request; location_delete drops the listener.
        java.location_request();
        idle();
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        java.location_delete();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());

        // GPS off: fail, and the dialog whose OK opens the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, the failure count reaches two and a dialog is shown instead of a
        // permission request.
        java.location_request();
        idle();
        verify(natives, org.mockito.Mockito.times(2)).JniLocationOnFail();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("位置情報", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationIsReservedOnceReplacedAndCancelled() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The second reservation replaces the first: only one alarm remains, and it carries the
        // second message and time.
        java.reserve_notification("体力が回復しました", "回復", 2000000000L);
        java.reserve_notification("イベント開始", "開始", 2000000100L);
        idle();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The time is passed in seconds and scheduled in milliseconds: 2000000100 × 1000 =
        // 2000000100000.
        assertEquals(2000000100000L, alarm.triggerAtTime);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AutoStopService.class.getName(), intent.getComponent().getClassName());
        assertEquals(R.drawable.logo, intent.getIntExtra(GameConfig.iconResourceKey, 0));
        assertEquals("イベント開始", intent.getStringExtra(GameConfig.messageKey));
        assertEquals("開始", intent.getStringExtra(GameConfig.descriptionKey));
        assertEquals(GameActivity.class.getName(), intent.getStringExtra(GameConfig.launchClassKey));

        // When the alarm goes off, the service shows the reserved notification and stops itself.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications already present are recorded, so the one the service adds can be isolated
        // by difference.
        List<Notification> before = shadowOf(notifications).getAllNotifications();
        // Starts the service with the alarm's own saved intent, as the alarm would.
        AutoStopService service = Robolectric.buildService(AutoStopService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        List<Notification> shown = new ArrayList<>(shadowOf(notifications).getAllNotifications());
        shown.removeAll(before);
        assertEquals(1, shown.size());
        assertEquals("イベント開始", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("開始", shadowOf(shown.get(0)).getContentText().toString());
        // Tapping the notification opens the class named by launchClassKey.
        assertEquals(GameActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        java.cancel_notification();
        idle();
        // cancel_notification drops the pending alarm; cancel_all_notification does the same for a
        // newly reserved one.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        java.reserve_notification("a", "b", 2000000000L);
        java.cancel_all_notification();
        idle();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void batteryStateComesFromTheBroadcastWhileResumed() {
        // The engine keeps the level and status from ACTION_BATTERY_CHANGED broadcasts it receives
        // while resumed.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle();
        assertEquals(42, java.get_battery_level());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, java.get_battery_state());
        controller.pause();
        // After pause the stored values no longer change, so the level stays 42 and not 7.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 7));
        idle();
        assertEquals(42, java.get_battery_level());
        // The status bar height is 25 dp rounded up to pixels: at density 1.5, 25 × 1.5 = 37.5
        // gives 38.
        int expected = (int) Math.ceil(25 * activity.getResources().getDisplayMetrics().density);
        assertEquals(expected, java.get_status_bar_height());
    }

    @Test
    public void filesAreCheckedCopiedMadeAndRenamed() throws Exception {
        // All paths sit under the activity's external files directory; the bridge reports success
        // as 1 and failure as 0.
        String dir = java.GetActivityExternalFilesDir();
        File source = new File(dir, "save.dat");
        Files.write(source.toPath(), "progress".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, java.CheckFileExist(source.getPath()));
        assertEquals(1, java.CopyFile(source.getPath(), dir + "/copy.dat"));
        assertEquals("progress", new String(Files.readAllBytes(new File(dir, "copy.dat").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, java.CreateDirectory(dir + "/slot"));
        // CreateDirectory returns 0 for a directory that already exists and for one whose parent
        // is missing, so it does not create parents.
        assertEquals(0, java.CreateDirectory(dir + "/slot"));
        assertEquals(0, java.CreateDirectory(dir + "/no/such"));
        assertEquals(1, java.RenameFile(dir + "/copy.dat", dir + "/slot/copy.dat"));
        assertEquals(0, java.CheckFileExist(dir + "/copy.dat"));
        assertEquals(1, java.CheckFileExist(dir + "/slot/copy.dat"));
        // copy.dat was moved into slot above, so renaming it now fails.
        assertEquals(0, java.RenameFile(dir + "/copy.dat", dir + "/other.dat"));

        // A failed copy returns 0 and also shows a toast, which appears only after idle().
        assertEquals(0, java.CopyFile(dir + "/missing.dat", dir + "/x.dat"));
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CopyFile に失敗しました。"));
        // Only called, with nothing asserted about its output.
        java.LOG("log line");
    }

    @Test
    public void imagesAreSavedLoadedAndConverted() throws Exception {
        String dir = java.GetActivityExternalFilesDir();
        // 4 × 3 pixels at 4 bytes each is 48 bytes, the same length bitmap_to_byte_array returns
        // for the reloaded image.
        byte[] pixels = new byte[4 * 3 * 4];
        Arrays.fill(pixels, (byte) 0x7f);
        assertEquals(1, java.save_png(dir + "/shot.png", pixels, 4, 3));
        assertEquals(1, java.save_jpg(dir + "/shot.jpg", pixels, 4, 3, 90));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size, which checks the width and height written into
        // the PNG without decoding its pixels.
        BitmapFactory.decodeFile(dir + "/shot.png", bounds);
        assertEquals(4, bounds.outWidth);
        assertEquals(3, bounds.outHeight);
        Bitmap loaded = java.load_bitmap(dir + "/shot.jpg");
        assertEquals(4, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertEquals(4 * 3 * 4, java.bitmap_to_byte_array(loaded).length);
        assertEquals(4, java.byte_to_bitmap(Files.readAllBytes(new File(dir, "shot.png").toPath())).getWidth());
        // A directory that does not exist makes save_png return 0.
        assertEquals(0, java.save_png(dir + "/no/such/dir.png", pixels, 4, 3));
    }

    @Test
    public void screenAndAppSettings() {
        // 0 sets FLAG_KEEP_SCREEN_ON and 1 clears it again.
        java.set_auto_power_off(0);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        java.set_auto_power_off(1);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 0 locks to sensor landscape, 1 to sensor portrait, and -1 releases the lock.
        java.set_orientation_fix(0);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        java.set_orientation_fix(1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        java.set_orientation_fix(-1);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // 0 hides the status bar by setting FLAG_FULLSCREEN and 1 clears it.
        java.set_status_bar_disp(0);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        java.set_status_bar_disp(1);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The priority applies to the calling thread, here the test's own.
        java.set_thread_priority_max();
        assertEquals(Thread.MAX_PRIORITY, Thread.currentThread().getPriority());
        long start = System.currentTimeMillis();
        java.sleep(30);
        assertTrue(System.currentTimeMillis() - start >= 30);

        // Thrown on the UI thread, where this test runs.
        assertThrows(NullPointerException.class, () -> java.exit_force());
        // finish_game works through posted work, so the activity is finishing only after idle().
        java.finish_game();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharingStartsTheRightIntents() {
        // The mailer is a SENDTO intent on a mailto: URI, with subject and body as extras.
        java.open_mailer("support@example.com", "件名", "本文");
        idle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("件名", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("本文", mail.getStringExtra(Intent.EXTRA_TEXT));

        java.open_twitter("勝った #kinetic");
        idle();
        // The text is percent-encoded into the query, with the space as %20 and # as %23.
        assertEquals("https://twitter.com/intent/tweet?text=%E5%8B%9D%E3%81%A3%E3%81%9F%20%23kinetic",
                shadowOf(activity).getNextStartedActivity().getDataString());

        java.open_url("http://127.0.0.1:18080/help");
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/help", view.getDataString());

        // The text lands as the first item of the primary clip.
        java.copy_text_to_clipboard("招待コード");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("招待コード", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void analyticsReachTheirListenersAndTheBannerGoesWithTheGameView() {
        List<String> seen = new ArrayList<>();
        // Analytics calls reach these two listeners; recording every call in one list checks both
        // what arrives and in what order.
        activity.setEventListener(new AppEventListener() {
            public void onStringEvent(Context context, String format, String value) { seen.add(format + "=" + value); }
            public void onEvent(Context context, String action, Bundle values) { seen.add(action + " " + values.getInt("level")); }
        });
        activity.setLogger(new ScriptCallbacks() {
            public void send(String message) { seen.add("send " + message); }
            public void invoke(String name) { seen.add("invoke " + name); }
            public void invokeWith(String name, String json) { seen.add("invokeWith " + name + " " + json); }
        });
        Bundle level = new Bundle();
        level.putInt("level", 3);
        java.firebase_func_log_event("level_up", level);
        java.firebase_func_set_user_property("rank", "gold");
        java.smartbeat_func_leave_bread_crumbs("crumb");
        java.smartbeat_func_set_user_id("user-1");
        java.smartbeat_func_add_extra_data("tag", "{}");
        // log_event reaches onEvent, set_user_property reaches onStringEvent as "name=value", and
        // the three smartbeat calls reach send, invoke and invokeWith.
        assertEquals(List.of("level_up 3", "rank=gold", "send crumb", "invoke user-1", "invokeWith tag {}"), seen);

        // Only checked for a non-empty id; the calls that follow just have to return without
        // throwing.
        assertFalse(java.appsflyer_func_get_appsflyer_id().isEmpty());
        java.appsflyer_func_set_customoer_user_id("user-1");
        java.appsflyer_func_track_event("purchase", new HashMap<>());
        java.appsflyer_func_track_event_level_achieved(new HashMap<>());
        assertEquals("00000000-0000-0000-0000-000000000000", java.get_advertising_id(1));
        assertEquals("", java.get_advertising_id(0));

        // The banner is added only if this static flag is set when the root views are built, so
        // the game view is torn down and rebuilt with it on.
        GameConfig.bannerEnabled = true;
        try {
            engine.removeGameView();
            engine.createRootViews();
            AdView banner = engine.adView;
            assertSame(engine.rootLayout, banner.getParent());
            // The banner is pinned to the bottom edge of the root layout.
            assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
            // Removing the game view takes the banner with it and clears the engine's field.
            engine.removeGameView();
            assertNull(banner.getParent());
            assertNull(engine.adView);
        } finally {
            // Set back even if an assertion fails, because the flag is static and would otherwise
            // carry into other tests.
            GameConfig.bannerEnabled = false;
        }
    }

    @Test
    public void hooksReachTheEngine() {
        // A spy lets each hook be verified; the bridge is rebuilt around it so the calls reach the
        // spy and not the launched engine.
        KineticEngine hooks = org.mockito.Mockito.spy(engine);
        java = new KineticJavaInterface(hooks);
        java.mobage_func_authorize_token("t");
        verify(hooks).onMobageAuthorizeToken("t");
        java.mobage_func_open_portal();
        verify(hooks).onMobageOpenPortal();
        java.partytrack_func_send_event(5);
        verify(hooks).onPartyTrackSendEvent(5);
        java.partytrack_func_start(2, "key");
        verify(hooks).onPartyTrackStart(2, "key");
        java.websocket_open(1, "ws://127.0.0.1/");
        verify(hooks).onWebSocketOpen(1, "ws://127.0.0.1/");
        java.websocket_send(1, "hi");
        verify(hooks).onWebSocketSend(1, "hi");
        java.websocket_close(1);
        verify(hooks).onWebSocketClose(1);
        java.market_func_login(1);
        // The int flag becomes a boolean: 1 arrives as true.
        verify(hooks).onMarketLogin(true);
        java.market_func_logout(0);
        verify(hooks).onMarketLogout();
        assertEquals(0, java.market_func_download_get_kbytes());
        verify(hooks).getDownloadKbytes();
        assertNull(java.market_func_get_device_id());
        java.market_func_check_game_purchased("game", 1);
        // These market calls post their hook to the main looper, so each is verified only after
        // idle().
        idle();
        verify(hooks).onStringBoolEvent("game", true);
        java.market_func_check_download_completed("d", "z", "u", "f", 1);
        idle();
        verify(hooks).onCheckDownloadCompleted("d", "z", "u", "f", true);
        java.market_func_cancel_download();
        idle();
        verify(hooks).onCancelMarketDownload();
        // None of these hooks may shut the native side down.
        verify(natives, never()).JniOnDestroy();
    }
}
