/*
 * Runs the library end to end as an app would, printing its output rather than asserting it. Fake
 * AVC and AAC encoders are registered with the shadow codec list, and a streaming engine is
 * created and started. About a second of synthetic YUV frames and PCM goes through AvcHevcEncoder
 * to a callback that prints each chunk. Then an LMVideoFrame is built over the last frame and
 * released through its deleter, and the engine is destroyed.
 */
package com.android.streamingengine.example;

import android.content.Context;
import android.media.MediaFormat;

import com.android.streamingengine.StreamManager.AudioConfig;
import com.android.streamingengine.StreamManager.AvcHevcEncoder;
import com.android.streamingengine.StreamManager.EncodedDataCallback;
import com.android.streamingengine.StreamManager.InputType;
import com.android.streamingengine.StreamManager.VideoConfig;
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;
import com.volcengine.cloudgame.cgengine.PodInfo;
import com.volcengine.cloudgame.cgengine.StreamingEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The README's example: the library used as an app would, on Robolectric as its host. Run it with
 * {@code mvn -B -q test -Dtest=RecordingExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {

    private static final int WIDTH = 160;
    private static final int HEIGHT = 120;

    @Test
    public void run() throws InterruptedException {
        // The host's part: an encoder in the device's codec list, with buffers that hold a frame.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("example.encoder").setIsEncoder(true).build());
        // Both buffers hold one frame of a full luma plane plus half as much chroma, 160 * 120 * 3
        // / 2 = 28800 bytes, and the fake codec copies input to output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            new ShadowMediaCodec.CodecConfig(WIDTH * HEIGHT * 3 / 2, WIDTH * HEIGHT * 3 / 2, (in, out) -> out.put(in)));
        // 4096-byte buffers leave room for the 2048-byte PCM blocks fed below.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        Context context = RuntimeEnvironment.getApplication();
        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, "example", null, null);
        engine.startGameStreaming("wifi", "turn-config", "ice-info");
        System.out.println("streaming engine " + StreamingEngine.version() + " started");

        AvcHevcEncoder encoder = new AvcHevcEncoder();
        encoder.start(context, 32 * 1024, new EncodedDataCallback() {
            @Override
            public boolean onMp4DataEncoded(byte[] data, int index, boolean isLast) {
                System.out.println("chunk index=" + index + " size=" + data.length + " isLast=" + isLast);
                return true;
            }

            @Override
            public void onEncodingError(String message) {
                System.out.println("encoding error: " + message);
            }
        });
        encoder.startVideoCodec(new VideoConfig(InputType.YUV, WIDTH, HEIGHT, 30, 1_000_000), null);
        encoder.startAudioCodec(new AudioConfig(48000, 1, 64_000));

        // About a second of generated frames (a brightness ramp) and PCM (a square wave).
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i += 2) {
            // Only the high byte of each pair is set. Read as 16-bit little-endian samples, the
            // block alternates between 0x2000 and 0xE000 (+8192 and -8192) every 32 samples, a 750
            // Hz square at 48 kHz, and the 2048 bytes are 1024 mono samples.
            pcm[i + 1] = (byte) ((i / 64) % 2 == 0 ? 0x20 : 0xE0);
        }
        for (int i = 0; i < 30; i++) {
            // Brightness steps by 8 per frame, from 0 to 232 over 30 frames, so the byte never
            // wraps.
            Arrays.fill(frame, (byte) (i * 8));
            encoder.encodeYUVVideoFrame(ByteBuffer.wrap(frame), WIDTH, HEIGHT, WIDTH);
            encoder.encodeAudioFrame(pcm);
            Thread.sleep(33);
        }
        Thread.sleep(100);
        encoder.stop();

        // Format 2 has two planes; plane 0 wraps the first 19200 bytes of the frame and plane 1
        // the next 9600.
        LMVideoFrame videoFrame = new LMVideoFrame(2, 1);
        videoFrame.setWidth(WIDTH);
        videoFrame.setHeight(HEIGHT);
        videoFrame.setPlaneData(0, ByteBuffer.wrap(frame, 0, WIDTH * HEIGHT));
        videoFrame.setPlaneData(1, ByteBuffer.wrap(frame, WIDTH * HEIGHT, WIDTH * HEIGHT / 2));
        videoFrame.setMemoryDeleter(() -> System.out.println("video frame released through its deleter"));
        // addRef then releaseRef takes the count back to zero, which runs the deleter once.
        videoFrame.addRef();
        videoFrame.releaseRef();

        StreamingEngine.destroy();
        System.out.println("streaming engine destroyed");
    }
}
