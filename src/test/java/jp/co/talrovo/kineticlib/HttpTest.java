/*
 * Tests the engine's HTTP requests and cookie handling against a local HttpServer on a free port.
 * The server gzips a fixed body, sets two cookies on every answer and records each request's
 * Cookie header. Requests go in through start_connect with an id the test chooses. A Mockito spy
 * on the native interface shows header, data and finish in that order on success, a connect error
 * with a message on failure, and neither after stop_connect. Cookies are checked both in the
 * engine's private cookieStore and in Android's CookieManager.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.robolectric.RobolectricTestRunner;

/** HTTP connect and cookies, through the engine of the launched start. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * A thread-safe list, because the server's handler thread adds to it while the test thread
     * reads it.
     */
    private final List<String> cookiesSent = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private KineticEngine engine;
    private KineticNativeInterface natives;
    private KineticJavaInterface java;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which line-independent code reads back through
        // getAddress for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // A request with no Cookie header is stored as "", so index n is always the (n+1)th
            // request.
            cookiesSent.add(cookie == null ? "" : cookie);
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write("hello kinetic".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "lang=ja; Path=/");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // Content-Length is the compressed size, matching the bytes written below.
            exchange.sendResponseHeaders(200, zipped.size());
            try (OutputStream out = exchange.getResponseBody()) {
                // /slow sends 10 bytes, flushes, then stalls 1.5 s, so the header arrives while
                // the body is still pending and stop_connect can cut in.
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    out.write(zipped.toByteArray(), 0, 10);
                    out.flush();
                    Thread.sleep(1500);
                    out.write(zipped.toByteArray(), 10, zipped.size() - 10);
                } else {
                    out.write(zipped.toByteArray());
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new java.io.IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        engine = Launch.engine(Launch.launch().get());
        natives = Launch.watch(engine);
        java = natives.m_java_interface;
    }

    @After
    public void tearDown() {
        server.stop(0);
        Launch.stopServer();
    }

    private List<String> storedCookies() {
        // cookieStore is a private field of the engine instance, so it is read through reflection.
        CookieStore store = (CookieStore) Launch.field(KineticEngine.class, "cookieStore", engine);
        // Names are sorted so the check does not depend on the store's order.
        return store.getCookies().stream().map(Cookie::getName).sorted().collect(Collectors.toList());
    }

    @Test
    public void getReportsHeaderDecodedDataAndFinishAndKeepsTheCookies() {
        java.start_connect(7, new HttpGet(base + "/hello"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnFinishConnect") == 1);
        ArgumentCaptor<byte[]> data = ArgumentCaptor.forClass(byte[].class);
        ArgumentCaptor<Long> length = ArgumentCaptor.forClass(Long.class);
        InOrder order = inOrder(natives);
        // The header callback carries status 200, and the other arguments are not checked.
        order.verify(natives).JniOnReceiveHeader(eq(7), anyLong(), eq(200), any());
        order.verify(natives).JniOnReceiveData(eq(7), data.capture(), length.capture());
        order.verify(natives).JniOnFinishConnect(7);
        // Only the first length bytes are read, because the call passes a length beside the array;
        // the body arrives already gunzipped.
        assertEquals("hello kinetic", new String(data.getValue(), 0, length.getValue().intValue(), StandardCharsets.UTF_8));
        assertEquals(List.of("lang", "sid"), storedCookies());
        // Cookies from the response are copied into CookieManager as well.
        String webkit = CookieManager.getInstance().getCookie(base + "/");
        assertTrue(webkit, webkit.contains("sid=abc") && webkit.contains("lang=ja"));

        // A cookie the web overlay set comes back whole when it closes.
        CookieManager.getInstance().setCookie("127.0.0.1", "token=YWI=;");
        // Opens the web overlay with a close-button label and a page URL.
        java.open_web_view("閉じる", base + "/page");
        Launch.idleUntil(() -> engine.webOverlay != null);
        engine.webOverlay.closeButton.performClick();
        CookieStore store = (CookieStore) Launch.field(KineticEngine.class, "cookieStore", engine);
        // The token cookie's value reaches cookieStore exactly as set on CookieManager, trailing
        // "=" included.
        assertEquals(List.of("YWI="), store.getCookies().stream().filter(c -> c.getName().equals("token")).map(Cookie::getValue).collect(Collectors.toList()));

        java.start_connect(8, new HttpGet(base + "/again"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnFinishConnect") == 2);
        // Index 1 is the second request the server saw, and it carries the sid cookie kept from
        // the first response.
        assertTrue(cookiesSent.get(1), cookiesSent.get(1).contains("sid=abc"));
    }

    @Test
    public void failuresAndCancelReportAsTheCodeSays() throws Exception {
        // The .invalid domain never resolves, giving the host-not-found message with code 0.
        java.start_connect(1, new HttpGet("http://no-such-host.invalid/"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnConnectError") == 1);
        verify(natives).JniOnConnectError(1, 0, "ホストが見つかりませんでした。ネットワークが ON になっているかを確認して下さい。");

        int closedPort;
        // The socket is closed when the block ends, so the port it held has no listener and the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        java.start_connect(2, new HttpGet("http://127.0.0.1:" + closedPort + "/"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnConnectError") == 2);
        verify(natives).JniOnConnectError(2, 0, "ホストに接続できませんでした。ネットワークが ON になっているかを確認して下さい。");

        java.start_connect(3, new HttpGet(base + "/slow"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnReceiveHeader") == 1);
        java.stop_connect(3);
        // Waits past the 1.5 s stall, so any finish or error for id 3 would have arrived by now.
        Thread.sleep(2000);
        Launch.idleUntil(() -> true);
        verify(natives, never()).JniOnFinishConnect(3);
        verify(natives, never()).JniOnConnectError(eq(3), eq(0), any());
    }

    @Test
    public void deleteCookieRemovesOneNameOrAllFromBothStores() {
        java.start_connect(7, new HttpGet(base + "/hello"));
        Launch.idleUntil(() -> Launch.calls(natives, "JniOnFinishConnect") == 1);

        // Deleting with a name removes only that cookie, from both stores.
        java.delete_cookie(base + "/", "sid");
        assertEquals(List.of("lang"), storedCookies());
        String webkit = CookieManager.getInstance().getCookie(base + "/");
        assertFalse(webkit, webkit.contains("sid=abc"));
        assertTrue(webkit, webkit.contains("lang=ja"));

        // Deleting with no name removes every cookie for the URL.
        java.delete_cookie(base + "/");
        assertEquals(List.of(), storedCookies());
        webkit = CookieManager.getInstance().getCookie(base + "/");
        // String.valueOf guards the case where CookieManager returns null once no cookies remain.
        assertFalse(String.valueOf(webkit), String.valueOf(webkit).contains("lang=ja"));
    }
}
