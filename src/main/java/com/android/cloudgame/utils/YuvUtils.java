package com.android.cloudgame.utils;

import java.nio.ByteBuffer;

/**
 * Copies and scales YUV 4:2:0 frames between buffers of different row strides. Offsets are
 * absolute from index 0 of each buffer; the buffers' positions are left as they are.
 */
public final class YuvUtils {

    private YuvUtils() {
    }

    /**
     * Planar: the Y plane, then U, then V; chroma rows are half as wide with half the stride.
     */
    public static void copyPlanarData(ByteBuffer dst, ByteBuffer src, int width, int height,
                                      int srcStride, int dstStride) {
        int srcChroma = srcStride * height;
        int dstChroma = dstStride * height;
        int srcChromaSize = (srcStride / 2) * (height / 2);
        int dstChromaSize = (dstStride / 2) * (height / 2);
        copyPlane(dst, 0, dstStride, src, 0, srcStride, width, height);
        copyPlane(dst, dstChroma, dstStride / 2, src, srcChroma, srcStride / 2, width / 2, height / 2);
        copyPlane(dst, dstChroma + dstChromaSize, dstStride / 2,
            src, srcChroma + srcChromaSize, srcStride / 2, width / 2, height / 2);
    }

    /**
     * Semi-planar: the Y plane, then interleaved UV rows of width bytes.
     */
    public static void copySemiPlanarData(ByteBuffer dst, ByteBuffer src, int width, int height,
                                          int srcStride, int dstStride) {
        copyPlane(dst, 0, dstStride, src, 0, srcStride, width, height);
        copyPlane(dst, dstStride * height, dstStride, src, srcStride * height, srcStride, width, height / 2);
    }

    /**
     * Scales semi-planar data by nearest neighbour, keeping each U and V pair together.
     */
    public static void scaleSemiPlanarData(ByteBuffer dst, ByteBuffer src, int srcWidth,
                                           int srcHeight, int srcStride, int dstWidth,
                                           int dstHeight, int dstStride) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = (y * srcHeight / dstHeight) * srcStride;
            for (int x = 0; x < dstWidth; x++) {
                dst.put(y * dstStride + x, src.get(srcRow + x * srcWidth / dstWidth));
            }
        }
        int srcChroma = srcStride * srcHeight;
        int dstChroma = dstStride * dstHeight;
        for (int y = 0; y < dstHeight / 2; y++) {
            int srcRow = srcChroma + (y * srcHeight / dstHeight) * srcStride;
            int dstRow = dstChroma + y * dstStride;
            for (int x = 0; x < dstWidth / 2; x++) {
                int from = srcRow + 2 * (x * srcWidth / dstWidth);
                dst.put(dstRow + 2 * x, src.get(from));
                dst.put(dstRow + 2 * x + 1, src.get(from + 1));
            }
        }
    }

    private static void copyPlane(ByteBuffer dst, int dstOffset, int dstStride, ByteBuffer src,
                                  int srcOffset, int srcStride, int rowBytes, int rows) {
        ByteBuffer in = src.duplicate();
        ByteBuffer out = dst.duplicate();
        for (int row = 0; row < rows; row++) {
            int from = srcOffset + row * srcStride;
            in.limit(from + rowBytes);
            in.position(from);
            out.position(dstOffset + row * dstStride);
            out.put(in);
        }
    }
}
