/*
 * Feeds three length-prefixed frames to LengthFixedBuffer in uneven slices and checks each payload
 * comes back whole, once, and in order.
 */
package miui.upnp.xmp.buffer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LengthFixedBufferTest {

    @Test
    public void framesSplitAcrossReadsAndSharingAReadComeBackWhole() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String payload : new String[]{"first payload", "second", "third one"}) {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            stream.write(LengthFixed.getBytes(bytes.length));
            stream.write(bytes);
        }
        byte[] all = stream.toByteArray();

        // reads end inside the first header, inside the first payload, then after the whole
        // second frame and 3 bytes into the third header, then at the end
        LengthFixedBuffer buffer = new LengthFixedBuffer(1024);
        List<String> payloads = new ArrayList<String>();
        int start = 0;
        // Exclusive end indexes; start takes the previous end, so the slices cover every byte
        // once.
        for (int end : new int[]{2, 9, 30, all.length}) {
            byte[] read = Arrays.copyOfRange(all, start, end);
            // the loop of BtxmpConnection.parseBytes
            int offset = 0;
            int size;
            // A result of zero or less ends the slice, so bytes of an unfinished frame must stay
            // in the buffer for the next slice.
            while ((size = buffer.parseOnce(read, offset)) > 0) {
                // A call can consume bytes without finishing a frame, so a payload is taken only
                // when one is readable.
                if (buffer.isReadable()) {
                    payloads.add(new String(buffer.getBytes(), StandardCharsets.UTF_8));
                }
                offset += size;
            }
            start = end;
        }

        assertEquals(Arrays.asList("first payload", "second", "third one"), payloads);
    }
}
