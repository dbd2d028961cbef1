/*
 * Writes and reads the four-byte length header, most significant byte first.
 */
package miui.upnp.xmp.buffer;

/**
 * The frame header: the payload's length in bytes, 4 bytes, big-endian. It does not count itself.
 */
public final class LengthFixed {
    public static final int LENGTH = 4;

    private LengthFixed() {
    }

    public static byte[] getBytes(int length) {
        // Example: 300 becomes the bytes 0, 0, 1, 44; a negative int keeps its sign bits in the
        // first byte.
        return new byte[]{(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length};
    }

    public static int getLength(byte[] bytes, int offset) {
        // Masking each byte with 0xff stops sign extension; a first byte of 0x80 or more still
        // yields a negative int, which the buffer rejects.
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | (bytes[offset + 3] & 0xff);
    }
}
