package com.android.cloudgame.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MP4UtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Writes boxes given as (size, type, payload length) triples; a negative size writes size 1 and a 64-bit size. */
    private String mp4(long... boxes) throws IOException {
        File file = folder.newFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < boxes.length; i += 3) {
                String type = new String[] {"ftyp", "free", "mdat", "moov"}[(int) boxes[i + 1]];
                if (boxes[i] < 0) {
                    out.writeInt(1);
                    out.write(type.getBytes(StandardCharsets.US_ASCII));
                    out.writeLong(-boxes[i]);
                } else {
                    out.writeInt((int) boxes[i]);
                    out.write(type.getBytes(StandardCharsets.US_ASCII));
                }
                out.write(new byte[(int) boxes[i + 2]]);
            }
        }
        return file.getPath();
    }

    @Test
    public void findsTheFirstMdatAfterSkippingBoxes() throws IOException {
        // ftyp (24), free with a 64-bit size (16 + 8), then mdat whose size is still 0.
        assertEquals(48, MP4Util.findFirstMdatSizeOffset(mp4(24, 0, 16, -24, 1, 8, 0, 2, 100)));
    }

    @Test
    public void givesMinusOneWithoutMdat() throws IOException {
        assertEquals(-1, MP4Util.findFirstMdatSizeOffset(mp4(24, 0, 16, 8, 3, 0)));
        // A box of size 0 runs to the end, so nothing follows it.
        assertEquals(-1, MP4Util.findFirstMdatSizeOffset(mp4(24, 0, 16, 0, 1, 8, 8, 2, 0)));
        assertEquals(-1, MP4Util.findFirstMdatSizeOffset(folder.getRoot() + "/missing.mp4"));
    }
}
