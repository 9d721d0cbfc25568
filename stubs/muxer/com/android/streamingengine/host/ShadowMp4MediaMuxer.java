/*
 * STAND-IN for the device's MP4 muxer, a Robolectric shadow of MediaMuxer for the tests and the
 * example (registered in robolectric.properties). Robolectric's own MediaMuxer writes raw samples
 * with no MP4 boxes. This plain stand-in writes an ftyp box, then an mdat box whose size field
 * stays 0 while recording and gets its real size at release; samples are appended into mdat. No
 * moov box is written, so the file holds the boxes the recorder works with and no more.
 */
package com.android.streamingengine.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaMuxer.class)
public class ShadowMp4MediaMuxer {

    private static final byte[] FTYP = "ftypisom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1);

    private RandomAccessFile file;
    private int trackCount;
    private boolean started;
    private long mdatOffset;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("Muxer is not initialized.");
        }
        return trackCount++;
    }

    @Implementation
    protected void setOrientationHint(int degrees) {
        // The hint would go into moov, which this stand-in doesn't write.
    }

    @Implementation
    protected void start() {
        try {
            file.writeInt(4 + FTYP.length);
            file.write(FTYP);
            mdatOffset = file.getFilePointer();
            file.writeInt(0);
            file.write("mdat".getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to start the muxer", e);
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        if (trackIndex < 0 || trackIndex >= trackCount) {
            throw new IllegalArgumentException("trackIndex is invalid");
        }
        if (!started) {
            throw new IllegalStateException("Can't write, muxer is not started");
        }
        byte[] sample = new byte[bufferInfo.size];
        ByteBuffer source = byteBuf.duplicate();
        source.limit(bufferInfo.offset + bufferInfo.size);
        source.position(bufferInfo.offset);
        source.get(sample);
        try {
            file.seek(file.length());
            file.write(sample);
        } catch (IOException e) {
            throw new IllegalStateException("writeSampleData failed", e);
        }
    }

    @Implementation
    protected void release() {
        if (file == null) {
            return;
        }
        try {
            if (started) {
                file.seek(mdatOffset);
                file.writeInt((int) (file.length() - mdatOffset));
            }
            file.close();
        } catch (IOException e) {
            throw new IllegalStateException("release failed", e);
        } finally {
            file = null;
            started = false;
        }
    }
}
