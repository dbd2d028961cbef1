/*
 * Exercises the Jetty-backed UpnpHttp server over raw sockets, each test creating its own instance
 * through UpnpHttpFactory and destroying it at the end. One test holds the server's port with a
 * plain ServerSocket and expects start to throw UpnpException. The other sends a chunked POST in
 * two writes and expects the registered post handler to see the joined body.
 */
package miui.upnp.runtime.lan.core.impl.jetty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpFactory;
import miui.upnp.runtime.lan.core.UpnpHttpImplType;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

/**
 * The Jetty HTTP server on its fixed port.
 */
@RunWith(RobolectricTestRunner.class)
public class JettyHttpTest {

    @Test
    public void startFailsWhileThePortIsTaken() throws Exception {
        UpnpHttp http = UpnpHttpFactory.create(UpnpHttpImplType.JETTY);
        http.initialize(RuntimeEnvironment.getApplication());
        // getListeningPort is known before start, so binding it here takes the exact port the
        // server will try.
        ServerSocket taken = new ServerSocket(http.getServer().getListeningPort());
        try {
            http.getServer().start();
            fail();
        } catch (UpnpException expected) {
        }
        // The blocking socket is closed before destroy, whether or not start threw.
        taken.close();
        http.destroy();
    }

    @Test
    public void readsAChunkedBody() throws Exception {
        UpnpHttp http = UpnpHttpFactory.create(UpnpHttpImplType.JETTY);
        http.initialize(RuntimeEnvironment.getApplication());
        final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        // The handler queues each body it receives and answers OK, so the test can wait for the
        // body on another thread.
        http.getServer().registerHandler((UpnpPostHandler) (conn, path, soapAction, body) -> {
            bodies.add(body);
            conn.sendResponse(UpnpError.OK);
        });
        http.getServer().start();

        // Writes raw HTTP/1.1 by hand so the body can be split across chunks and writes.
        Socket socket = new Socket("127.0.0.1", http.getServer().getListeningPort());
        OutputStream out = socket.getOutputStream();
        // The first chunk is size 5 for "hello", with no zero-size chunk after it, so the body is
        // still open when this write ends.
        out.write("POST /control HTTP/1.1\r\nHost: 127.0.0.1\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n".getBytes());
        out.flush();
        // The pause lets the server take in the first chunk on its own before the rest arrives.
        Thread.sleep(500);
        // Chunk size 6 covers " world" with its leading space, and the 0 chunk ends the body, so
        // the joined body is "hello world".
        out.write("6\r\n world\r\n0\r\n\r\n".getBytes());
        assertEquals("hello world", bodies.poll(5, TimeUnit.SECONDS));
        socket.close();
        http.destroy();
    }
}
