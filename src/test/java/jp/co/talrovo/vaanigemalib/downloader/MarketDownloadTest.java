/*
 * Tests market_func_download on the engine's Java interface against Launch's local server. setUp
 * launches the activity, takes the watched native interface and serves market.json listing
 * files/x.bin as img/x.bin with the body's MD5. Each test starts a download and uses runUntil to
 * wait for a given count of a JniMarketFunc callback. It then checks the file and its .valib_meta
 * sidecar under the target folder, the dialogs, the foreground notification and the error text
 * passed to the engine. Launch.bindServices is called before each repeat download in a test.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.talrovo.kineticlib.GameActivity;
import jp.co.talrovo.kineticlib.KineticJavaInterface;
import jp.co.talrovo.kineticlib.KineticNativeInterface;
import jp.co.talrovo.kineticlib.Launch;

/** The engine's market download, against a data server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MarketDownloadTest {
    /**
     * Data URL given to the engine; paths served by Launch.serve under /data are fetched through
     * it.
     */
    private static final String DATA = "http://127.0.0.1:18080/data";
    private final byte[] body = "market item body".getBytes(StandardCharsets.UTF_8);
    private GameActivity activity;
    private KineticNativeInterface natives;
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        activity = Launch.launch().get();
        natives = Launch.watch(Launch.engine(activity));
        java = natives.m_java_interface;
        Launch.serve("/data/files/x.bin", 200, body);
        ledger("img/x.bin", Launch.md5(body));
    }

    @After
    public void tearDown() {
        Launch.stopServer();
    }

    /**
     * file_size follows body.length, so the ledger stays consistent with the served bytes.
     */
    private void ledger(String fileName, String md5) {
        Launch.serve("/data/market.json", "{\"data_set\":[{\"version_code\":1,\"data\":[{\"in_file_name\":\"files/x.bin\","
                + "\"file_name\":\"" + fileName + "\",\"file_size\":" + body.length + ",\"md5\":\"" + md5 + "\"}]}]}");
    }

    /**
     * Waits for an exact total, not a delta. A second download in the same test therefore waits
     * for 2, a third for 3, and so on.
     */
    private void runUntil(String call, long times) {
        Launch.idleUntil(() -> Launch.calls(natives, call) == times);
    }

    @Test
    public void downloadLandsTheFilesWithCompletedSidecarsQuietly() throws Exception {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // With the last argument 1 the download runs without dialogs, shown by the latest dialog
        // staying the same. Files land under the "dlc" folder.
        java.market_func_download("market.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnSuccessOnDownload", 1);
        File root = activity.getExternalFilesDir(null);
        assertEquals(Launch.md5(body), Launch.md5(Files.readAllBytes(new File(root, "dlc/img/x.bin").toPath())));
        // Each downloaded file gets a JSON sidecar next to it, recording completion and the MD5.
        JSONObject sidecar = new JSONObject(new String(Files.readAllBytes(new File(root, "dlc/img/x.bin.valib_meta").toPath()), StandardCharsets.UTF_8));
        assertTrue(sidecar.getBoolean("completed"));
        assertEquals(Launch.md5(body), sidecar.getString("md5"));
        assertSame(before, ShadowDialog.getLatestDialog());
        // The service runs in the foreground, and tapping its notification opens GameActivity.
        Notification notification = shadowOf(Launch.marketService).getLastForegroundNotification();
        assertEquals(GameActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Everything is complete: success again, and the file is not fetched.
        Launch.requests.clear();
        Launch.bindServices();
        java.market_func_download("market.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnSuccessOnDownload", 2);
        // Only the ledger is fetched when every file is already complete.
        assertEquals(1, Launch.requests.size());
    }

    @Test
    public void dialogsShowUnlessQuietAndCancelReachesTheEngine() throws Exception {
        Launch.serve("/data/files/x.bin", 200, body, 1500);
        java.market_func_download("market.json", "", DATA, "dlc", 0, 0);
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("必要なデータをダウンロードしています"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancelling from the progress dialog must reach the engine as a cancel callback and close
        // the dialog.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runUntil("JniMarketFuncOnCancelOnDownload", 1);
        assertFalse(progress.isShowing());

        // market_func_close_progress closes the loading dialog.
        Launch.serve("/data/market.json", 200, "{\"data_set\":[]}".getBytes(StandardCharsets.UTF_8), 1500);
        Launch.bindServices();
        java.market_func_download("market.json", "", DATA, "dlc", 0, 0);
        // An empty data_set still shows the loading dialog first. market_func_close_progress must
        // close it, and the download then ends in success. That success is the first in this test,
        // since the earlier run was cancelled.
        Launch.idleUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("最新データを確認中…", shadowOf(loading).getMessage().toString());
        java.market_func_close_progress();
        Launch.idleUntil(() -> true);
        assertFalse(loading.isShowing());
        runUntil("JniMarketFuncOnSuccessOnDownload", 1);
    }

    @Test
    public void failuresReachTheEngineWithTheCodesMessage() throws Exception {
        // The message names the path with the dlc prefix, then the ledger's MD5 after 正 and the
        // actual one after 現. The bad file is deleted.
        ledger("img/x.bin", "00000000000000000000000000000000");
        java.market_func_download("market.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnErrorOnDownload", 1);
        verify(natives).JniMarketFuncOnErrorOnDownload("ファイルが破損しています！ (dlc/img/x.bin)\n正: 00000000000000000000000000000000\n現: " + Launch.md5(body));
        assertFalse(new File(activity.getExternalFilesDir(null), "dlc/img/x.bin").exists());

        // A file_name that climbs out of the target with ".." is rejected with an IOException
        // message.
        ledger("../x", Launch.md5(body));
        Launch.bindServices();
        java.market_func_download("market.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnErrorOnDownload", 2);
        verify(natives).JniMarketFuncOnErrorOnDownload("java.io.IOException: 受信データのファイル名が不正です。../x");

        // A body that isn't JSON gives a parse-failure message, checked below as the third
        // captured reason.
        Launch.serve("/data/market.json", "not a ledger");
        Launch.bindServices();
        java.market_func_download("market.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnErrorOnDownload", 3);

        Launch.bindServices();
        // An unserved ledger gives the 404 failure text.
        java.market_func_download("missing.json", "", DATA, "dlc", 0, 1);
        runUntil("JniMarketFuncOnErrorOnDownload", 4);
        verify(natives).JniMarketFuncOnErrorOnDownload("ダウンロードに失敗しました。(404)");
        org.mockito.ArgumentCaptor<String> reasons = org.mockito.ArgumentCaptor.forClass(String.class);
        // Captures all four error messages in call order, so index 2 is the unparsable ledger.
        verify(natives, org.mockito.Mockito.times(4)).JniMarketFuncOnErrorOnDownload(reasons.capture());
        assertTrue(reasons.getAllValues().get(2), reasons.getAllValues().get(2).startsWith("情報の解析に失敗しました。"));
    }
}
