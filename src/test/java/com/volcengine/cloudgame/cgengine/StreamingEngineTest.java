/*
 * Tests StreamingEngine's static lifecycle and call forwarding by reading the log lines written
 * under the StreamingEngineImpl tag. Create returns one shared engine until destroy and rejects a
 * null context or PodInfo. Streaming and audio calls are passed through to the engine.
 */
package com.volcengine.cloudgame.cgengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.volcengine.cloudgame.BuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StreamingEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Destroys the shared engine after each test so the next create builds a fresh one.
     */
    @After
    public void tearDown() {
        StreamingEngine.destroy();
    }

    /**
     * Substring match over every message logged under that tag, so the checks below find a field
     * anywhere in a longer line.
     */
    private static boolean engineLogged(String text) {
        return ShadowLog.getLogsForTag("StreamingEngineImpl").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void createKeepsOneEngineUntilDestroyed() {
        StreamingEngine first = StreamingEngine.create(context, new PodInfo(), null, "first", null, null);
        assertNotNull(first);
        // A second create returns the first engine, and the absent "second" log line shows no new
        // engine was built.
        assertSame(first, StreamingEngine.create(context, new PodInfo(), null, "second", null, null, 7L));
        assertTrue(engineLogged("engineProfile=first"));
        assertTrue(!engineLogged("engineProfile=second"));

        StreamingEngine.destroy();
        assertTrue(engineLogged("destroyEngine"));
        StreamingEngine next = StreamingEngine.create(context, new PodInfo(), null, "third", null, null, 7L);
        assertNotSame(first, next);
        // The seven-argument create carries createTime 7 into the new engine's log line.
        assertTrue(engineLogged("engineProfile=third, video=null, audio=null, createTime=7"));
    }

    @Test
    public void createWithoutContextOrPodInfoGivesNull() {
        assertNull(StreamingEngine.create(null, new PodInfo(), null, "p", null, null));
        assertNull(StreamingEngine.create(context, null, null, "p", null, null));
        assertNull(StreamingEngine.create(null, new PodInfo(), null, "p", null, null, 1L));
        assertNull(StreamingEngine.create(context, null, null, "p", null, null, 1L));
    }

    @Test
    public void streamingCallsReachTheEngine() {
        StreamingEngine engine = StreamingEngine.create(context, new PodInfo(), null, "p", null, null);
        assertNotNull(engine.startGameStreaming("wifi", "turn", "ice"));
        assertTrue(engineLogged("network=wifi, turnConfig=turn, iceInfo=ice, pcType=null"));
        // Only distinct ids are required of a download and an upload, not particular values.
        assertNotEquals(engine.dataDownload("oss://a", "cn", 1, 30), engine.dataUpload("oss://b", "cn"));
        engine.setAudioParams(48000, 2, 16);
        assertTrue(engineLogged("sampleRate=48000, channels=2, bitsPerSample=16"));
        assertEquals(BuildConfig.VERSION_NAME, StreamingEngine.version());
    }
}
