/*
 * Callback told the USN whose life timer ran out.
 */
package miui.upnp.runtime.lan.registry.timer;

public interface LifeTimerListener {
    void onLifeTimeout(String usn);
}
