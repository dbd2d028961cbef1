/*
 * Announces registered UPnP objects on the LAN over SSDP through a shared channel. It keeps them
 * in a map keyed by USN string. Registering sends an alive message to the multicast group and
 * starts the timer; each timer tick re-sends alive messages for every entity. Unregistering sends
 * byebye and stops the timer once nothing is left. M-SEARCH requests are answered by unicast with
 * one search response per matching entity. Alive messages and search responses are sent only when
 * a local address was found at construction.
 */
package miui.upnp.runtime.lan.registry;

import android.util.Log;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpRequest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import miui.upnp.runtime.lan.common.timer.UpnpTimer;
import miui.upnp.runtime.lan.common.timer.UpnpTimerListener;
import miui.upnp.runtime.lan.registry.packet.AliveMessage;
import miui.upnp.runtime.lan.registry.packet.ByebyeMessage;
import miui.upnp.runtime.lan.registry.packet.SearchResponse;
import miui.upnp.runtime.lan.registry.typedef.UpnplanDeviceSummary;
import miui.upnp.runtime.lan.registry.typedef.object.UpnpObject;
import miui.upnp.typedef.error.UpnpError;
import miui.upnp.typedef.exception.UpnpException;
import miui.upnp.utils.NetUtil;

public class UpnpLanRegistrar implements UpnpTimerListener {
    /**
     * Passed to timer.start and returned by every onTimeout call; the timer's unit is not set
     * here.
     */
    private static final int ONLINE_TIMEOUT = 300;
    private static final String TAG = UpnpLanRegistrar.class.getSimpleName();

    private final Map<String, UpnpObject> entities;

    private Channel channel;
    private InetSocketAddress groupAddress;
    private UpnpTimer timer;
    /**
     * Taken once at construction; when it is null no alive message or search response is ever
     * sent, but byebye messages still are.
     */
    private InetAddress address;
    private int port;

    public UpnpLanRegistrar(Channel channel, InetSocketAddress group, int port) {
        this.entities = new HashMap<>();
        this.channel = channel;
        this.groupAddress = group;
        this.timer = new UpnpTimer(this);
        this.address = NetUtil.getInetAddress();
        this.port = port;
    }

    /**
     * These summary overloads have empty bodies and register nothing.
     */
    public void register(UpnplanDeviceSummary device) throws UpnpException {
    }

    public void unregister(UpnplanDeviceSummary device) throws UpnpException {
    }

    public boolean isRegistered(UpnpObject rootDevice) {
        synchronized (this.entities) {
            return this.entities.containsKey(rootDevice.getUsn().toString());
        }
    }

    /**
     * Throws OBJECT_REGISTERED if the USN is already present. The timer is started after the lock
     * is released, once for each successful registration.
     */
    public void register(UpnpObject entity) throws UpnpException {
        synchronized (this.entities) {
            if(entities.containsKey(entity.getUsn().toString())) {
                throw new UpnpException(UpnpError.OBJECT_REGISTERED);
            }
            // 将本节点加入列表
            entities.put(entity.getUsn().toString(), entity);
            // 发送alive广播，随后启动定时任务
            if (address != null) {
                channel.writeAndFlush(new AliveMessage(entity, address.getHostAddress(), port).toPacket(groupAddress));
            }
        }
        timer.start(entity, ONLINE_TIMEOUT);
    }

    /**
     * Throws OBJECT_NOT_REGISTERED for an unknown USN; the byebye is sent even when no local
     * address is known.
     */
    public void unregister(UpnpObject entity) throws UpnpException {
        synchronized (this.entities) {
            if(!entities.containsKey(entity.getUsn().toString())) {
                throw new UpnpException(UpnpError.OBJECT_NOT_REGISTERED);
            }
            // 从列表中移除本对象
            entities.remove(entity.getUsn().toString());
            // 发送byebye广播
            channel.writeAndFlush(new ByebyeMessage(entity).toPacket(groupAddress));
            // 如果已经没有节点，停止定时器
            if(entities.size() == 0) {
                timer.stop();
            }
        }
    }

    /**
     * Sends byebye for every entity and stops the timer, but the map is not cleared, so
     * isRegistered still returns true for them afterwards.
     */
    public void unregisterAll() {
        synchronized (this.entities) {
            for(UpnpObject entity : this.entities.values()) {
                channel.writeAndFlush(new ByebyeMessage(entity).toPacket(groupAddress));
            }
        }
        timer.stop();
    }

    // 处理搜索请求，MUST关注http中的st和man头部
    // 符合要求后会将需要响应的节点在单播网络中发出
    public void processMsearchRequest(InetSocketAddress remoteAddress, HttpRequest request) {
        Log.d(TAG, "processMsearchRequest: " + remoteAddress.getAddress().getHostAddress());
        // header check
        String st = request.headers().get("ST");
        if(st == null) {
            Log.d(TAG, "header not exist: ST");
            return;
        }
        String man = request.headers().get("MAN");
        if(man == null) {
            Log.d(TAG, "header not exist: MAN");
            return;
        }
        // search and response
        Log.d(TAG, "st: " + st);
        synchronized (this.entities) {
            if(this.address == null) {
                return;
            }
            for(UpnpObject entity : this.entities.values()) {
                if(isMatched(st, entity.getNt().toString())) {
                    Log.d(TAG, "send: Response for M-SEARCH: " + entity.getNt());
                    channel.writeAndFlush(new SearchResponse(entity, this.address.getHostAddress(), this.port).toPacket(remoteAddress));
                }
            }
        }
    }

    /**
     * Re-announces every registered entity and returns the same interval each time, including when
     * no local address is known.
     */
    @Override
    public int onTimeout(Object target) {
        synchronized (this.entities) {
            if(this.address == null) {
                return ONLINE_TIMEOUT;
            }
            for (UpnpObject entity : this.entities.values()) {
                channel.writeAndFlush(new AliveMessage(entity, this.address.getHostAddress(), this.port).toPacket(groupAddress));
            }
        }
        return ONLINE_TIMEOUT;
    }

    /**
     * "ssdp:all" matches every entity; any other ST must equal the entity's NT exactly.
     */
    private boolean isMatched(String st, String nt) {
        if(st.equals("ssdp:all")) {
            return true;
        }
        Log.d(TAG, "nt: " + nt);
        return st.equals(nt);
    }
}
