/*
 * Drives AvcHevcEncoder end to end under Robolectric. setUp registers shadow AVC and AAC encoders
 * that only copy input to output, so the raw frame bytes land in the MP4 unchanged. Each test
 * starts a recording with a Chunks callback, feeds paced frames and PCM, and stops. It then
 * rebuilds the streamed file from the chunks and checks the chunk order, the mdat size field, runs
 * of the fed luma and chroma values, and the MonitorEngineHelper lines caught by ShadowLog.
 * ShadowLog keeps every line logged during a test, so the checks look at the first or last report
 * or count matching lines.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AvcHevcEncoderTest {

    /**
     * 64 * 48 * 3 / 2 = 4608 bytes per semi-planar 4:2:0 frame, the buffer size given to the
     * shadow AVC encoder.
     */
    static final int WIDTH = 64;
    static final int HEIGHT = 48;
    /**
     * The chunk size passed to start; assemble places chunk n at byte (n - 1) * BUFFER_SIZE.
     */
    static final int BUFFER_SIZE = 1024;

    /**
     * Its files directory is where the first test checks that no record_ files remain after stop.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** The host's part: a codec in the list, and encoder buffers that hold exactly one frame. */
    @Before
    public void setUp() {
        registerCodecs();
    }

    static void registerCodecs() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.encoder").setIsEncoder(true).build());
        // Input and output buffers each hold one frame, and the lambda copies input to output, so
        // the encoded video is the raw YUV that containsRun searches for.
        int frameSize = WIDTH * HEIGHT * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
        // A 4096-byte AAC buffer holds one 2048-byte PCM buffer from feed.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
            new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /**
     * Synchronized so that callback writes and the test's reads see consistent lists; accept is
     * volatile so setting it to false from the test takes effect on the next callback.
     */
    static final class Chunks implements EncodedDataCallback {
        final List<Integer> indices = new ArrayList<>();
        final List<byte[]> data = new ArrayList<>();
        final List<Boolean> last = new ArrayList<>();
        volatile boolean accept = true;

        @Override
        public synchronized boolean onMp4DataEncoded(byte[] bytes, int index, boolean isLast) {
            indices.add(index);
            data.add(bytes);
            last.add(isLast);
            // Returning false asks the encoder to stop sending chunks.
            return accept;
        }

        @Override
        public void onEncodingError(String message) {
        }

        synchronized int count() {
            return indices.size();
        }

        /** Where the chunk sent again at stop stands: the first whose index doesn't follow on. */
        synchronized int resent() {
            // Example: indices 1, 2, 3, 1, 4, 5 give 3, the position of the second index 1.
            int i = 0;
            while (i < indices.size() && indices.get(i) == i + 1) {
                i++;
            }
            return i;
        }

        /** Puts each chunk in place by its index, later ones over earlier ones. */
        synchronized byte[] assemble() {
            int end = 0;
            for (int i = 0; i < indices.size(); i++) {
                // Each chunk ends at its slot start plus its length, so a short last chunk sets
                // the file length; index 5 with 300 bytes gives 4 * 1024 + 300 = 4396.
                end = Math.max(end, (indices.get(i) - 1) * BUFFER_SIZE + data.get(i).length);
            }
            byte[] file = new byte[end];
            for (int i = 0; i < indices.size(); i++) {
                // Copying in arrival order lets the chunk resent at stop, which holds the final
                // mdat size, overwrite its earlier copy.
                System.arraycopy(data.get(i), 0, file, (indices.get(i) - 1) * BUFFER_SIZE, data.get(i).length);
            }
            return file;
        }
    }

    /** A semi-planar frame with luma value y (padding bytes 0xFF) and chroma value uv. */
    static ByteBuffer frame(int width, int height, int stride, int y, int uv) {
        // There are height * 3 / 2 rows: the first height rows are luma, the rest interleaved
        // chroma. With width 64 and stride 80, columns 64 to 79 of every row stay 0xFF.
        byte[] bytes = new byte[stride * height * 3 / 2];
        Arrays.fill(bytes, (byte) 0xFF);
        for (int row = 0; row < height * 3 / 2; row++) {
            Arrays.fill(bytes, row * stride, row * stride + width, (byte) (row < height ? y : uv));
        }
        return ByteBuffer.wrap(bytes);
    }

    /** Paced frames and 1024-sample PCM buffers, about 25 ms apart. */
    static void feed(AvcHevcEncoder encoder, ByteBuffer frame, int width, int height, int stride, int count)
        throws InterruptedException {
        // 2048 bytes is one 1024-sample 16-bit mono buffer, about 21 ms at 48 kHz. The final sleep
        // leaves time for output to drain before the caller stops.
        for (int i = 0; i < count; i++) {
            encoder.encodeYUVVideoFrame(frame, width, height, stride);
            encoder.encodeAudioFrame(new byte[2048]);
            Thread.sleep(25);
        }
        Thread.sleep(100);
    }

    AvcHevcEncoder startYuvRecording(AvcHevcEncoder encoder, Chunks chunks) {
        // start must succeed before either codec is started; video is started before audio.
        assertTrue(encoder.start(context, BUFFER_SIZE, chunks));
        encoder.startVideoCodec(new VideoConfig(InputType.YUV, WIDTH, HEIGHT, 30, 1_000_000), null);
        encoder.startAudioCodec(new AudioConfig(48000, 1, 64_000));
        return encoder;
    }

    static List<String> monitorReports() {
        List<String> reports = new ArrayList<>();
        // The list holds every report of the test, so in the two-run test it includes both runs.
        ShadowLog.getLogsForTag("MonitorEngineHelper").forEach(item -> reports.add(item.msg));
        return reports;
    }

    /**
     * Checks the chunks: full ones with indices 1, 2, 3, … while recording; at stop the chunk that
     * holds mdat's size field again, then the rest in ascending order, the last one with isLast.
     * Returns the file put back together, whose mdat size is its real size.
     */
    static byte[] assertStreamedFile(Chunks chunks) {
        // resent() counts the chunks sent in order while recording; at least one full chunk must
        // arrive before stop.
        int whileRecording = chunks.resent();
        assertTrue(whileRecording >= 1);
        for (int i = 0; i < whileRecording; i++) {
            assertEquals(i + 1, (int) chunks.indices.get(i));
            assertEquals(BUFFER_SIZE, chunks.data.get(i).length);
            assertFalse(chunks.last.get(i));
        }
        // The mdat size field sits at offset 24, inside chunk 1 for 1024-byte chunks, so chunk 1
        // is the one sent again.
        assertEquals(1, (int) chunks.indices.get(whileRecording));
        // After the resent chunk, the list position equals the index, so sending resumes where it
        // left off and only the final chunk carries isLast.
        for (int i = whileRecording + 1; i < chunks.count(); i++) {
            assertEquals(i, (int) chunks.indices.get(i));
            assertEquals(i == chunks.count() - 1, chunks.last.get(i));
        }
        // The first copy of chunk 1 still has 0 as mdat's size; assemble keeps the resent copy
        // instead.
        assertEquals(0, ByteBuffer.wrap(chunks.data.get(0)).getInt(24));
        byte[] file = chunks.assemble();
        // mdat's type at bytes 28 to 31 puts its size field at 24, after 24 bytes of earlier
        // boxes; the size must cover everything from there to the end.
        assertEquals("mdat", new String(file, 28, 4, StandardCharsets.US_ASCII));
        assertEquals(file.length - 24, ByteBuffer.wrap(file).getInt(24));
        return file;
    }

    static boolean containsRun(byte[] file, int value, int length) {
        // run counts consecutive bytes equal to value and resets on any other byte; the byte cast
        // makes values above 127 compare correctly.
        int run = 0;
        for (byte b : file) {
            run = b == (byte) value ? run + 1 : 0;
            if (run >= length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordsYuvAndAudioIntoAnMp4StreamedInChunks() throws InterruptedException {
        // The same encoder records twice.
        AvcHevcEncoder encoder = new AvcHevcEncoder();
        // Recording twice shows stop leaves the encoder ready for another start.
        for (int run = 0; run < 2; run++) {
            Chunks chunks = new Chunks();
            startYuvRecording(encoder, chunks);
            // A second start during a recording still returns true, but its callback must receive
            // nothing, as checked further down.
            Chunks ignored = new Chunks();
            assertTrue(encoder.start(context, 4096, ignored));

            // Luma is 0x33 in the first run and 0x34 in the second, so run two cannot pass on
            // bytes left from run one.
            feed(encoder, frame(WIDTH, HEIGHT, WIDTH, 0x33 + run, 0x80), WIDTH, HEIGHT, WIDTH, 40);
            encoder.stop();

            byte[] file = assertStreamedFile(chunks);
            // A run of 3072 equal luma bytes means one whole Y plane reached the file unaltered.
            assertTrue(containsRun(file, 0x33 + run, WIDTH * HEIGHT));

            List<String> reports = monitorReports();
            // Since reports accumulate, get(0) is the first run's start line in both runs.
            assertTrue(reports.get(0).contains("state=start, inputType=YUV"));
            assertTrue(reports.get(reports.size() - 1).contains("state=end, errorType=0"));
            // Stop must leave no record_ files in the files directory.
            assertEquals(0, context.getFilesDir().list((dir, name) -> name.startsWith("record_")).length);
            assertEquals(0, ignored.count());
            assertFalse(encoder.hasStart());
        }
    }

    @Test
    public void scaledAndWideStrideFramesReachTheFile() throws InterruptedException {
        Chunks chunks = new Chunks();
        AvcHevcEncoder encoder = startYuvRecording(new AvcHevcEncoder(), chunks);
        // 128x96 frames must be scaled down to 64x48; a uniform frame scales to a uniform plane,
        // so a full 0x5A luma run must appear.
        feed(encoder, frame(2 * WIDTH, 2 * HEIGHT, 2 * WIDTH, 0x5A, 0x80), 2 * WIDTH, 2 * HEIGHT, 2 * WIDTH, 6);
        // Width 64 with stride 80: the 3072-byte run of 0x3C only exists if the 0xFF padding was
        // dropped from every row.
        feed(encoder, frame(WIDTH, HEIGHT, WIDTH + 16, 0x3C, 0x80), WIDTH, HEIGHT, WIDTH + 16, 6);
        encoder.stop();

        byte[] file = chunks.assemble();
        assertTrue(containsRun(file, 0x5A, WIDTH * HEIGHT));
        assertTrue(containsRun(file, 0x3C, WIDTH * HEIGHT));
    }

    @Test
    public void aRejectedChunkStopsTheSendingAndFailsTheRun() throws InterruptedException {
        AvcHevcEncoder unstarted = new AvcHevcEncoder();
        // An encoder that was never started ignores frames; the audio call logs the line checked
        // below.
        unstarted.encodeYUVVideoFrame(frame(WIDTH, HEIGHT, WIDTH, 1, 1), WIDTH, HEIGHT, WIDTH);
        unstarted.encodeAudioFrame(new byte[2048]);
        assertTrue(ShadowLog.getLogsForTag("AvcHevcEncoder").stream().anyMatch(item -> item.msg.equals("encodeAudioFrame return")));

        Chunks chunks = new Chunks();
        AvcHevcEncoder encoder = startYuvRecording(new AvcHevcEncoder(), chunks);
        // Long enough for the file monitor's first chunk, 500 ms after start.
        feed(encoder, frame(WIDTH, HEIGHT, WIDTH, 0x33, 0x80), WIDTH, HEIGHT, WIDTH, 24);
        // From here on every chunk is refused.
        chunks.accept = false;
        encoder.stop();

        // The mdat chunk is sent again, then the first rejected chunk ends the sending.
        assertEquals(chunks.resent() + 2, chunks.count());
        List<String> reports = monitorReports();
        // A refused chunk makes the end report carry errorType -1.
        assertTrue(reports.get(reports.size() - 1).contains("state=end, errorType=-1"));
    }

    /** An encoder that holds its one input buffer 300 ms per buffer. */
    static ShadowMediaCodec.CodecConfig slowEncoder(int bufferSize) {
        // One buffer held for 300 ms means a second input has to wait for a free buffer.
        return new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            out.put(in);
        });
    }

    @Test
    public void stopWhileNoInputBufferIsFreeStillEndsBothStreams() throws InterruptedException {
        // Slow encoders for both types make stop arrive while the inputs are still being held.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, slowEncoder(WIDTH * HEIGHT * 3 / 2));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, slowEncoder(4096));
        AvcHevcEncoder encoder = startYuvRecording(new AvcHevcEncoder(), new Chunks());
        Thread.sleep(100);
        // Video goes in on its own thread because it may block waiting for an input buffer while
        // the test goes on to stop.
        new Thread(() -> encoder.encodeYUVVideoFrame(frame(WIDTH, HEIGHT, WIDTH, 0x33, 0x80), WIDTH, HEIGHT, WIDTH)).start();
        encoder.encodeAudioFrame(new byte[2048]);
        Thread.sleep(100);
        encoder.stop();

        List<String> reports = monitorReports();
        // The end report must still show errorType 0.
        assertTrue(reports.get(reports.size() - 1).contains("state=end, errorType=0"));
    }

    @Test
    public void recordsNativeEncoderFramesIntoTheStreamedMp4() throws InterruptedException {
        // The same encoder records twice.
        AvcHevcEncoder encoder = new AvcHevcEncoder();
        for (int run = 1; run <= 2; run++) {
            Chunks chunks = new Chunks();
            assertTrue(encoder.start(context, BUFFER_SIZE, chunks));
            encoder.startVideoCodec(new VideoConfig(InputType.NATIVE, WIDTH, HEIGHT, 30, 1_000_000), null);
            encoder.startAudioCodec(new AudioConfig(48000, 1, 64_000));
            // Gives both codecs time to start before native frames arrive.
            Thread.sleep(100);

            LMVideoFrame frame = new LMVideoFrame(2, 1);
            // Plane 0 is the luma part, limited to 3072 bytes; plane 1 is a second frame
            // positioned at the chroma start, so 0x62 fills the rest.
            frame.setPlaneData(0, frame(WIDTH, HEIGHT, WIDTH, 0x61, 0x62).limit(WIDTH * HEIGHT));
            frame.setPlaneData(1, frame(WIDTH, HEIGHT, WIDTH, 0x61, 0x62).position(WIDTH * HEIGHT));
            for (int i = 0; i < 40; i++) {
                encoder.encodeNativeVideoFrame(frame);
                encoder.encodeAudioFrame(new byte[2048]);
                Thread.sleep(25);
            }
            Thread.sleep(100);
            encoder.stop();

            // Lines accumulate in ShadowLog, so a count equal to run means this line is logged
            // exactly once per recording.
            assertEquals(run, ShadowLog.getLogsForTag("AvcHevcEncoder").stream()
                .filter(item -> item.msg.startsWith("onNativeEncodedBuffer: 手动添加视频轨道成功")).count());
            byte[] file = assertStreamedFile(chunks);
            assertTrue(containsRun(file, 0x61, WIDTH * HEIGHT));
            // WIDTH * HEIGHT / 2 = 1536 bytes is the whole interleaved chroma plane.
            assertTrue(containsRun(file, 0x62, WIDTH * HEIGHT / 2));
            List<String> reports = monitorReports();
            assertTrue(reports.get(reports.size() - 1).contains("state=end, errorType=0"));
            // The end report must carry the NATIVE input type.
            assertTrue(reports.get(reports.size() - 1).endsWith("inputType=NATIVE"));
        }
    }
}
