/*
 * Exercises the start-up data download as Launch.open runs it, against Launch's local server.
 * setUp fills a 3000-byte body and serves it at /data/files/a.bin. It also serves a JSON ledger at
 * /data/list.json listing that body as img/a.bin with its MD5. Each test follows the AlertDialogs
 * the download shows and presses their buttons. It then checks the requests logged in
 * Launch.requests and the files and list.json under the external files dir. It also checks whether
 * the engine's native interface exists, which marks the main step as started.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.talrovo.dialog.DialogController;
import jp.co.talrovo.kineticlib.GameActivity;
import jp.co.talrovo.kineticlib.Launch;

/** The start-up data download, as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadTest {
    private final byte[] body = new byte[3000];
    private File root;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            // A repeating pattern gives MD5 checks something to catch if bytes land at the wrong
            // offset. For example, i = 40 gives 280, cast to byte 24.
            body[i] = (byte) (i * 7);
        }
        Launch.startServer();
        Launch.serve("/data/files/a.bin", 200, body);
        ledger(Launch.md5(body));
    }

    @After
    public void tearDown() {
        Launch.stopServer();
    }

    /**
     * in_file_name is the path served under /data, and file_name is the local path under the files
     * dir. file_size 3000 matches body, which sets the size the confirm dialog reports.
     */
    private void ledger(String md5) {
        Launch.serve("/data/list.json", "{\"data_set\":[{\"version_code\":1,\"data\":[{\"in_file_name\":\"files/a.bin\","
                + "\"file_name\":\"img/a.bin\",\"file_size\":3000,\"md5\":\"" + md5 + "\"}]}]}");
    }

    /**
     * The engine's nativeInterface is only checked for null; a non-null value is taken as the main
     * step having started.
     */
    private static boolean started(ActivityController<GameActivity> controller) {
        return Launch.engine(controller.get()).nativeInterface != null;
    }

    /**
     * Waits until the latest AlertDialog is showing and its message contains text, then returns
     * that dialog.
     */
    private static AlertDialog dialogSaying(String text) {
        Launch.idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the button's listener and any work it queues run before the next
     * check.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Launch.idle();
    }

    @Test
    public void newInstallAsksThenDownloadsChecksAndStarts() throws Exception {
        ActivityController<GameActivity> controller = Launch.open();
        root = controller.get().getExternalFilesDir(null);
        // 3000 / 1024 is 2.9297, and the dialog must read 2.92KB, so the shown size is cut, not
        // rounded, to two places.
        AlertDialog confirm = dialogSaying("ダウンロード：2.92KB");
        assertEquals("ダウンロード開始", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(confirm).getMessage().toString().contains("空き容量:"));
        assertFalse(started(controller));
        press(confirm, DialogInterface.BUTTON_POSITIVE);

        AlertDialog done = dialogSaying("ダウンロードが完了しました！");
        // A fresh file is requested whole, from byte 0 to 2999.
        assertTrue(Launch.requests.contains("/data/files/a.bin bytes=0-2999"));
        File file = new File(root, "img/a.bin");
        assertEquals(Launch.md5(body), Launch.md5(Files.readAllBytes(file.toPath())));
        // The local ledger's first file_list entry must name img/a.bin and be marked completed.
        JSONObject entry = new JSONObject(new String(Files.readAllBytes(new File(root, "list.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("file_list").getJSONObject(0);
        assertEquals("img/a.bin", entry.getString("file_name"));
        assertTrue(entry.getBoolean("completed"));
        assertFalse(started(controller));
        press(done, DialogInterface.BUTTON_POSITIVE);
        Launch.idleUntil(() -> started(controller));
        controller.pause().stop().destroy();

        // A second start with the same ledger is up to date: no dialog, straight to the main step.
        Launch.requests.clear();
        // With the file complete and the ledger unchanged, this start reaches the main step
        // without a dialog, and a.bin is not requested again.
        ActivityController<GameActivity> second = Launch.open();
        Launch.idleUntil(() -> started(second));
        assertEquals(7, Launch.dataService.getStatus());
        assertFalse(Launch.requests.contains("/data/files/a.bin bytes=0-2999"));
    }

    @Test
    public void failuresEndInTheQuitDialogsAndTheMainStepDoesNotStart() throws Exception {
        // A body that does not match its MD5 is deleted and reported.
        ledger("00000000000000000000000000000000");
        ActivityController<GameActivity> controller = Launch.open();
        root = controller.get().getExternalFilesDir(null);
        press(dialogSaying("ダウンロード："), DialogInterface.BUTTON_POSITIVE);
        // The message names the local path. The mismatched file must already be deleted, and the
        // only button quits the app.
        AlertDialog corrupt = dialogSaying("ファイルが破損しています！ (img/a.bin)");
        assertFalse(new File(root, "img/a.bin").exists());
        assertEquals("アプリを終了する", corrupt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(corrupt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        assertFalse(started(controller));
        controller.pause().stop().destroy();

        // The server's own message of a 450 answer.
        Launch.serve("/data/list.json", 450, "{\"error\":{\"message\":\"メンテナンス中です\"}}".getBytes(StandardCharsets.UTF_8));
        ActivityController<GameActivity> maintenance = Launch.open();
        dialogSaying("メンテナンス中です");
        assertFalse(started(maintenance));
        maintenance.pause().stop().destroy();

        // The server down.
        Launch.stopServer();
        ActivityController<GameActivity> down = Launch.open();
        dialogSaying("通信エラーが発生しました。");
        assertFalse(started(down));
    }

    @Test
    public void anInterruptedDownloadResumesFromTheBytesOnDisk() throws Exception {
        // Then again from a server that ignores the range and sends the whole file.
        for (boolean ignoreRange : new boolean[] {false, true}) {
            Launch.ignoreRange = ignoreRange;
            root = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            new File(root, "img").mkdirs();
            // Plants the first 1000 bytes and a ledger entry marked incomplete with original_size
            // 3000. The 2000 bytes left make 1.95KB in the dialog.
            Files.write(new File(root, "img/a.bin").toPath(), java.util.Arrays.copyOf(body, 1000));
            Files.write(new File(root, "list.json").toPath(), new JSONObject().put("file_list", new JSONArray().put(
                    new JSONObject().put("file_name", "img/a.bin").put("original_size", 3000).put("md5", Launch.md5(body))
                            .put("essential", true).put("completed", false))).toString().getBytes(StandardCharsets.UTF_8));
            ActivityController<GameActivity> controller = Launch.open();
            press(dialogSaying("ダウンロード： 残り 1.95KB"), DialogInterface.BUTTON_POSITIVE);
            press(dialogSaying("ダウンロードが完了しました！"), DialogInterface.BUTTON_POSITIVE);
            // The request log records the range asked for, bytes=1000-2999, even in the pass where
            // the server ignores it.
            assertTrue(Launch.requests.contains("/data/files/a.bin bytes=1000-2999"));
            assertEquals(Launch.md5(body), Launch.md5(Files.readAllBytes(new File(root, "img/a.bin").toPath())));
            Launch.idleUntil(() -> started(controller));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void cancelAndTooLittleSpaceEndTheDataStep() throws Exception {
        Launch.serve("/data/files/a.bin", 200, body, 1500);
        ActivityController<GameActivity> controller = Launch.open();
        press(dialogSaying("ダウンロード："), DialogInterface.BUTTON_POSITIVE);
        // ProgressDialog extends AlertDialog, so the cast below works. Its negative button cancels
        // the running download.
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("必要なデータをダウンロードしています"));
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        press(dialogSaying("ダウンロードをキャンセルしました。"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        ActivityController<GameActivity> full = Launch.open();
        // Registers 100 blocks with none free or available for the files dir after opening but
        // before the idling in dialogSaying, so the space check finds no room.
        ShadowStatFs.registerStats(full.get().getExternalFilesDir(null), 100, 0, 0);
        dialogSaying("空き容量が足りません！");
        assertFalse(started(full));
    }

    @Test
    public void essentialOnlyAndTheTextLedger() throws Exception {
        ActivityController<GameActivity> controller = Launch.launch();
        GameActivity activity = controller.get();
        root = activity.getExternalFilesDir(null);
        // Tab-separated text ledger. Only the first line has fields, so the blank line and "bad
        // line" add nothing, and the import holds one entry with original_size 10 taken from the
        // third field.
        Files.write(new File(root, "___DL.txt").toPath(),
                ("img/b.bin\tx\t10\tABC\n\nbad line\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "list.json").toPath(), "{\"file_list\":[]}".getBytes(StandardCharsets.UTF_8));
        Launch.serve("/data/list.json", 404, new byte[0]);
        boolean[] outcome = new boolean[2];
        DialogController.DialogListener listener = new DialogController.DialogListener() {
            public void onPositive() { outcome[0] = true; }
            public void onNegative() { outcome[1] = true; }
            public void onNeutral() { }
        };

        // Essential files complete: a ledger that can't be fetched counts as up to date.
        Launch.bindServices();
        // The argument after null is the essential-only switch that these two calls differ in. The
        // listener's onPositive sets outcome[0].
        new DownloadController(activity, GameActivity.class.getName(), "Kinetic", activity.getString(jp.co.talrovo.kineticlib.R.string.data_url),
                "list.json", 1, null, true, 0).setListener(listener);
        Launch.idleUntil(() -> outcome[0]);
        // The text ledger was taken in once, as JSON.
        JSONObject imported = new JSONObject(new String(Files.readAllBytes(new File(root, "___DL.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(1, imported.getJSONArray("file_list").length());
        assertEquals("img/b.bin", imported.getJSONArray("file_list").getJSONObject(0).getString("file_name"));
        assertEquals(10, imported.getJSONArray("file_list").getJSONObject(0).getInt("original_size"));

        // Without essential-only, the same missing ledger is an error.
        Launch.bindServices();
        new DownloadController(activity, GameActivity.class.getName(), "Kinetic", activity.getString(jp.co.talrovo.kineticlib.R.string.data_url),
                "list.json", 1, null, false, 0).setListener(listener);
        // The service reports status 5 with the 404 message. The negative listener is not called.
        Launch.idleUntil(() -> Launch.dataService.getStatus() == 5);
        assertEquals("ダウンロードに失敗しました。(404)", Launch.dataService.getErrorMessage());
        assertFalse(outcome[1]);
    }
}
