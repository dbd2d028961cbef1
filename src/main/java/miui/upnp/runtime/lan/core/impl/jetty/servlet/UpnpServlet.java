/*
 * Dispatches each incoming HTTP request by method name to one of five handlers set through the
 * setHandler overloads. Each request gets a JettyHttpConnection wrapping the response, and the
 * chosen handler writes its reply through it. Before the call, URI, UPnP headers and, for POST and
 * NOTIFY, the body are pulled out as plain strings. Bodies are read by readContent and readBytes
 * up to the declared Content-Length, or to end of stream when none is declared.
 */
package miui.upnp.runtime.lan.core.impl.jetty.servlet;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import miui.upnp.runtime.lan.core.handler.UpnpGetHandler;
import miui.upnp.runtime.lan.core.handler.UpnpNotifyHandler;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.runtime.lan.core.impl.jetty.JettyHttpConnection;

public class UpnpServlet extends HttpServlet {
    private static final String TAG = UpnpServlet.class.getSimpleName();
    /**
     * Each handler field starts null and holds whatever the last matching setHandler call stored.
     */
    private UpnpGetHandler getHandler;
    private UpnpNotifyHandler notifyHandler;
    private UpnpPostHandler postHandler;
    private UpnpSubscribeHandler subscribieHandler;
    private UpnpUnsubscribeHandler unsubscribieHandler;

    public void setHandler(UpnpGetHandler handler) {
        this.getHandler = handler;
    }

    public void setHandler(UpnpNotifyHandler handler) {
        this.notifyHandler = handler;
    }

    public void setHandler(UpnpPostHandler handler) {
        this.postHandler = handler;
    }

    public void setHandler(UpnpSubscribeHandler handler) {
        this.subscribieHandler = handler;
    }

    public void setHandler(UpnpUnsubscribeHandler handler) {
        this.unsubscribieHandler = handler;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        Log.d(TAG, "request from: " + req.getRemoteHost());

        // Handlers never see the raw servlet response; they reply only through this connection
        // object.
        JettyHttpConnection connection = new JettyHttpConnection(resp);
        // Method names are compared with exact, case-sensitive equals, so a lowercase "get" falls
        // through to the 404 branch.
        if (req.getMethod().equals("GET")) {
            // getRequestURI() excludes the query string, so GET handlers only see the path.
            getHandler.onGet(connection, req.getRequestURI());
        } else if (req.getMethod().equals("POST")) {
            String uri = req.getRequestURI();
            // Servlet header lookup ignores case, so "SOAPACTION" also matches; the value is
            // passed through unparsed and is null when the header is absent.
            String action = req.getHeader("Soapaction");
            // Only POST and NOTIFY read the body; SUBSCRIBE and UNSUBSCRIBE bodies are left
            // unread.
            String content = readContent(req);
            postHandler.onPost(connection, uri, action, content);
        } else if (req.getMethod().equals("NOTIFY")) {
            String uri = req.getRequestURI();
            String nt = req.getHeader("NT");
            String nts = req.getHeader("NTS");
            String sid = req.getHeader("SID");
            String seq = req.getHeader("SEQ");
            String content = readContent(req);
            // All five header values stay raw strings, null when absent; SEQ is not parsed to a
            // number here.
            notifyHandler.onNotify(connection, uri, nt, nts, sid, seq, content);
        } else if (req.getMethod().equals("SUBSCRIBE")) {
            String uri = req.getRequestURI();
            String callback = req.getHeader("CALLBACK");
            String nt = req.getHeader("NT");
            String timeout = req.getHeader("TIMEOUT");
            subscribieHandler.onSubscribe(connection, uri, callback, nt, timeout);
        } else if (req.getMethod().equals("UNSUBSCRIBE")) {
            String uri = req.getRequestURI();
            String sid = req.getHeader("SID");
            unsubscribieHandler.onUnsubscribe(connection, uri, sid);
        } else {
            // Any other method gets a 404 status and no body, and no handler is called.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private String readContent(HttpServletRequest req) throws IOException {
        // getContentLength() returns -1 when the request declares no length, for example a chunked
        // body.
        int size = req.getContentLength();
        if (size < 0) {
            // With no declared length, the body is read until the stream ends.
            size = Integer.MAX_VALUE;
            Log.d(TAG, "read chunked content");
        }

        byte[] body = readBytes(req.getInputStream(), size);
        // The bytes are decoded with the platform default charset.
        return new String(body);
    }

    /**
     * Returns at most contentLen bytes. Returns an empty array for contentLen <= 0, and fewer bytes
     * if the stream ends early. An IOException reaches the caller.
     */
    private byte[] readBytes(InputStream is, int contentLen) throws IOException {
        if (contentLen > 0) {
            int readLen = 0;
            int readLengthThisTime = 0;
            // The buffer is capped at 4096 bytes: for contentLen 10000 the loop reads at most
            // 4096, 4096 and then 1808 bytes.
            byte[] buffer = new byte[Math.min(contentLen, 4096)];
            ByteArrayOutputStream message = new ByteArrayOutputStream(buffer.length);
            try {
                // The loop stops either at exactly contentLen bytes or at end of stream; with
                // Integer.MAX_VALUE only end of stream stops it.
                while (readLen != contentLen) {
                    readLengthThisTime = is.read(buffer, 0,
                            Math.min(buffer.length, contentLen - readLen));
                    if (readLengthThisTime == -1) {
                        break;
                    }
                    message.write(buffer, 0, readLengthThisTime);
                    readLen += readLengthThisTime;
                }
                return message.toByteArray();
            } catch (IOException e) {
                // The stack trace is printed here and the same exception is rethrown, so service()
                // fails with it.
                e.printStackTrace();
                throw e;
            }
        }
        return new byte[] {};
    }
}
