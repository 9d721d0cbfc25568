package com.android.cloudgame.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class YuvUtilsTest {

    /** A frame whose every byte holds its own index. */
    private static ByteBuffer counting(int size) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        for (int i = 0; i < size; i++) {
            buffer.put(i, (byte) i);
        }
        return buffer;
    }

    private static byte[] bytes(ByteBuffer buffer, int size) {
        byte[] out = new byte[size];
        buffer.duplicate().get(out);
        return out;
    }

    @Test
    public void copiesPlanesFromTheSourceStrideToTheDestinationStride() {
        // 4x2 with source stride 6: Y rows at 0 and 6, U (stride 3) at 12, V at 15.
        ByteBuffer planar = ByteBuffer.allocateDirect(12);
        YuvUtils.copyPlanarData(planar, counting(18), 4, 2, 6, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 15, 16}, bytes(planar, 12));

        // Semi-planar: Y rows at 0 and 6, one UV row of 4 bytes at 12.
        ByteBuffer semiPlanar = ByteBuffer.allocateDirect(12);
        YuvUtils.copySemiPlanarData(semiPlanar, counting(18), 4, 2, 6, 4);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 6, 7, 8, 9, 12, 13, 14, 15}, bytes(semiPlanar, 12));
    }

    @Test
    public void scalesSemiPlanarKeepingUAndVPaired() {
        // 4x4 (UV rows at 16 and 20) down to 2x2 with a wider destination stride of 3.
        ByteBuffer scaled = ByteBuffer.allocateDirect(9);
        YuvUtils.scaleSemiPlanarData(scaled, counting(24), 4, 4, 4, 2, 2, 3);
        assertArrayEquals(new byte[] {0, 2, 0, 8, 10, 0, 16, 17, 0}, bytes(scaled, 9));
    }
}
