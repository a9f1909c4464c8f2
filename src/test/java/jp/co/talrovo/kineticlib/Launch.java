package jp.co.talrovo.kineticlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.talrovo.vaanigemalib.downloader.DownloadService;
import jp.co.talrovo.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

/**
 * Test helper: the data server on 127.0.0.1:18080 that the start's settings name, the services
 * that Android would create when the app binds them, and the launch of the start activity.
 */
public final class Launch {
    /** Each path the server answers, with its status and body. */
    public static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /** Each request the server got: path, then the Range header. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    public static VAAnigemaLibDownloadService3 dataService;
    public static DownloadService marketService;
    /** While set, the server answers a Range request with the whole body and status 200. */
    public static boolean ignoreRange;

    public static final String UP_TO_DATE = "{\"data_set\":[{\"version_code\":1,\"data\":[]}]}";

    public static void serve(String path, int status, byte[] body) {
        serve(path, status, body, 0);
    }

    /** Serves a path after a pause, so that a test can act while the request is under way. */
    public static void serve(String path, int status, byte[] body, long delayMillis) {
        routes.put(path, new Object[] {status, body, delayMillis});
    }

    public static void serve(String path, String body) {
        serve(path, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the data server with an up-to-date ledger. */
    public static void startServer() throws IOException {
        stopServer();
        routes.clear();
        requests.clear();
        ignoreRange = false;
        serve("/data/list.json", UP_TO_DATE);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + (range == null ? "" : " " + range));
            Object[] route = routes.get(path);
            byte[] body = route == null ? new byte[0] : (byte[]) route[1];
            int status = route == null ? 404 : (Integer) route[0];
            try {
                Thread.sleep(route == null ? 0 : (Long) route[2]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (range != null && status == 200 && !ignoreRange) {
                String[] bounds = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(bounds[0]);
                int to = Math.min(Integer.parseInt(bounds[1]) + 1, body.length);
                body = java.util.Arrays.copyOfRange(body, from, to);
                status = 206;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void stopServer() {
        // A data task still waiting for the user would hold the task executor for the next test.
        if (dataService != null) {
            dataService.cancelDownload();
            marketService.cancelDownload();
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Lets a bind of the app's services reach a real service, as Android would create it. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        dataService = Robolectric.buildService(VAAnigemaLibDownloadService3.class).create().get();
        bind(app, dataService);
        marketService = Robolectric.buildService(DownloadService.class).create().get();
        bind(app, marketService);
    }

    private static void bind(Application app, Service service) {
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Launches the start activity as Android does, and runs it until the main step has started. */
    public static ActivityController<GameActivity> launch() throws IOException {
        startServer();
        ActivityController<GameActivity> controller = open();
        idleUntil(() -> engine(controller.get()).nativeInterface != null);
        return controller;
    }

    /** Launches the start activity as Android does, against the server as the test set it. */
    public static ActivityController<GameActivity> open() {
        bindServices();
        // 1 GiB free on the external storage.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 262144, 262144, 262144);
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Upper-case hex MD5, as the ledgers carry it. */
    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** Puts a spy on the engine's native side, so that a test sees what the engine is told. */
    public static KineticNativeInterface watch(KineticEngine engine) {
        engine.nativeInterface = org.mockito.Mockito.spy(engine.nativeInterface);
        return engine.nativeInterface;
    }

    /** How many times the engine was told this. */
    public static long calls(Object watched, String method) {
        return org.mockito.Mockito.mockingDetails(watched).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals(method)).count();
    }

    public static KineticEngine engine(Activity activity) {
        Object delegate = field(KineticActivity.class, "delegate", activity);
        return (KineticEngine) field(ActivityDelegate.class, "engine", delegate);
    }

    public static Object field(Class<?> type, String name, Object target) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, with the background tasks going on, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out; requests " + requests + "; status " + (dataService == null ? -1 : dataService.getStatus() + " " + dataService.getErrorMessage()) + "; dialog " + (d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage() : d));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
