/*
 * Round-trips DaliphyPkt values through SLBusDsc's encodePkt and decodePkt, checks the exact text
 * one packet encodes to, and checks that leftover characters after the last full packet are
 * dropped. The packet helper maps its eight values, in order, to bus id, cnt, byte1, byte2, byte3,
 * ans, flags and time.
 */
package in.org.garnoria.slbusdsc.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SLBusDscTest {

    private final SLBusDsc codec = new SLBusDsc();

    private static DaliphyPkt packet(int... values) {
        DaliphyPkt pkt = new DaliphyPkt();
        pkt.setBus_id(values[0]);
        pkt.setCnt(values[1]);
        pkt.setByte1(values[2]);
        pkt.setByte2(values[3]);
        pkt.setByte3(values[4]);
        pkt.setAns(values[5]);
        pkt.setFlags(values[6]);
        pkt.setTime(values[7]);
        return pkt;
    }

    @Test
    public void encodedPacketsDecodeToTheSameValues() {
        // Values come in pairs such as 59/60 and 118/119 that sit on either side of a change in
        // escaping, per the examples below.
        int[] low = {0, 59, 60, 118, 119, 181, 182, 244};
        int[] high = {245, 255, 1, 2, 3, 77, 0xC0, 120};
        List<DaliphyPkt> decoded = codec.decodePkt(codec.encodePkt(Arrays.asList(packet(low), packet(high))));

        assertEquals(2, decoded.size());
        assertArrayEquals(low, decoded.get(0).getData());
        assertArrayEquals(high, decoded.get(1).getData());
        // the RGB and level reads take the answer from the sixth value when bits 7 and 6 are set
        assertEquals(77, decoded.get(1).getAns());
        assertTrue(decoded.get(1).checkFlags_IsAnsExpected());
        assertTrue(decoded.get(1).checkFlags_IsAnsReceived());
        // flags 182 = 0xB6: bit 7 set, bit 6 clear
        assertTrue(decoded.get(0).checkFlags_IsAnsExpected());
        assertFalse(decoded.get(0).checkFlags_IsAnsReceived());
    }

    @Test
    public void lowAndHighValuesAreEscaped() {
        // 5 -> ";@", 200 -> "yJ", 255 -> "xB", 60 and 118 plain, 119 -> "z8", 0 -> ";;", 100 plain
        String encoded = codec.encodePkt(Arrays.asList(packet(5, 200, 255, 60, 118, 119, 0, 100)));

        // Escaped values take two characters and plain ones one, 13 in all, after one leading
        // character.
        assertEquals("w;@yJxB<vz8;;d", encoded);
    }

    @Test
    public void trailingPartialGroupIsDropped() {
        String encoded = codec.encodePkt(Arrays.asList(packet(1, 2, 3, 4, 5, 6, 7, 8)));

        // Three extra characters are not enough for another packet and are ignored.
        List<DaliphyPkt> decoded = codec.decodePkt(encoded + "ABC");

        assertEquals(1, decoded.size());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, decoded.get(0).getData());
    }
}
