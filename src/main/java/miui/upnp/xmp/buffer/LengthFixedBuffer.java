/*
 * Reassembles length-prefixed frames from arbitrary chunks. A caller feeds a chunk by calling
 * parseOnce again and again, adding each return value to offset until it returns 0, and takes the
 * payload with getBytes whenever isReadable is true. Bytes fill the header array first; once it is
 * full, a payload array of the stated length is allocated and filled.
 */
package miui.upnp.xmp.buffer;

import android.util.Log;

/**
 * Collects frames (a LengthFixed header, then the payload) from a stream read in chunks. A frame
 * may span several chunks, and one chunk may hold several frames.
 */
public class LengthFixedBuffer {
    private static final String TAG = LengthFixedBuffer.class.getSimpleName();

    private final int maxPacketLength;
    private final byte[] header = new byte[LengthFixed.LENGTH];
    private int headerSize;
    /**
     * Null while the header is still incomplete, which may span several chunks.
     */
    private byte[] payload;
    private int payloadSize;

    public LengthFixedBuffer(int maxPacketLength) {
        this.maxPacketLength = maxPacketLength;
    }

    /**
     * Takes bytes from offset up to the end of the current frame at most.
     *
     * @return how many bytes were taken, 0 when offset is at the end of data
     */
    public int parseOnce(byte[] data, int offset) {
        if (offset >= data.length) {
            return 0;
        }
        int taken = 0;
        if (payload == null) {
            taken = Math.min(LengthFixed.LENGTH - headerSize, data.length - offset);
            System.arraycopy(data, offset, header, headerSize, taken);
            headerSize += taken;
            if (headerSize < LengthFixed.LENGTH) {
                return taken;
            }
            int length = LengthFixed.getLength(header, 0);
            // A length outside 0..maxPacketLength means the frame boundary is lost, so the rest of
            // the chunk is discarded and the buffer waits for a fresh header.
            if (length < 0 || length > maxPacketLength) {
                Log.e(TAG, "corrupt frame length: " + length);
                clear();
                return data.length - offset;
            }
            payload = new byte[length];
        }
        // Once the payload is full this takes 0 bytes, so getBytes must come before more feeding.
        // Example: a 6-byte chunk whose header says 5 returns 6, with 2 payload bytes stored.
        int size = Math.min(payload.length - payloadSize, data.length - offset - taken);
        System.arraycopy(data, offset + taken, payload, payloadSize, size);
        payloadSize += size;
        return taken + size;
    }

    /**
     * A zero length is readable as soon as its header is in, and getBytes then returns an empty
     * array.
     */
    public boolean isReadable() {
        return payload != null && payloadSize == payload.length;
    }

    /**
     * Returns the payload of the whole frame, without the header, and starts the next frame.
     */
    public byte[] getBytes() {
        byte[] bytes = payload;
        clear();
        return bytes;
    }

    public void clear() {
        headerSize = 0;
        payload = null;
        payloadSize = 0;
    }
}
