/*
 * Splits a byte payload into numbered slices for sending and rebuilds a payload from received
 * slices. Each slice has one header byte followed by up to 19 data bytes. The header holds the
 * data length in its low five bits, a start flag on the first slice and an end flag on the last. A
 * sending packet is built from data and drained with getSlice until finished(); a receiving packet
 * starts empty and is fed with putSlice until it returns true. The packet also records when the
 * first and last slices passed, for getTimeSpan.
 */
package miui.upnp.runtime.ble.core.data;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import miui.upnp.runtime.ble.Logger;

public class DataPacket {
    private static final String TAG = "ble.DataPacket";

    /**
     * 19 data bytes plus one header byte make a 20-byte slice.
     */
    private static final int MIN_GROW_SIZE = 19;
    private static final int DATA_LOAD = MIN_GROW_SIZE;
    private static final int MAX_GROW_SIZE = 1024 * 4;

    private static final byte TYPE_DATA_CONTINUE = 0x00;
    private static final byte TYPE_DATA_START = 0x20;
    private static final byte TYPE_DATA_END = 0x40;
    private static final byte TYPE_DATA_COMPLETE = (byte) 0x50;
    private static final byte TYPE_ACTION_MASK = (byte) 0x80;
    private static final byte TYPE_MASK = (byte) 0xE0;
    private static final byte LENTH_MASK = (byte) 0x1F;

    private long mStartTime;
    private long mEndTime;

    /**
     * Zero-length, so it counts as finished and getSlice returns null at once.
     */
    public static DataPacket EMPTY_PACKET = new DataPacket(0);

    private BluetoothDevice mTarget;

    /**
     * Read position when sending, write position when receiving.
     */
    private int mOffset;
    /**
     * For a receiving packet this stays 0 until the end slice arrives.
     */
    private int mLength;
    private byte[] mData;

    /**
     * Reused by every getSlice call, so a caller must use each slice before asking for the next.
     */
    private byte[] mSlice = new byte[DATA_LOAD + 1];

    public DataPacket(int allocSize) {
        mOffset = 0;
        mLength = 0;
        mData = new byte[allocSize];
    }

    public DataPacket(byte[] data) {
        mData = data;
        mLength = data.length;
        mOffset = 0;
    }

    public DataPacket(String data) {
        this(data.getBytes());
    }

    public BluetoothDevice getTarget() {
        return mTarget;
    }

    public void setTarget(BluetoothDevice target) {
        mTarget = target;
    }

    public void reset() {
        mOffset = 0;
        mLength = 0;
    }

    public boolean finished() {
        return mOffset >= mLength;
    }

    public byte[] getData() {
        // Returns the backing array itself when it is exactly full; otherwise returns a copy of
        // the first mLength bytes.
        return mData.length == mLength ? mData : Arrays.copyOfRange(mData, 0, mLength);
    }

    public int getSize() {
        return mLength;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Example for 45 bytes: headers 0x33 (start, 19), 0x13 (19), then 0x47 (end, 7). Data of 19
     * bytes or fewer gives one slice carrying both flags. A short final slice leaves stale bytes
     * after its length, so the receiver relies on the header length.
     */
    public byte[] getSlice() {
        if (finished()) {
            return null;
        }

        byte ctrl = 0;
        if (mOffset == 0) {
            ctrl |= TYPE_DATA_START;
            mStartTime = System.currentTimeMillis();
        }

        final int len = Math.min(DATA_LOAD, mLength - mOffset);

        int off = mOffset;
        mOffset += len;

        ctrl |= len & LENTH_MASK;
        if (finished()) {
            ctrl |= TYPE_DATA_END;
            mEndTime = System.currentTimeMillis();
        }

        mSlice[0] = ctrl;
        System.arraycopy(mData, off, mSlice, 1, len);
        return mSlice;
    }

    /**
     * Returns true when the end slice completes the packet, and false while more slices are
     * expected. Rejected slices also return true.
     */
    public boolean putSlice(byte[] slice) {
        boolean completed = false;

        if (slice == null || slice.length < 1) {
            Logger.e(TAG, "putSlice: slice is empty");
            return true;
        }

        // The byte is sign-extended, so any header with the high bit set fails the data-type check
        // below.
        int ctrl = slice[0];
        int len = ctrl & LENTH_MASK;
        int type = ctrl & TYPE_MASK;

        // invalid slices are reported as handled
        if ((type & TYPE_ACTION_MASK) != 0) {
            Logger.e(TAG, "putSlice: slice type is not a data");
            return true;
        }

        if (len > slice.length - 1) {
            Logger.e(TAG, "putSlice: slice length does not match header");
            return true;
        }

        boolean isStart = (type & TYPE_DATA_START) != 0;
        // A start slice is required first and only first, so slices from two packets can't be
        // mixed into one.
        if (mOffset == 0 && !isStart) {
            Logger.e(TAG, "putSlice: expect start slice here");
            return true;
        }
        if (mOffset > 0 && isStart) {
            Logger.e(TAG, "putSlice: expect not start slice");
            return true;
        }

        if (mOffset == 0) {
            mStartTime = System.currentTimeMillis();
        }

        ensureBufferSize(mOffset + len);
        System.arraycopy(slice, 1, mData, mOffset, len);
        mOffset += len;

        if ((type & TYPE_DATA_END) != 0) {
            mLength = mOffset;
            completed = true;
            mEndTime = System.currentTimeMillis();
        }

        return completed;
    }

    /**
     * Grows once by the current length, at least 19 and at most 4096 bytes: 19 becomes 38, and
     * 4096 becomes 8192. Only the mOffset bytes already written are copied.
     */
    private void ensureBufferSize(int expectSize) {
        if (mData.length < expectSize) {
            byte[] oldData = mData;
            int growSize = Math.min(Math.max(MIN_GROW_SIZE, mData.length), MAX_GROW_SIZE);
            mData = new byte[oldData.length + growSize];
            System.arraycopy(oldData, 0, mData, 0, mOffset);
        }
    }

    /**
     * The time between the first and last slice, in milliseconds, in either direction.
     */
    public long getTimeSpan() {
        return mEndTime - mStartTime;
    }
}
