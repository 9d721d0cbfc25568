/*
 * Checks that AvcHevcEncoder keeps working in a JVM where its native library cannot load. Start
 * and both codecs come up, and the load failure shows up only as a log line. A native video frame
 * and an audio frame go in without an exception, and stop returns within five seconds with a final
 * monitor report in the end state.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Runs in surefire's execution without-native-library, a JVM whose java.library.path has no
 * native_record (see pom.xml); the default execution, which has the library, leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryMissingTest {

    @Test
    public void withoutTheLibraryFramesAreDroppedAndStopEnds() throws InterruptedException {
        AvcHevcEncoderTest.registerCodecs();
        Context context = RuntimeEnvironment.getApplication();
        AvcHevcEncoder encoder = new AvcHevcEncoder();
        assertTrue(encoder.start(context, AvcHevcEncoderTest.BUFFER_SIZE, new AvcHevcEncoderTest.Chunks()));
        encoder.startVideoCodec(new VideoConfig(InputType.NATIVE, 64, 48, 30, 1_000_000), null);
        encoder.startAudioCodec(new AudioConfig(48000, 1, 64_000));
        assertTrue(ShadowLog.getLogsForTag("AvcHevcEncoder").stream()
            .anyMatch(item -> item.msg.equals("Failed to load native_record library")));

        // Calling into the missing library would throw UnsatisfiedLinkError.
        encoder.encodeNativeVideoFrame(new LMVideoFrame(4, 1));
        encoder.encodeAudioFrame(new byte[2048]);
        // The pause lets any background handling of the two frames run before stop is timed.
        Thread.sleep(100);

        long stopStarted = System.nanoTime();
        encoder.stop();
        // 5_000_000_000 ns is five seconds, so a stop that blocks fails here rather than hanging
        // the run.
        assertTrue(System.nanoTime() - stopStarted < 5_000_000_000L);
        List<String> reports = AvcHevcEncoderTest.monitorReports();
        assertTrue(reports.get(reports.size() - 1).contains("state=end"));
    }
}
