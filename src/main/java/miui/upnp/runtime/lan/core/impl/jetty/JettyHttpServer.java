/*
 * Serves UPnP HTTP requests with embedded Jetty by sending every path to one UpnpServlet, which
 * holds the handlers. Each registerHandler overload hands its handler to that servlet. start()
 * runs run() on a new thread, which mounts the servlet and starts Jetty, then joins that thread
 * and checks isStarted() to decide whether to throw. stop() stops Jetty on the caller's thread.
 */
package miui.upnp.runtime.lan.core.impl.jetty;

import android.util.Log;

import miui.upnp.runtime.lan.core.UpnpHttpServer;
import miui.upnp.runtime.lan.core.handler.UpnpGetHandler;
import miui.upnp.runtime.lan.core.handler.UpnpNotifyHandler;
import miui.upnp.runtime.lan.core.handler.UpnpPostHandler;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.runtime.lan.core.impl.jetty.servlet.UpnpServlet;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * One servlet serves every UPnP HTTP method on a fixed port. The Jetty server is started on its
 * own thread, and start() waits for that thread.
 */
public class JettyHttpServer implements UpnpHttpServer, Runnable {
    private static final String TAG = JettyHttpServer.class.getSimpleName();
    /**
     * getListeningPort() reports this constant and does not ask Jetty which port it bound.
     */
    private static final int DEFAULT_PORT = 8282;

    private Server server;
    private Thread thread;

    private UpnpServlet servlet;

    public JettyHttpServer() {
        // The port is only bound later, when server.start() runs in startIfNotRunning().
        server = new Server(DEFAULT_PORT);
        servlet = new UpnpServlet();
    }

    @Override
    public void registerHandler(UpnpGetHandler handler) {
        // All five overloads forward to the same servlet, which keeps one handler per HTTP method,
        // so a second registration of the same kind replaces the first.
        servlet.setHandler(handler);
    }

    @Override
    public void registerHandler(UpnpNotifyHandler handler) {
        servlet.setHandler(handler);
    }

    @Override
    public void registerHandler(UpnpPostHandler handler) {
        servlet.setHandler(handler);
    }

    @Override
    public void registerHandler(UpnpSubscribeHandler handler) {
        servlet.setHandler(handler);
    }

    @Override
    public void registerHandler(UpnpUnsubscribeHandler handler) {
        servlet.setHandler(handler);
    }

    @Override
    public void start() throws UpnpException {
        Log.d(TAG, "start");
        thread = new Thread(this);
        thread.start();
        try {
            // Jetty's Server.start() returns once the server is running, so the join returns after
            // run() ends, whether start succeeded or threw.
            thread.join();
        } catch (InterruptedException e) {
            throw new UpnpException(UpnpError.INTERRUPTED, "JettyHttpServer start interrupted");
        }
        // A RuntimeException thrown on the background thread cannot reach this thread, so the
        // server state is what reveals a failed start.
        if (!server.isStarted()) {
            throw new UpnpException(UpnpError.INTERNAL, "JettyHttpServer start failed");
        }
    }

    @Override
    public void stop() throws UpnpException {
        Log.d(TAG, "stop");
        stopIfRunning();
    }

    @Override
    public int getListeningPort() {
        return DEFAULT_PORT;
    }

    @Override
    public void run() {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // The context must be installed as the server's handler before server.start() for requests
        // to be routed to it.
        server.setHandler(context);
        context.addServlet(new ServletHolder(servlet), "/*");
        startIfNotRunning();
    }

    private void startIfNotRunning() {
        // The guard turns server.start() into a no-op when Jetty is already started or starting.
        if (!server.isStarted() && !server.isStarting()) {
            Log.i(TAG, "Starting JettyResourceServer");
            try {
                server.start();
            } catch (Exception ex) {
                Log.e(TAG, "Couldn't start Jetty server: " + ex);
                // This exception ends the background thread; start() reports the failure to its
                // caller once the thread is done.
                throw new RuntimeException(ex);
            }
        }
    }

    private void stopIfRunning() {
        // The guard skips the stop when Jetty is already stopped or stopping; a failure escapes
        // stop() as a RuntimeException, not as an UpnpException.
        if (!server.isStopped() && !server.isStopping()) {
            Log.i(TAG, "Stopping JettyResourceServer");
            try {
                server.stop();
            } catch (Exception ex) {
                Log.e(TAG, "Couldn't stop Jetty server: " + ex);
                throw new RuntimeException(ex);
            }
        }
    }
}
