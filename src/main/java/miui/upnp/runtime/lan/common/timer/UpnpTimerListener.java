/*
 * Callback fired by UpnpTimer; a positive return schedules it again after that many seconds.
 */
package miui.upnp.runtime.lan.common.timer;

public interface UpnpTimerListener {
	public int onTimeout(Object object);
}
