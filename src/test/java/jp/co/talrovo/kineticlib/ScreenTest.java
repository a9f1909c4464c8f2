/*
 * Drives the engine's on-screen features in Robolectric by calling the Java side of the native
 * bridge the way native code would, then checking views, shadows and which native callbacks fire.
 * Each test starts from a freshly launched activity whose engine's native interface is watched, so
 * verify and Launch.calls can read the calls made into it. Work the bridge posts to the main
 * looper only runs after idle(), which is why most bridge calls are followed by it. One test each
 * covers the web overlay, the text dialogs with the toast and progress helpers, video playback
 * with its touch guard, and the renderer's pause and frame-gap handling.
 */
package jp.co.talrovo.kineticlib;

import static jp.co.talrovo.kineticlib.Launch.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.talrovo.dialog.AppUtils;

/** The web overlay, dialogs, video and drawing, through the engine of the launched start. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The launched activity's controller; the video and renderer tests drive pause and resume
     * through it.
     */
    private ActivityController<GameActivity> controller;
    private KineticEngine engine;
    /**
     * Watched native interface: verify and Launch.calls read from it the calls the engine makes
     * into native code.
     */
    private KineticNativeInterface natives;
    /**
     * Taken from the watched natives, so calls made through it reach the same engine the
     * assertions inspect.
     */
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        controller = Launch.launch();
        engine = Launch.engine(controller.get());
        natives = Launch.watch(engine);
        java = natives.m_java_interface;
    }

    @After
    public void tearDown() {
        // Stops the server Launch runs, so it is not left running into the next test.
        Launch.stopServer();
    }

    /**
     * Fails the test unless the newest alert dialog is on screen; each dialog step uses it to pick
     * up what the previous bridge call showed.
     */
    private static AlertDialog shown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * The click alone is not enough: idle() runs the posted work through which a dialog's listener
     * hands its result to the engine.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    @Test
    public void webOverlayShowsLoadsHandsOnNativeLinksAndCloses() {
        // check_web_view reports the overlay as open at once, before idle() builds the views and
        // attaches them.
        java.open_web_view("閉じる", "http://127.0.0.1:18080/news");
        assertEquals(1, java.check_web_view());
        idle();
        // The panel's views are asserted to sit directly under the root layout, not inside a
        // container of their own.
        WebPanel panel = engine.webOverlay;
        assertEquals("http://127.0.0.1:18080/news", shadowOf(panel.webView).getLastLoadedUrl());
        assertSame(engine.rootLayout, panel.webView.getParent());
        assertSame(engine.rootLayout, panel.buttonBar.getParent());
        assertSame(engine.rootLayout, panel.loadingOverlay.getParent());
        assertEquals("閉じる", panel.closeButton.getText().toString());
        assertEquals("更新", panel.reloadButton.getText().toString());
        assertTrue(panel.logo.getDrawable() instanceof BitmapDrawable);

        WebViewClient client = shadowOf(panel.webView).getWebViewClient();
        // A finished page removes the loading overlay and nulls the field; the reload below
        // creates and attaches a new one.
        client.onPageFinished(panel.webView, "http://127.0.0.1:18080/news");
        assertNull(panel.loadingOverlay);
        // Only the native: link is claimed and passed to the engine; the http link returns false,
        // so the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(panel.webView, "native://buy?item=1"));
        verify(natives).JniWebViewOnUrlLoading("native://buy?item=1");
        assertFalse(client.shouldOverrideUrlLoading(panel.webView, "http://127.0.0.1:18080/next"));
        panel.reloadButton.performClick();
        assertEquals(1, shadowOf(panel.webView).getReloadInvocations());
        assertSame(engine.rootLayout, panel.loadingOverlay.getParent());

        // Counted while webView, buttonBar and the reloaded loadingOverlay are all attached, so
        // closing must remove exactly those three.
        int children = engine.rootLayout.getChildCount();
        panel.closeButton.performClick();
        assertEquals(children - 3, engine.rootLayout.getChildCount());
        assertEquals(0, java.check_web_view());

        // Closing through the bridge must end at the same child count as the close button did.
        java.open_web_view("閉じる", "http://127.0.0.1:18080/again");
        idle();
        assertEquals(1, java.check_web_view());
        java.close_web_view();
        idle();
        assertEquals(0, java.check_web_view());
        assertEquals(children - 3, engine.rootLayout.getChildCount());
    }

    @Test
    public void dialogsShowAndReportWhatWasTyped() throws Exception {
        // The dialog opens with its text fully selected: 0 to 7 spans all seven characters of
        // "kinetic".
        java.open_edit_box("nickname", "kinetic", "ニックネーム", "決定", "やめる", "");
        idle();
        AlertDialog box = shown();
        assertEquals("ニックネーム", shadowOf(box).getTitle().toString());
        EditText input = (EditText) shadowOf(box).getView();
        assertEquals("kinetic", input.getText().toString());
        assertEquals(0, input.getSelectionStart());
        assertEquals(7, input.getSelectionEnd());
        assertEquals("決定", box.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        input.setText("neo");
        // OK reports what is in the field at that moment, "neo", not the text the dialog opened
        // with.
        press(box, DialogInterface.BUTTON_POSITIVE);
        verify(natives).JniOnOkOnEditBox("neo");

        // Cancel reports the text the dialog opened with, "hello", not the "changed" typed into
        // it.
        java.open_edit_msg("ひとこと", "hello", "", "OK", "Cancel", "");
        idle();
        AlertDialog msg = shown();
        ((EditText) shadowOf(msg).getView()).setText("changed");
        press(msg, DialogInterface.BUTTON_NEGATIVE);
        verify(natives).JniOnCancelOnEditMsg("hello");

        java.start_input_name("きねてぃっく");
        idle();
        AlertDialog name = shown();
        EditText nameInput = (EditText) shadowOf(name).getView();
        assertEquals("きねてぃっく", nameInput.getText().toString());
        // Twenty characters are typed but the engine receives only the first sixteen, with 2 as
        // the first argument.
        nameInput.setText("abcdefghijklmnopqrst");
        press(name, DialogInterface.BUTTON_POSITIVE);
        verify(natives).JniOnEndInputName(2, "abcdefghijklmnop");

        // The engine calls from a thread of its own.
        Thread engineThread = new Thread(() -> java.show_alert_dialog("お知らせ"));
        // join waits for the call to return; the dialog itself appears only once idle() runs what
        // that thread posted to the main looper.
        engineThread.start();
        engineThread.join();
        idle();
        AlertDialog alert = shown();
        // The title is fixed; only the message comes from the engine.
        assertEquals("Kinetic", shadowOf(alert).getTitle().toString());
        assertEquals("お知らせ", shadowOf(alert).getMessage().toString());
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertFalse(alert.isShowing());

        // The toast is posted as well, so it exists only after idle().
        java.disp_toast("保存しました");
        idle();
        assertEquals("保存しました", ShadowToast.getTextOfLatestToast());

        boolean[] answer = new boolean[2];
        AppUtils.showOkCancelDialog(controller.get(), "確認", "よろしいですか？", new AppUtils.OkCancelListener() {
            public void onPositive() { answer[0] = true; }
            public void onNegative() { answer[1] = true; }
        });
        // Negative sets only answer[1]; answer[0] staying false shows the positive listener did
        // not also run.
        press(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(answer[1] && !answer[0]);

        AppUtils.showProgress(controller.get(), "通信中…");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("通信中…", shadowOf(progress).getMessage().toString());
        // No cancel was asked for, so a resume leaves the text as it is.
        AppUtils.showProgressCancelling(controller.get());
        assertEquals("通信中…", shadowOf(progress).getMessage().toString());
        // A second showProgress while one is showing updates that same dialog's text rather than
        // opening another.
        AppUtils.showProgress(controller.get(), "もう少しです…");
        assertEquals("もう少しです…", shadowOf(progress).getMessage().toString());
        AppUtils.endProgress(controller.get());
        assertFalse(progress.isShowing());
        // endProgress both dismisses the dialog and clears the static field, so the next
        // showProgress builds a new one.
        assertNull(AppUtils.progressDialog);
    }

    @Test
    public void videoReplacesTheGameViewUntilStoppedTouchedOrPaused() throws Exception {
        // check_movie_is_alive is 1 at once, before idle() swaps the game view for the video
        // layout.
        java.play_movie("/sdcard/op.mp4", 0xff000000, 255);
        assertEquals(1, java.check_movie_is_alive());
        idle();
        assertNull(engine.gameView);
        assertSame(engine.videoLayout, engine.rootLayout.getChildAt(0));
        assertSame(engine.videoLayout, engine.videoView.getParent());
        assertEquals("/sdcard/op.mp4", shadowOf(engine.videoView).getVideoPath());
        // While the video plays, the engine is still ticked through the sound-only frame call;
        // waits until that has happened at least once.
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnDrawFrameSoundOnly") > 0);

        java.stop_movie();
        idle();
        assertEquals(0, java.check_movie_is_alive());
        // Stopping drops the video layout and puts a game view back under the root.
        assertNull(engine.videoLayout);
        assertSame(engine.rootLayout, engine.gameView.getParent());

        // A touch on the guard within 3 s is swallowed; after that it stops the video.
        java.play_movie("/sdcard/op.mp4", 0xff000000, 128);
        idle();
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        engine.videoLayout.onTouchEvent(touch);
        assertEquals(1, java.check_movie_is_alive());
        verify(natives, never()).JniOnTouchEvent(any());
        // The guard ignores touches for 3000 ms after lastTouchTime; moving it 3001 ms back puts
        // the next touch outside that window, so it is forwarded and ends the video.
        java.lang.reflect.Field shown = TouchGuardLayout.class.getDeclaredField("lastTouchTime");
        shown.setAccessible(true);
        shown.setLong(engine.videoLayout, System.currentTimeMillis() - 3001);
        engine.videoLayout.onTouchEvent(touch);
        verify(natives).JniOnTouchEvent(touch);
        assertEquals(0, java.check_movie_is_alive());
        assertSame(engine.rootLayout, engine.gameView.getParent());

        // Pausing stops the video; resuming rebuilds the game view.
        java.play_movie("/sdcard/op.mp4", 0xff000000, 128);
        idle();
        // Pausing must clear the video view; resume then attaches a game view again.
        controller.pause();
        assertNull(engine.videoView);
        controller.resume();
        assertSame(engine.rootLayout, engine.gameView.getParent());
    }

    @Test
    public void rendererDrawsOnlyWhileResumedKeepingTheGapAndTouchesReachTheEngine() {
        // The renderer is a private field of the GL view, so it is read by reflection and driven
        // directly, with no real GL surface.
        EngineRenderer renderer = (EngineRenderer) Launch.field(EngineGLView.class, "renderer", engine.gameView);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        verify(natives).JniOnSurfaceCreated();
        verify(natives).JniOnSurfaceChanged(640, 480);
        verify(natives).JniOnDrawFrame();

        // With an 80 ms gap the next frame is held back; the check asks for only 60 ms, leaving 20
        // ms of slack below the requested gap.
        java.set_render_sleep_time_mills(80);
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 60);
        java.init_render_sleep_time_mills();
        // init_render_sleep_time_mills puts the gap back to its default of 13 ms.
        assertEquals(13, engine.renderSleepMillis);

        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        assertTrue(engine.gameView.onTouchEvent(touch));
        verify(natives).JniOnTouchEvent(touch);

        // Once paused, surface changes and frames are not passed on: the frame count stays at 2,
        // the first frame plus the one that waited out the gap.
        controller.pause();
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);
        verify(natives, never()).JniOnSurfaceChanged(320, 240);
        assertEquals(2, Launch.calls(natives, "JniOnDrawFrame"));
    }
}
