package miui.upnp.runtime.lan.core.impl.netty;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.lan.Recorder;
import miui.upnp.runtime.lan.core.UpnpHttp;
import miui.upnp.runtime.lan.core.UpnpHttpFactory;
import miui.upnp.runtime.lan.core.UpnpHttpImplType;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanActionInvoker;
import miui.upnp.runtime.lan.ctrlpoint.UpnpLanSubscriber;
import miui.upnp.runtime.lan.host.UpnpLanHost;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;

/**
 * The netty HTTP implementation between the LAN host and control point on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NettyHttpTest {

    @Test
    public void carriesSoapAndGena() throws Exception {
        UpnpHttp http = UpnpHttpFactory.create(UpnpHttpImplType.NETTY);
        http.initialize(RuntimeEnvironment.getApplication());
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
        device.setAddress("127.0.0.1");
        device.setPort(http.getServer().getListeningPort());
        Service service = device.getService(SampleDevice.SERVICE_ID);

        ActionInfo getStatus = ActionInfoCreator.create(service, "GetStatus");
        invoker.invoke(getStatus);
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        subscriber.subscribe(new SubscriptionInfo(service), r);
        r.expect("Status=0");
        host.sendEvents(SampleDevice.status(device, "1"));
        r.expect("Status=1");

        http.destroy();
    }
}
