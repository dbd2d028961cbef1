/*
 * Holds capability flags as bits of one int and converts them to and from four little-endian
 * bytes, the form used in advertisement manufacture data.
 */
package miui.upnp.runtime.ble.core.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CapabilityData {
    public static final int CAPABILITY_UPNP_BT = (1 << 0);
    public static final int CAPABILITY_UPNP_BLE = (1 << 1);

    private int mCapability = 0;

    public CapabilityData() {
    }

    public CapabilityData(int capability) {
        mCapability = capability;
    }

    public CapabilityData(byte[] capability) {
        if (capability != null) {
            // Reads only the first four bytes, and throws BufferUnderflowException if fewer than
            // four are given; {03,00,00,00} gives 3, meaning both BT and BLE.
            mCapability = ByteBuffer.wrap(capability).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
    }

    /**
     * Reverses the byte constructor: a value of 2 (BLE only) becomes {02,00,00,00}.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(mCapability)
                .array();
    }

    public boolean supportUpnpBt() {
        return (mCapability & CAPABILITY_UPNP_BT) != 0;
    }

    public boolean supportUpnpBle() {
        return (mCapability & CAPABILITY_UPNP_BLE) != 0;
    }

    public void addCapability(int testValue) {
        mCapability |= testValue;
    }

    /**
     * Sets or clears the given bits; setCapability(CAPABILITY_UPNP_BT, false) on 3 leaves 2.
     */
    public void setCapability(int value, boolean set) {
        if (set) {
            mCapability |= value;
        } else {
            mCapability &= ~value;
        }
    }
}
