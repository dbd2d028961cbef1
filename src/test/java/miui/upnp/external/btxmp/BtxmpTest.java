/*
 * Runs a BtxmpClient against a BtxmpServer in one process: the shadowed adapter dials its own
 * address, and RfcommBridge hands that call to the server's listening socket. The main test
 * registers one handler per IQ kind and starts the server. It then connects and sends each request
 * through send(), which checks that the reply matches the request's class and id. Last, it pushes
 * a Notify from the server's side of the connection to the client's message handler. The other
 * tests cover a connect with no server listening and a stream that ends at once.
 */
package miui.upnp.external.btxmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import miui.upnp.xmp.IXmpClient;
import miui.upnp.xmp.IXmpClientHandler;
import miui.upnp.xmp.IXmpConnection;
import miui.upnp.xmp.IXmpServerHandler;
import miui.upnp.xmp.extension.iq.Get;
import miui.upnp.xmp.extension.iq.Invoke;
import miui.upnp.xmp.extension.iq.Search;
import miui.upnp.xmp.extension.iq.Subscribe;
import miui.upnp.xmp.extension.iq.Unsubscribe;
import miui.upnp.xmp.extension.message.Notify;
import miui.upnp.xmp.packet.iq.ExtensionIQ;
import miui.upnp.xmp.packet.iq.IQ;
import miui.upnp.xmp.packet.iq.IQHandler;
import miui.upnp.xmp.packet.iq.IQRequestHandler;

/**
 * A BtxmpClient and a BtxmpServer over RFCOMM sockets that Robolectric's shadows stand in for,
 * joined by RfcommBridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RfcommBridge.Adapter.class, RfcommBridge.Socket.class})
public class BtxmpTest {
    // The adapter's own address: the client dials it, and RfcommBridge routes the call to the
    // server listening here.
    private static final String HOST = "00:11:22:33:44:55";
    // The address the server sees for the client's end, so server connections and subscription ids
    // carry this value.
    private static final String PEER = RfcommBridge.PEER;
    private static final String DOCUMENT = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase></URLBase></root>";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // RfcommBridge links sockets only while the adapter is on and has this address; reset
        // drops server sockets left by an earlier test.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setAddress(HOST);
        RfcommBridge.reset();
    }

    @Test
    public void requestsReachTheirHandlersAndRepliesAndNotifyReachTheClient() throws Exception {
        BtxmpServer server = new BtxmpServer(adapter);
        register(server, "get", "urn:bxmp:document", Get.class, (conn, iq) -> {
            Get get = (Get) iq;
            get.setType(IQ.Type.result);
            // Only the URI that the search handler advertises gets the document; any other URI
            // yields null content.
            get.setContent(get.getUri().equals("/description.xml") ? DOCUMENT : null);
            conn.sendIQ(get);
        });
        register(server, "search", "urn:bxmp:device", Search.class, (conn, iq) -> {
            iq.setType(IQ.Type.result);
            ((Search) iq).addLocation("/description.xml");
            conn.sendIQ(iq);
        });
        register(server, "invoke", "urn:bxmp:action", Invoke.class, (conn, iq) -> {
            Invoke invoke = (Invoke) iq;
            invoke.setType(IQ.Type.result);
            // The reply key is built from the action name after its first three letters, so
            // SetVolume gives CurrentVolume. The value joins the Volume argument, the device id
            // and the service id, so the client can check that each field reached the handler.
            invoke.setArgumentList(new JSONObject(Collections.singletonMap("Current" + invoke.getAction().substring(3),
                    invoke.getArgumentList().optString("Volume") + "/" + invoke.getDeviceId() + "/" + invoke.getServiceId())));
            conn.sendIQ(invoke);
        });
        register(server, "subscribe", "urn:bxmp:event", Subscribe.class, (conn, iq) -> {
            Subscribe subscribe = (Subscribe) iq;
            subscribe.setType(IQ.Type.result);
            // The id carries the connection's remote address, which the bridge makes PEER, so the
            // client can check which end the server saw.
            subscribe.setSubscriptionId(conn.getRemoteAddress() + "/" + subscribe.getServiceId());
            conn.sendIQ(subscribe);
        });
        register(server, "unsubscribe", "urn:bxmp:event", Unsubscribe.class, (conn, iq) -> {
            // Every unsubscribe is refused with error 412, so the test can check that the error
            // type, code and description come back intact.
            iq.setType(IQ.Type.error);
            iq.setErrorCode(412);
            iq.setErrorDescription("no subscription " + ((Unsubscribe) iq).getSubscriptionId());
            conn.sendIQ(iq);
        });
        // The server must be listening before the client connects, or the bridge finds no service
        // for the UUID and the connect fails.
        server.start(new IXmpServerHandler() {
            @Override
            public void onConnectionCreated(IXmpConnection connection) {
            }

            @Override
            public void onConnectionDestroy(IXmpConnection connection) {
            }
        });
        BtxmpClient client = new BtxmpClient(adapter);
        // The client dials the adapter's own address; true means the bridged socket reached the
        // server.
        assertTrue(client.syncConnect(HOST));

        Search search = new Search();
        search.setType(IQ.Type.get);
        search.addFilter("urn:schemas-upnp-org:device:MediaRenderer:1");
        assertEquals(Arrays.asList("/description.xml"), send(client, search).getLocations());

        Get get = new Get();
        get.setType(IQ.Type.get);
        get.setUri("/description.xml");
        assertEquals(DOCUMENT, send(client, get).getContent());

        Invoke invoke = new Invoke();
        invoke.setType(IQ.Type.set);
        invoke.setDeviceId("uuid:tv");
        invoke.setServiceId("urn:upnp-org:serviceId:RenderingControl");
        invoke.setAction("SetVolume");
        invoke.setArgumentList(new JSONObject().put("Volume", "30"));
        Invoke invoked = send(client, invoke);
        assertEquals(IQ.Type.result, invoked.getType());
        assertEquals("30/uuid:tv/urn:upnp-org:serviceId:RenderingControl",
                invoked.getArgumentList().optString("CurrentVolume"));

        Subscribe subscribe = new Subscribe();
        subscribe.setType(IQ.Type.set);
        subscribe.setDeviceId("uuid:tv");
        subscribe.setServiceId("urn:upnp-org:serviceId:RenderingControl");
        String sid = send(client, subscribe).getSubscriptionId();
        assertEquals(PEER + "/urn:upnp-org:serviceId:RenderingControl", sid);

        Unsubscribe unsubscribe = new Unsubscribe();
        unsubscribe.setType(IQ.Type.set);
        unsubscribe.setSubscriptionId("uuid:gone");
        Unsubscribe refused = send(client, unsubscribe);
        assertEquals(IQ.Type.error, refused.getType());
        assertEquals(412, refused.getErrorCode());
        assertEquals("no subscription uuid:gone", refused.getErrorDescription());

        BlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();
        // The handler is registered before the server sends. It only queues the raw id and body,
        // so the test thread parses them.
        client.registerMessageHandler((conn, id, body) -> messages.add(new String[]{id, body}));
        Notify notify = new Notify();
        notify.setId("7");
        notify.setSubscriptionId(sid);
        notify.setDeviceId("uuid:tv");
        notify.setServiceId("urn:upnp-org:serviceId:RenderingControl");
        notify.setPropertyset(new JSONObject().put("Volume", "31").put("Mute", "0"));
        // The server keys its connections by remote address, so PEER finds the connection that the
        // client opened.
        server.getConnection(PEER).sendMessage(notify);

        // Delivery happens off the test thread, so the test waits up to five seconds; null means
        // the notify never arrived.
        String[] message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(message);
        Notify received = new Notify();
        assertTrue(received.parse(message[0], message[1]));
        assertEquals("7", received.getId());
        assertEquals(sid, received.getSubscriptionId());
        assertEquals("uuid:tv", received.getDeviceId());
        assertEquals("urn:upnp-org:serviceId:RenderingControl", received.getServiceId());
        assertEquals("31", received.getPropertyset().optString("Volume"));
        assertEquals("0", received.getPropertyset().optString("Mute"));
    }

    @Test
    public void aConnectThatFindsNoServiceIsReported() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // No server is started here, so the bridge throws on connect, and the handler's first
        // event must be disconnected, never connected.
        new BtxmpClient(adapter).connect(HOST, new IXmpClientHandler() {
            @Override
            public void onConnected(IXmpClient client) {
                events.add("connected");
            }

            @Override
            public void onDisconnected(IXmpClient client) {
                events.add("disconnected");
            }
        });
        assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aStreamThePeerEndsLosesTheConnection() throws Exception {
        BluetoothSocket socket = adapter.getRemoteDevice(HOST)
                .createInsecureRfcommSocketToServiceRecord(BtxmpConstant.UUID_INSECURE);
        // The socket is never connected, and closing its input feeder makes its reads end at once,
        // which the connection must report as lost.
        shadowOf(socket).getInputStreamFeeder().close();
        BlockingQueue<BtxmpConnection> lost = new LinkedBlockingQueue<BtxmpConnection>();
        BtxmpConnection connection = new BtxmpConnection(socket, new BtxmpConnectionHandler() {
            @Override
            public void onConnectionLost(BtxmpConnection conn) {
                lost.add(conn);
            }

            @Override
            public void onReceived(BtxmpConnection conn, byte[] bytes) {
            }
        });
        connection.start();
        // The loss must be reported with the very connection object that was started.
        assertSame(connection, lost.poll(5, TimeUnit.SECONDS));
    }

    // Wraps a request handler in an IQHandler keyed by element name, namespace and IQ class, and
    // registers it on the server.
    private static void register(BtxmpServer server, String name, String namespace,
                                 Class<? extends ExtensionIQ> iqClass, IQRequestHandler requestHandler) {
        IQHandler handler = new IQHandler(name, namespace, iqClass);
        handler.setRequestHandler(requestHandler);
        server.registerIQRequestHandler(handler);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ExtensionIQ> T send(BtxmpClient client, T request) {
        request.setId(client.getNextRequestId());
        ExtensionIQ reply = client.syncSendIQ(request);
        assertNotNull(reply);
        assertNotSame(request, reply);
        assertSame(request.getClass(), reply.getClass());
        assertEquals(request.getId(), reply.getId());
        return (T) reply;
    }
}
