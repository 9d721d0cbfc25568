/*
 * Drives OESTextureRenderer through initialize, two draws and release on a SurfaceTexture-backed
 * Surface; only initialize's result is asserted, and the rest passes unless it throws.
 */
package com.android.streamingengine.StreamManager;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OESTextureRendererTest {

    @Test
    public void initializesDrawsAndReleasesOnTheCodecSurface() {
        OESTextureRenderer renderer = new OESTextureRenderer();
        Surface surface = new Surface(new SurfaceTexture(0));
        assertTrue(renderer.initialize(surface, EGL14.eglGetCurrentContext(), 320, 240));
        renderer.drawFrame(5, 640, 480, null, 1_000_000L);
        // Column-major matrix that maps texture y to 1 - y; the first draw passes null, so both
        // paths are run.
        float[] flipY = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
        renderer.drawFrame(5, 640, 480, flipY, 2_000_000L);
        renderer.release();
    }
}
