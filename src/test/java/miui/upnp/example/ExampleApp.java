/*
 * Drives both services end to end under Robolectric through their binder interfaces. run takes one
 * discovery type through register, scan, invoke, subscribe, event, unsubscribe and unregister, and
 * orders the steps by waiting with await for the line each callback prints, polling up to about 30
 * seconds per expected prefix. lines is cleared at the start of each run, so one ExampleApp can
 * run several types in turn before close destroys the services.
 */
package miui.upnp.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import miui.upnp.SampleDevice;
import miui.upnp.service.controlpoint.IUpnpControlPointService;
import miui.upnp.service.controlpoint.UpnpControlPointService;
import miui.upnp.service.handler.IActionListener;
import miui.upnp.service.handler.ICompletionHandler;
import miui.upnp.service.handler.IEventListener;
import miui.upnp.service.handler.IInvokeCompletionHandler;
import miui.upnp.service.handler.IScanListener;
import miui.upnp.service.handler.ISubscribeCompletionHandler;
import miui.upnp.service.host.IUpnpHostService;
import miui.upnp.service.host.UpnpHostService;
import miui.upnp.typedef.device.Argument;
import miui.upnp.typedef.device.Device;
import miui.upnp.typedef.device.DiscoveryType;
import miui.upnp.typedef.device.PropertyChanged;
import miui.upnp.typedef.device.Service;
import miui.upnp.typedef.device.invocation.ActionInfo;
import miui.upnp.typedef.device.invocation.ActionInfoCreator;
import miui.upnp.typedef.device.invocation.SubscriptionInfo;
import miui.upnp.typedef.deviceupdate.DeviceUpdate;
import miui.upnp.typedef.error.UpnpError;

/**
 * The example's app: binds both services as an app does, hosts SampleDevice with an action
 * listener (SampleDevice.HANDLER answers), and finds and uses it through the control point.
 * Every answer is printed and kept in lines.
 */
public class ExampleApp {

    /**
     * Written by callbacks and read by await's polling, so a concurrent list lets both happen
     * without locking.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Devices by id from the scan listener, so later steps use the control point's copy of the
     * device rather than the hosted one.
     */
    private final Map<String, Device> found = new ConcurrentHashMap<>();
    private final ServiceController<UpnpControlPointService> cpService = Robolectric.buildService(UpnpControlPointService.class).create();
    private final ServiceController<UpnpHostService> hostService = Robolectric.buildService(UpnpHostService.class).create();
    /**
     * asInterface on a local binder returns the service's own implementation, so the calls run in
     * this process without marshalling.
     */
    private final IUpnpControlPointService cp = IUpnpControlPointService.Stub.asInterface(cpService.get().onBind(new Intent()));
    private final IUpnpHostService host = IUpnpHostService.Stub.asInterface(hostService.get().onBind(new Intent()));
    /**
     * Set by the subscribe callback and needed later by unsubscribe.
     */
    private SubscriptionInfo subscription;

    /**
     * Hosts a device on the transport, then finds it, invokes, subscribes, sends an event,
     * unsubscribes and unregisters; radio does the air's part once the device is registered.
     */
    public void run(DiscoveryType type, Runnable radio) throws Exception {
        // The type's text goes into the id, so each type hosts a distinct device.
        String id = "uuid:example-" + type;
        Device device = SampleDevice.create(id, type);
        lines.clear();
        print("== " + type);
        cp.start();
        host.start();
        // Only LAN needs the connectivity broadcast; the other types start without it.
        if (type == DiscoveryType.LAN) {
            networkUp(RuntimeEnvironment.getApplication());
        }

        host.register(device, done("register"), new IActionListener.Stub() {
            @Override
            public UpnpError onAction(ActionInfo action) {
                return SampleDevice.HANDLER.onAction(action);
            }
        });
        // Waiting here makes register's completion, not just the call, come before radio and the
        // scan.
        await("register: ok");
        radio.run();

        // The filter is SERVICE_TYPE, the type of the sample device's one service.
        cp.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), done("scan"), new IScanListener.Stub() {
            @Override
            public void onDeviceFound(Device device) {
                found.put(device.getDeviceId(), device);
                print("found " + device.getDeviceId());
            }

            @Override
            public void onDeviceLost(Device device) {
                print("lost " + device.getDeviceId());
            }

            @Override
            public void onDeviceUpdate(DeviceUpdate update) {
                print("update " + update.getDeviceId() + " " + update.getTypes());
            }
        });
        await("scan: ok");
        await("found " + id);
        // A second scan started while the first still runs must report failure; its listener is
        // null because it should find nothing.
        cp.startScan(Collections.singletonList(SampleDevice.SERVICE_TYPE), done("second scan"), null);
        await("second scan: failed");

        // The service comes from the found device, so the calls go through the control point's
        // view of the host.
        Service service = found.get(id).getService(SampleDevice.SERVICE_ID);
        cp.invoke(ActionInfoCreator.create(service, "GetStatus"), invoked("GetStatus"));
        // HANDLER answers GetStatus with ResultStatus 1, and invoked prints each OUT argument as
        // name=value.
        await("GetStatus: ResultStatus=1");
        ActionInfo setTarget = ActionInfoCreator.create(service, "SetTarget");
        // The value does not matter: HANDLER returns UPNP_ACTION_FAILED for SetTarget whatever its
        // arguments.
        setTarget.setArgumentValueByString("newTargetValue", "1", false, Argument.Direction.IN);
        cp.invoke(setTarget, invoked("SetTarget"));
        await("SetTarget: failed");

        cp.subscribe(new SubscriptionInfo(service), new ISubscribeCompletionHandler.Stub() {
            @Override
            public void onSucceed(SubscriptionInfo info) {
                subscription = info;
                print("subscribe: ok");
            }

            @Override
            public void onFailed(UpnpError error) {
                print("subscribe: failed " + error);
            }
        }, new IEventListener.Stub() {
            @Override
            public void onEvent(String serviceId, List<PropertyChanged> properties) {
                for (PropertyChanged p : properties) {
                    print("event " + p.getName() + "=" + p.getValue());
                }
            }

            @Override
            public void onSubscriptionExpired(String serviceId) {
                print("expired " + serviceId);
            }
        });
        // onSucceed stores the subscription before printing, so it is set once this await returns.
        await("subscribe: ok");
        host.sendEvents(SampleDevice.status(device, "1"));
        await("event Status=1");
        cp.unsubscribe(subscription, done("unsubscribe"));
        await("unsubscribe: ok");
        // Counts the events so far, so any event after unsubscribe shows as a higher count.
        int events = count("event ");
        host.sendEvents(SampleDevice.status(device, "0"));
        // Gives a stray event two seconds to arrive, since await cannot wait for a line to stay
        // absent.
        Thread.sleep(2000);
        check(count("event ") == events, "an event after unsubscribe");

        host.unregister(device, done("unregister"));
        await("unregister: ok");
        // BLE is not expected to report the device lost after unregister, so only the other types
        // wait for it.
        if (type != DiscoveryType.BLE) {
            await("lost " + id);
        }
        // Only LOCAL checks that unregistering a device already removed fails.
        if (type == DiscoveryType.LOCAL) {
            host.unregister(device, done("second unregister"));
            await("second unregister: failed");
        }
        cp.stopScan(done("stop scan"));
        await("stop scan: ok");
        // The services are stopped but not destroyed, so run can be called again; close destroys
        // them.
        cp.stop();
        host.stop();
    }

    public void close() {
        cpService.destroy();
        hostService.destroy();
    }

    /**
     * What the system broadcasts when Wi-Fi comes up; the LAN runtime starts its stack on it.
     */
    public static void networkUp(Context context) {
        // The shadow ConnectivityManager gets a connected Wi-Fi NetworkInfo before the broadcast,
        // so a receiver that queries the network sees it up; idling the main looper delivers the
        // broadcast before this returns.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each completion prints "what: ok" or "what: failed" followed by the error, the prefixes that
     * run awaits.
     */
    private ICompletionHandler done(final String what) {
        return new ICompletionHandler.Stub() {
            @Override
            public void onSucceed() {
                print(what + ": ok");
            }

            @Override
            public void onFailed(UpnpError error) {
                print(what + ": failed " + error);
            }
        };
    }

    private IInvokeCompletionHandler invoked(final String what) {
        return new IInvokeCompletionHandler.Stub() {
            @Override
            public void onSucceed(ActionInfo action) {
                // Prints one line per OUT argument with its result value; an action without OUT
                // arguments prints nothing on success.
                for (Argument argument : action.getAction().getArguments()) {
                    if (argument.getDirection() == Argument.Direction.OUT) {
                        print(what + ": " + argument.getName() + "=" + action.getResult(argument.getName()).getCurrentStringValue());
                    }
                }
            }

            @Override
            public void onFailed(UpnpError error) {
                print(what + ": failed " + error);
            }
        };
    }

    private void print(String line) {
        System.out.println(line);
        // Printing and recording together keeps the console output and the checked lines the same.
        lines.add(line);
    }

    /**
     * Counts lines that start with the prefix; "event " matches every property-change line.
     */
    private int count(String prefix) {
        int n = 0;
        for (String line : lines) {
            n += line.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private void await(String prefix) throws InterruptedException {
        // Polls every 10 ms up to 3000 times, about 30 seconds, and stops as soon as one line
        // matches.
        for (int i = 0; i < 3000 && count(prefix) == 0; i++) {
            Thread.sleep(10);
        }
        // The failure message lists every line so far, which shows the step that stalled.
        check(count(prefix) > 0, "no \"" + prefix + "\" in " + lines);
    }

    /**
     * Throws AssertionError, which ends run at the failing step.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
