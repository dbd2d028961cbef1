/*
 * Parses a received payload in its constructor and builds one in Builder.build. build writes the
 * bytes and hands them to the same constructor, so built and received instances read the same way.
 * The central bit is written but never read back.
 */
package miui.upnp.runtime.ble.core.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The payload of the 0xFE95 service data in an advertisement:
 * [0-1] frame control, little-endian (FRAME_*);
 * [2-3] product id, little-endian, so 0x0400 goes out as 00 04 (see AdvertiseHelper's filter);
 * [4-9] the Bluetooth address, present with FRAME_MAC, in written order;
 * then the manufacture data (the capability), present with FRAME_MANUFACTURE, to the end.
 * As BleUartServer builds it, with an address and a 4-byte capability, it is 14 bytes, within the
 * 24 that legacy advertising leaves.
 */
public class MiServiceData {
    private static final int FRAME_CENTRAL = 1;
    private static final int FRAME_MAC = 1 << 4;
    private static final int FRAME_MANUFACTURE = 1 << 5;
    private static final int MAC_LENGTH = 6;

    private short mProductId;
    private String mMacAddress;
    private byte[] mManufactureData;
    private byte[] mData;

    /**
     * Parses a payload received in an advertisement.
     */
    public MiServiceData(byte[] serviceData) {
        mData = serviceData;
        ByteBuffer buffer = ByteBuffer.wrap(serviceData).order(ByteOrder.LITTLE_ENDIAN);
        // Masked to keep the 16 bits unsigned. With an address and a capability the field is
        // 0x0030, sent on air as 30 00.
        int frameControl = buffer.getShort() & 0xFFFF;
        // The two bytes 00 04 read back as 0x0400 = 1024.
        mProductId = buffer.getShort();
        // The payload needs at least 4 bytes, plus six more when FRAME_MAC is set, or ByteBuffer
        // throws BufferUnderflowException.
        if ((frameControl & FRAME_MAC) != 0) {
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < MAC_LENGTH; i++) {
                mac.append(i == 0 ? "" : ":").append(String.format("%02X", buffer.get() & 0xFF));
            }
            mMacAddress = mac.toString();
        }
        if ((frameControl & FRAME_MANUFACTURE) != 0) {
            // Takes everything after the read position: in a 14-byte payload with an address, that
            // is bytes 10 to 13.
            mManufactureData = Arrays.copyOfRange(serviceData, buffer.position(), serviceData.length);
        }
    }

    public short getProductID() {
        return mProductId;
    }

    /**
     * "AA:BB:CC:DD:EE:FF", upper case, or null when the payload carries none.
     */
    public String getMacAddress() {
        return mMacAddress;
    }

    /**
     * Null when the payload carries none.
     */
    public byte[] getManufactureData() {
        return mManufactureData;
    }

    /**
     * Returns the array the object was made from, not a copy.
     */
    public byte[] getData() {
        return mData;
    }

    public static class Builder {
        private short mProductId;
        private boolean mCentral;
        private String mMacAddress;
        private byte[] mManufactureData;

        public Builder setProductId(short productId) {
            mProductId = productId;
            return this;
        }

        public Builder setCentral(boolean central) {
            mCentral = central;
            return this;
        }

        /**
         * A null address leaves the address out.
         */
        public Builder setMacAddress(String macAddress) {
            mMacAddress = macAddress;
            return this;
        }

        public Builder setManufactureData(byte[] manufactureData) {
            mManufactureData = manufactureData;
            return this;
        }

        public MiServiceData build() {
            // The flags follow from which fields were set: an address and manufacture data give
            // 0x10 | 0x20 = 0x30.
            int frameControl = (mCentral ? FRAME_CENTRAL : 0)
                    | (mMacAddress != null ? FRAME_MAC : 0)
                    | (mManufactureData != null ? FRAME_MANUFACTURE : 0);
            // 4 fixed bytes, plus 6 for the address, plus the data's length: 4 + 6 + 4 = 14 for a
            // 4-byte capability.
            ByteBuffer buffer = ByteBuffer.allocate(4
                    + (mMacAddress != null ? MAC_LENGTH : 0)
                    + (mManufactureData != null ? mManufactureData.length : 0))
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort((short) frameControl).putShort(mProductId);
            if (mMacAddress != null) {
                // The address needs exactly six hex parts: a seventh overflows the buffer, and
                // fewer shift the data and leave zeros at the end.
                for (String part : mMacAddress.split(":")) {
                    // parseInt gives 0 to 255, and the cast keeps the low byte, so FF is written
                    // as 0xFF.
                    buffer.put((byte) Integer.parseInt(part, 16));
                }
            }
            if (mManufactureData != null) {
                buffer.put(mManufactureData);
            }
            return new MiServiceData(buffer.array());
        }
    }
}
