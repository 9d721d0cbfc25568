package com.android.cloudgame.utils;

import com.android.cloudgame.utils.log.ALogUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the top-level box structure of an MP4 file.
 */
public final class MP4Util {

    private static final String TAG = "MP4Util";
    private static final int MDAT = ('m' << 24) | ('d' << 16) | ('a' << 8) | 't';

    private MP4Util() {
    }

    /**
     * Walks the top-level boxes from offset 0 and returns the offset of the first mdat box's size
     * field, or -1 when there is none or the file can't be read. A size of 1 means a 64-bit size
     * follows the type; a size of 0 means the box runs to the end of the file.
     */
    public static long findFirstMdatSizeOffset(String path) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long length = file.length();
            long offset = 0;
            while (offset + 8 <= length) {
                file.seek(offset);
                long size = file.readInt() & 0xFFFFFFFFL;
                if (file.readInt() == MDAT) {
                    return offset;
                }
                if (size == 1 && offset + 16 <= length) {
                    size = file.readLong();
                }
                if (size < 8) {
                    break;
                }
                offset += size;
            }
        } catch (IOException e) {
            ALogUtil.e(TAG, "findFirstMdatSizeOffset failed: " + path, e);
        }
        return -1;
    }
}
