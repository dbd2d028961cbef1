/*
 * Constants only, and the class cannot be instantiated: the RFCOMM service UUID and the frame
 * payload cap, 1 << 20 = 1,048,576 bytes.
 */
package miui.upnp.external.btxmp;

import java.util.UUID;

/**
 * Btxmp parameters that client and server share.
 */
public final class BtxmpConstant {
    /**
     * The RFCOMM service both sides listen and connect on.
     */
    public static final UUID UUID_INSECURE = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");

    /**
     * The largest frame payload, enough for a description or SCPD.
     */
    public static final int MAX_PACKET_LENGTH = 1 << 20;

    private BtxmpConstant() {
    }
}
