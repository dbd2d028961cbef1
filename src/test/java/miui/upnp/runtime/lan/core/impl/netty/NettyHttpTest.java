/*
 * Wires a LAN host, action invoker and event subscriber to one netty-based UpnpHttp, then runs
 * SOAP actions and GENA subscriptions between them over 127.0.0.1. A Recorder acts as both device
 * handler and event listener. The first test checks GetStatus, a failing SetTarget, the initial
 * and a later event, and that a raw SUBSCRIBE from a separate netty HttpClient gets a reply. The
 * second test installs its own SUBSCRIBE and UNSUBSCRIBE handlers that grant 4 then 8 seconds. It
 * checks that after unsubscribing and subscribing again, only the new grant's expiry counts.
 */
package miui.upnp.runtime.lan.core.impl.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.oio.OioEventLoopGroup;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.lan.Recorder;
import miui.upnp.runtime.lan.common.definition.http.HttpMethodEx;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpFactory;
import miui.upnp.runtime.lan.core.UpnpHttpImplType;
import miui.upnp.runtime.lan.core.handler.UpnpSubscribeHandler;
import miui.upnp.runtime.lan.core.handler.UpnpUnsubscribeHandler;
import miui.upnp.runtime.lan.core.impl.netty.http.client.HttpClient;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanActionInvoker;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanSubscriber;
import miui.upnp.runtime.lan.host.UpnpLanHost;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;

/**
 * The netty HTTP implementation between the LAN host and control point on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NettyHttpTest {

    @Test
    public void carriesSoapAndGena() throws Exception {
        UpnpHttp http = UpnpHttpFactory.create(UpnpHttpImplType.NETTY);
        http.initialize(RuntimeEnvironment.getApplication());
        // Host, subscriber and invoker all initialize on the same http, and its server starts only
        // after all three, so one listening port serves them all.
        UpnpLanHost host = new UpnpLanHost();
        host.initialize(http);
        UpnpLanSubscriber subscriber = new UpnpLanSubscriber();
        subscriber.initialize(http);
        UpnpLanActionInvoker invoker = new UpnpLanActionInvoker();
        invoker.initialize(http);
        http.getServer().start();

        Recorder r = new Recorder();
        Device device = SampleDevice.create("uuid:netty-1", DiscoveryType.LAN);
        host.addDevice(device, r);
        // Address and port are set after addDevice and point at this same server, so the control
        // point's requests come back to the host in-process.
        device.setAddress("127.0.0.1");
        device.setPort(http.getServer().getListeningPort());
        Service service = device.getService(SampleDevice.SERVICE_ID);

        ActionInfo getStatus = ActionInfoCreator.create(service, "GetStatus");
        // GetStatus goes out as a SOAP request and its ResultStatus comes back as "1".
        invoker.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        ActionInfo setTarget = ActionInfoCreator.create(service, "SetTarget");
        setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN);
        try {
            // The invoke must fail with UPNP_ACTION_FAILED. The expect afterwards shows the host
            // handler still received SetTarget with "1".
            invoker.invoke(setTarget);
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.UPNP_ACTION_FAILED, e.toUpnpError());
        }
        r.expect("SetTarget 1");

        // Subscribing first delivers Status=0. Status=1 reaches the Recorder only after
        // host.sendEvents with that value.
        subscriber.subscribe(new SubscriptionInfo(service), r);
        r.expect("Status=0");
        host.sendEvents(SampleDevice.status(device, "1"));
        r.expect("Status=1");

        // a subscriber that keeps its connection open gets the whole reply
        HttpRequest subscribe = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethodEx.SUBSCRIBE, service.getEventSubUrl());
        // The callback points at this same server under /event/other. The angle-bracketed URL, NT
        // upnp:event and TIMEOUT Second-infinite are the GENA header forms for a new subscription.
        subscribe.headers().add("CALLBACK", "<http://127.0.0.1:" + device.getPort() + "/event/other>");
        subscribe.headers().add("NT", "upnp:event");
        subscribe.headers().add("TIMEOUT", "Second-infinite");
        // A separate OIO event loop carries the raw request. send must return a non-null reply
        // before the group is shut down.
        EventLoopGroup group = new OioEventLoopGroup();
        assertNotNull(new HttpClient(group).send("127.0.0.1", device.getPort(), subscribe));
        group.shutdownGracefully();

        http.destroy();
    }

    @Test
    public void resubscribingForgetsTheOldExpiry() throws Exception {
        UpnpHttp http = UpnpHttpFactory.create(UpnpHttpImplType.NETTY);
        http.initialize(RuntimeEnvironment.getApplication());
        UpnpLanSubscriber subscriber = new UpnpLanSubscriber();
        subscriber.initialize(http);
        // a device that grants the first subscription 4 s and the next 8 s
        final Queue<String> grants = new LinkedList<>(Arrays.asList("Second-4", "Second-8"));
        // Every SUBSCRIBE gets the same SID, so the two subscriptions differ only in their granted
        // timeout.
        http.getServer().registerHandler((UpnpSubscribeHandler) (conn, path, callback, nt, timeout) ->
                conn.sendResponse("uuid:granted", grants.poll()));
        // UNSUBSCRIBE is always answered OK, so the unsubscribe below succeeds on the device side.
        http.getServer().registerHandler((UpnpUnsubscribeHandler) (conn, path, sid) -> conn.sendResponse(UpnpError.OK));
        http.getServer().start();

        Device device = SampleDevice.create("uuid:netty-2", DiscoveryType.LAN);
        device.setAddress("127.0.0.1");
        device.setPort(http.getServer().getListeningPort());
        SubscriptionInfo info = new SubscriptionInfo(device.getService(SampleDevice.SERVICE_ID));
        Recorder r = new Recorder();
        // Subscribe with the 4-second grant, unsubscribe, then subscribe again with the 8-second
        // grant, all on the same SubscriptionInfo.
        subscriber.subscribe(info, r);
        subscriber.unsubscribe(info);
        subscriber.subscribe(info, r);
        // The quiet span of 6 runs past the first grant's 4, so an expiry left over from the
        // dropped subscription would show up here. The expired callback must come only later, from
        // the 8-second grant.
        r.expectNothing(6);
        r.expect("expired");

        http.destroy();
    }
}
