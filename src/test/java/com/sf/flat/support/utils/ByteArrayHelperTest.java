/*
 * Plain JUnit tests, with no Robolectric runner, for ByteArrayHelper's FB1 and VB1 XOR codecs, its
 * equals, nextBytes and long packing helpers, file save and load, and FastRandom. A Random seeded
 * with 7 makes the generated bytes repeat across runs. Round trips go through the array-returning,
 * offset-taking and in-place forms of each codec.
 */
package com.sf.flat.support.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteArrayHelperTest {
    /**
     * Length of the FB1 header that precedes the payload in a message.
     */
    private static final int H = ByteArrayHelper.XOR_FB1_HEADER_LEN;
    private final Random rnd = new Random(7);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    @Test
    public void fb1RoundTripsAndAWrongHeaderDoesNotDecode() {
        byte[] plain = "{\"r\":\"OK\",\"pt\":\"token\"}".getBytes(StandardCharsets.UTF_8);
        // msg holds header plus payload; the encode writes the header at 0 and the scrambled
        // payload from H.
        byte[] msg = new byte[H + plain.length];
        ByteArrayHelper.encodeXorFB1(msg, 0, msg, H, plain, 0, plain.length, rnd);
        assertFalse(ByteArrayHelper.equals(msg, H, plain, 0, plain.length));

        byte[] wrong = ByteArrayHelper.dup(msg);
        // Flipping one bit of header byte 3 is expected to spoil the decode, so the header takes
        // part in decoding.
        wrong[3] ^= 1;
        ByteArrayHelper.decodeXorFB1(wrong, H, wrong, H, plain.length, wrong, 0);
        assertFalse(ByteArrayHelper.equals(wrong, H, plain, 0, plain.length));

        ByteArrayHelper.decodeXorFB1(msg, H, msg, H, plain.length, msg, 0);
        assertTrue(ByteArrayHelper.equals(msg, H, plain, 0, plain.length));
    }

    @Test
    public void vb1RoundTripsThroughArrayOffsetAndInPlaceForms() {
        for (int len : new int[]{0, 1, 17, 300}) {
            byte[] plain = bytes(len);

            byte[] enc = ByteArrayHelper.encodeXorVB1(plain, 4, rnd);
            assertArrayEquals(plain, ByteArrayHelper.decodeXorVB1(ByteArrayHelper.dup(enc), 4));

            // The payload sits between 3 random bytes before and 2 after, and the offset form
            // encodes only the len bytes starting at 3.
            byte[] framed = ByteArrayHelper.concat(bytes(3), ByteArrayHelper.concat(plain, bytes(2)));
            enc = ByteArrayHelper.encodeXorVB1(framed, 3, len, 4, rnd);
            assertArrayEquals(plain, ByteArrayHelper.decodeXorVB1(enc, 0, enc.length, 4));

            // Output starts at offset 5 in a buffer sized by getEncodedXorVB1MaxLengthWithTemp,
            // and the returned l2 is the encoded length.
            byte[] buf = new byte[5 + ByteArrayHelper.getEncodedXorVB1MaxLengthWithTemp(len, 4)];
            int l2 = ByteArrayHelper.encodeXorVB1(buf, 5, plain, 0, len, 4, rnd);
            assertArrayEquals(plain, ByteArrayHelper.decodeXorVB1(ByteArrayHelper.dup(buf), 5, l2, 4));
            int dl = ByteArrayHelper.decodeXorVB1Inplace(buf, 5, l2, 4);
            assertEquals(len, dl);
            // In-place decoding returns the plain length and leaves the plain bytes at the end of
            // the encoded span: they start at 5 + l2 - dl, so with dl = 17 they end at 5 + l2.
            assertTrue(ByteArrayHelper.equals(buf, 5 + l2 - dl, plain, 0, len));

            buf = new byte[ByteArrayHelper.getEncodedXorVB1MaxLengthWithTemp(len, 4)];
            System.arraycopy(plain, 0, buf, 0, len);
            // Encodes in place from plain text already at offset 0, which is why the buffer needs
            // the max-with-temp size rather than just len.
            l2 = ByteArrayHelper.encodeXorVB1Inplace(buf, 0, 0, len, 4, rnd);
            dl = ByteArrayHelper.decodeXorVB1Inplace(buf, 0, l2, 4);
            assertTrue(ByteArrayHelper.equals(buf, l2 - dl, plain, 0, len));
        }
    }

    @Test
    public void documentedEdges() {
        byte[] a = {1, 2, 3};
        // Comparing 3 bytes from offset 1 reaches past both arrays, and the result is false rather
        // than an exception.
        assertFalse(ByteArrayHelper.equals(a, 1, new byte[]{2, 3}, 0, 3));
        assertTrue(ByteArrayHelper.equals(a, 1, a, 1, 2));
        assertEquals(0, ByteArrayHelper.decodeXorVB1(null, 4).length);
        assertEquals(0, ByteArrayHelper.decodeXorVB1(new byte[0], 4).length);

        byte[] d = new byte[7];
        // Bytes 1 to 4 take one nextInt least significant byte first, and d[0] and d[6] stay 0.
        // d[5] is compared with itself, so its value is not checked.
        ByteArrayHelper.nextBytes(new Random(1), d, 1, 5);
        int v = new Random(1).nextInt();
        assertArrayEquals(new byte[]{0, (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24), d[5], 0}, d);
        byte[] f = new byte[3];
        // With FastRandom and 3 bytes, the low three bytes of one nextInt are used in the same
        // order.
        ByteArrayHelper.nextBytes(new FastRandom(9), f, 0, 3);
        int w = new FastRandom(9).nextInt();
        assertArrayEquals(new byte[]{(byte) w, (byte) (w >> 8), (byte) (w >> 16)}, f);

        long l = ByteArrayHelper.makeLong(-2, -3);
        assertEquals(-2, ByteArrayHelper.getHigh(l));
        assertEquals(-3, ByteArrayHelper.getLow(l));
        // The first int fills the high half and the second the low half without sign extension, so
        // makeLong(1, -1) is 0x00000001FFFFFFFF.
        assertEquals(0x00000001FFFFFFFFL, ByteArrayHelper.makeLong(1, -1));
    }

    @Test
    public void filesSaveAndLoadWithTheClassPathAsFallback() throws Exception {
        byte[] data = bytes(5000);
        File f = tmp.newFile("data.bin");
        ByteArrayHelper.saveByteArrayToFile(data, f.getPath());
        assertArrayEquals(data, ByteArrayHelper.loadFileAsByteArray(f.getPath()));
        ByteArrayHelper.saveByteArrayToFile(data, 10, 20, f);
        assertArrayEquals(ByteArrayHelper.dup(data, 10, 20), ByteArrayHelper.loadFileAsByteArray(f));

        // robolectric.properties is read as a class path resource, which is the fallback the test
        // name refers to.
        byte[] res = ByteArrayHelper.loadFileAsByteArray("robolectric.properties");
        assertEquals("sdk=35", new String(res, StandardCharsets.UTF_8).trim());
    }

    @Test
    public void fastRandomZeroStateStaysZeroAndBoundsHold() {
        // A no-argument FastRandom has zero state and keeps returning 0, bounded calls included.
        FastRandom zero = new FastRandom();
        assertEquals(0, zero.nextLong());
        assertEquals(0, zero.nextInt(10));

        FastRandom r = new FastRandom(12345);
        for (int i = 0; i < 1000; i++) {
            // Bounds are exclusive, and a non-positive bound throws IllegalArgumentException, as
            // checked with 0 and -1.
            int n = r.nextInt(7);
            long m = r.nextLong(1000000007L);
            assertTrue(n >= 0 && n < 7);
            assertTrue(m >= 0 && m < 1000000007L);
        }
        assertThrows(IllegalArgumentException.class, () -> r.nextInt(0));
        assertThrows(IllegalArgumentException.class, () -> r.nextLong(-1));
    }
}
