/*
 * Tests the engine's Socket.IO bridge end to end. setUp starts a netty-socketio server on a free
 * loopback port, with listeners that record the connect Cookie header and the "chat" and "ask"
 * events in received. It then launches the activity, takes the native interface from Launch.watch
 * and plants an "sid" cookie in the engine's cookie store. Each test drives socketio_* calls on
 * KineticJavaInterface. It then waits with Launch.idleUntil until Launch.calls counts the expected
 * Jni callback, and verifies that callback's arguments or the recorded strings. tearDown stops
 * both the Socket.IO server and the Launch server.
 */
package jp.co.talrovo.kineticlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;

import com.corundumstudio.socketio.AckCallback;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Socket.IO through the engine of the launched start, against a netty-socketio server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
    /**
     * The server's listeners append from netty threads while the test thread reads. A
     * copy-on-write list lets both sides use it without extra locking.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private SocketIOServer server;
    private String url;
    private KineticNativeInterface natives;
    private KineticJavaInterface java;
    private ActivityController<GameActivity> controller;

    /**
     * Binding port 0 makes the OS pick an unused port. The socket is closed before returning, so
     * the port is free for the server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(freePort());
        server = new SocketIOServer(config);
        // The recorded header must equal "cookie sid=abc;". This proves the engine sends the
        // cookie planted in its store on the handshake.
        server.addConnectListener(client -> received.add("cookie " + client.getHandshakeData().getHttpHeaders().get("Cookie")));
        // Decodes the two event arguments as String and Integer, so sending {"hi", 1} is recorded
        // as "chat hi 1".
        server.addMultiTypeEventListener("chat", (client, data, ack) -> received.add("chat " + data.get(0) + " " + data.get(1)),
                String.class, Integer.class);
        // The ack with "ok", 5 is what comes back to the engine as
        // JniSocketIOOnReceiveWithAckParams.
        server.addEventListener("ask", String.class, (client, data, ack) -> {
            received.add("ask " + data);
            ack.sendAckData("ok", 5);
        });
        server.start();
        url = "http://127.0.0.1:" + config.getPort();

        controller = Launch.launch();
        KineticEngine engine = Launch.engine(controller.get());
        natives = Launch.watch(engine);
        java = natives.m_java_interface;
        BasicClientCookie cookie = new BasicClientCookie("sid", "abc");
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        ((CookieStore) Launch.field(KineticEngine.class, "cookieStore", engine)).addCookie(cookie);
    }

    @After
    public void tearDown() {
        server.stop();
        Launch.stopServer();
    }

    @Test
    public void connectReceiveAnswerSendAndDisconnect() {
        // Socket id 3 tags every later call and callback for this connection.
        java.socketio_connect(3, url, url + "/", "");
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnConnect") == 1);
        verify(natives).JniSocketIOOnConnect(3);
        assertEquals("cookie sid=abc;", received.get(0));

        // An event from the server with two values and an ack.
        SocketIOClient client = server.getAllClients().iterator().next();
        // Sending with an AckCallback makes the server ask for an answer, so the engine gets a
        // nonzero ack id, checked below.
        client.sendEvent("news", new AckCallback<Object>(Object.class) {
            @Override
            public void onSuccess(Object result) {
                received.add("news answered " + result);
            }
        }, "a", 2);
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnReceive") == 1);
        ArgumentCaptor<Object[]> values = ArgumentCaptor.forClass(Object[].class);
        ArgumentCaptor<Integer> ackId = ArgumentCaptor.forClass(Integer.class);
        verify(natives).JniSocketIOOnReceive(eq(3), eq("news"), values.capture(), ackId.capture());
        assertArrayEquals(new Object[] {"a", 2}, values.getValue());
        assertNotEquals(0, (int) ackId.getValue());
        java.socketio_send_callback(3, new Object[] {"thanks"}, ackId.getValue());
        // A second answer on the same ack id must not reach the server. The final list holds "news
        // answered thanks" but no "again".
        java.socketio_send_callback(3, new Object[] {"again"}, ackId.getValue());
        Launch.idleUntil(() -> received.contains("news answered thanks"));

        java.socketio_send(3, "chat", new Object[] {"hi", 1});
        Launch.idleUntil(() -> received.contains("chat hi 1"));
        int[] types = {1, 2};
        String[] formats = {"s", "i"};
        java.socketio_send_with_ack(3, "ask", types, formats, new Object[] {"q"});
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnReceiveWithAckParams") == 1);
        // The types and formats arrays passed to the send come back unchanged with the ack values.
        // The last argument is 0 here.
        verify(natives).JniSocketIOOnReceiveWithAckParams(eq(3), eq("ask"), eq(types), eq(formats), eq(new Object[] {"ok", 5}), eq(0));
        // Exact order and content of everything the server saw. This also proves nothing extra
        // arrived, such as the repeated ack answer.
        assertEquals(List.of("cookie sid=abc;", "news answered thanks", "chat hi 1", "ask q"), received);

        java.socketio_disconnect(3);
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnDisconnect") == 1);
        verify(natives).JniSocketIOOnDisconnect(3);
    }

    @Test
    public void freeDropsPendingAcksAndAClosedPortDoesNoHarm() throws Exception {
        java.socketio_connect(4, url, url + "/", "");
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnConnect") == 1);
        server.getAllClients().iterator().next().sendEvent("news", new AckCallback<Object>(Object.class) {
            @Override
            public void onSuccess(Object result) {
                received.add("news answered " + result);
            }
        }, "b");
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnReceive") == 1);
        ArgumentCaptor<Integer> ackId = ArgumentCaptor.forClass(Integer.class);
        verify(natives).JniSocketIOOnReceive(eq(4), eq("news"), any(), ackId.capture());
        // Freeing socket 4 before answering must drop its pending ack. The late answer must never
        // appear at the server, so only the cookie line remains after idling and a 300 ms wait.
        java.socketio_free(4);
        java.socketio_send_callback(4, new Object[] {"late"}, ackId.getValue());
        Launch.idleUntil(() -> true);
        Thread.sleep(300);
        assertEquals(List.of("cookie sid=abc;"), received);

        // The port comes from freePort and is closed again, so nothing listens on it. After a
        // one-second wait, socket 5 must still have no connect callback.
        String closed = "http://127.0.0.1:" + freePort();
        java.socketio_connect(5, closed, closed + "/", "");
        Thread.sleep(1000);
        Launch.idleUntil(() -> true);
        verify(natives, org.mockito.Mockito.never()).JniSocketIOOnConnect(5);

        // Destroying the activity closes a socket that is still open.
        java.socketio_connect(6, url, url + "/", "");
        // Socket 4 already produced one connect, so the second connect callback belongs to socket
        // 6.
        Launch.idleUntil(() -> Launch.calls(natives, "JniSocketIOOnConnect") == 2);
        controller.pause().stop().destroy();
        Launch.idleUntil(() -> server.getAllClients().isEmpty());
    }
}
