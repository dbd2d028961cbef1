/*
 * Drives one UpnpLanRuntime as both host and control point through a whole device lifecycle: Wi-Fi
 * is marked connected, a sample device is registered, then scanned for, invoked, subscribed to and
 * unregistered. One Recorder takes every callback, so each step is checked by what it records. A
 * second test checks PropertySetParser with a SAX reader that cannot be told to disallow doctype
 * declarations. It expects a plain event body to parse and one with a DOCTYPE to give null. The
 * system properties that second test sets are JVM-wide, so they are cleared in a finally block.
 */
package miui.upnp.runtime.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.XMLFilterImpl;

import miui.upnp.SampleDevice;
import miui.upnp.runtime.lan.ctrlpoint.parser.PropertySetParser;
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
 * Host and control point in one UpnpLanRuntime, as the services drive it, over SSDP, SOAP and
 * GENA on this machine (the test run's own network namespace).
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpLanRuntimeTest {

    @Test
    public void findsInvokesSubscribesAndLoses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Order matters here: initialize and start come before the connectivity change, and the
        // runtime reacts to the broadcast only when the main looper is idled.
        UpnpLanRuntime runtime = UpnpLanRuntime.getInstance();
        runtime.initialize(context);
        runtime.start();
        // Reports a connected Wi-Fi network through Robolectric's ConnectivityManager shadow, so
        // the broadcast sent next describes a usable network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric queues the broadcast on the main looper, so idling it here runs the
        // receivers before any device is registered.
        shadowOf(Looper.getMainLooper()).idle();

        // The same Recorder is passed as the host's handler, the scan listener and the
        // subscription listener, so every expect below reads one shared record of callbacks.
        Recorder r = new Recorder();
        Device host = SampleDevice.create("uuid:lan-1", DiscoveryType.LAN);
        runtime.register(host, r);

        // A scan for a type the sample device does not offer must record nothing within the span
        // given to expectNothing. Only the scan for SERVICE_TYPE reports it, which shows the
        // filter works by service type.
        runtime.startScan(Collections.singletonList(SampleDevice.OTHER_TYPE), r);
        r.expectNothing(3);
        // The first scan is stopped before the second starts, so the find comes only from the
        // SERVICE_TYPE scan.
        runtime.stopScan();
        runtime.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), r);
        r.expect("found uuid:lan-1");
        assertTrue(r.found.getDiscoveryTypes().contains(DiscoveryType.LAN));
        // The service is taken from the found device, so the actions and subscription below use
        // what discovery returned rather than the host's own object.
        Service service = r.found.getService(SampleDevice.SERVICE_ID);

        ActionInfo getStatus = ActionInfoCreator.create(service, "GetStatus");
        runtime.invoke(getStatus);
        // GetStatus travels as a SOAP call to the host, and its OUT argument ResultStatus comes
        // back as "1".
        assertEquals("1", getStatus.getResult("ResultStatus").getCurrentStringValue());

        ActionInfo setTarget = ActionInfoCreator.create(service, "SetTarget");
        setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN);
        try {
            // This invoke must throw UPNP_ACTION_FAILED. The expect after the catch shows the
            // request still reached the host handler with its argument "1".
            runtime.invoke(setTarget);
            fail();
        } catch (UpnpException e) {
            assertEquals(UpnpError.UPNP_ACTION_FAILED, e.toUpnpError());
        }
        r.expect("SetTarget 1");

        SubscriptionInfo subscription = new SubscriptionInfo(service);
        // Subscribing delivers the current Status, 0, as the first event, before any sendEvents
        // call.
        runtime.subscribe(subscription, r);
        r.expect("Status=0");
        runtime.sendEvents(SampleDevice.status(host, "1"));
        r.expect("Status=1");
        // After unsubscribe, an event with a new value must not reach the listener within the span
        // given to expectNothing.
        runtime.unsubscribe(subscription);
        runtime.sendEvents(SampleDevice.status(host, "0"));
        r.expectNothing(2);

        // Unregistering takes the host device off the network while the second scan is still
        // running, so the scan reports it lost.
        runtime.unregister(host);
        r.expect("lost uuid:lan-1");
        // An event for a device that is no longer registered must not throw. The teardown then
        // stops the scan before stopping and destroying the runtime.
        runtime.sendEvents(SampleDevice.status(host, "1"));
        runtime.stopScan();
        runtime.stop();
        runtime.destroy();
    }

    /**
     * The JDK's SAX parser without the doctype-disallow feature, as a device's parser is.
     */
    public static class NoDoctypeFeatureReader extends XMLFilterImpl {
        /**
         * Wraps the reader of a fresh JDK SAXParser. newDefaultInstance ignores the
         * javax.xml.parsers.SAXParserFactory property, so this constructor still works after the
         * test sets that property to "none".
         */
        public NoDoctypeFeatureReader() throws Exception {
            super(SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader());
        }

        @Override
        public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
            // Refuses any feature whose name ends in /disallow-doctype-decl, as a reader lacking
            // that feature would, and passes every other feature to the wrapped reader.
            if (name.endsWith("/disallow-doctype-decl")) {
                throw new SAXNotRecognizedException(name);
            }
            super.setFeature(name, value);
        }
    }

    @Test
    public void anEventBodyWithADoctypeIsRefusedWhereTheParserCantDisallowIt() {
        // The one %s takes the Status value. propertySet prefixes the opening tag with the UPnP
        // event namespace, making a whole document.
        String property = "<e:property><Status>%s</Status></e:property></e:propertyset>";
        String propertySet = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" + property;
        String plain = String.format(propertySet, "1");
        // The JDK's parser sets itself up once before JAXP is given no factory, so it finds one.
        assertEquals("1", PropertySetParser.parse(plain).get(0).getValue());
        // From here on, parsers created through JAXP find no factory, and org.xml.sax.driver names
        // NoDoctypeFeatureReader as the SAX driver.
        System.setProperty("javax.xml.parsers.SAXParserFactory", "none");
        System.setProperty("org.xml.sax.driver", NoDoctypeFeatureReader.class.getName());
        try {
            // A plain body still parses with this reader, so the null below comes from the DOCTYPE
            // and not from a broken parser.
            assertEquals("1", PropertySetParser.parse(plain).get(0).getValue());
            // The same body declares an internal entity in its DOCTYPE and uses it for the Status
            // value. It must be refused with null rather than expanded.
            assertNull(PropertySetParser.parse("<!DOCTYPE e:propertyset [<!ENTITY s \"1\">]>"
                    + String.format(propertySet, "&s;")));
        } finally {
            // Clearing both properties in finally keeps later tests in the same JVM from getting
            // these parsers, even when an assertion above fails.
            System.clearProperty("javax.xml.parsers.SAXParserFactory");
            System.clearProperty("org.xml.sax.driver");
        }
    }
}
