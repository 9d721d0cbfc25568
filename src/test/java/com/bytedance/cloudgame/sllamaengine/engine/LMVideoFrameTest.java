/*
 * Tests LMVideoFrame's plane count per pixel format, how it keeps plane data and an EGL context,
 * and its reference count with a one-time deleter.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.opengl.EGL14;
import android.opengl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LMVideoFrameTest {

    @Test
    public void eachPixelFormatGetsItsPlaneCount() {
        // Indexed by format - 1 for formats 1 to 9, where 8 and 9 have no planes; format 10 is
        // rejected.
        int[] planes = {3, 2, 2, 1, 1, 1, 1, 0, 0};
        for (int format = 1; format <= 9; format++) {
            assertEquals("format " + format, planes[format - 1], new LMVideoFrame(format, 1).getNumberOfPlanes());
        }
        assertThrows(IllegalArgumentException.class, () -> new LMVideoFrame(10, 1));
    }

    @Test
    public void heapPlaneDataIsKeptAsDirectCopyAndEglContextIsTaken() {
        LMVideoFrame frame = new LMVideoFrame(2, 1);
        ByteBuffer heap = ByteBuffer.wrap(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        // Remaining is bytes 4 to 9, so the direct copy holds 6 bytes indexed from 0 with values 4
        // through 9, not the whole array.
        heap.position(4).limit(10);
        frame.setPlaneData(1, heap);
        ByteBuffer kept = frame.getPlaneData(1);
        assertTrue(kept.isDirect());
        assertEquals(6, kept.remaining());
        assertEquals(4, kept.get(0));
        assertEquals(9, kept.get(5));

        EGLContext context = EGL14.eglGetCurrentContext();
        frame.setEGLContext(context);
        assertSame(context, frame.getEGLContext());
    }

    @Test
    public void deleterRunsOnceWhenCountReachesZero() {
        AtomicInteger released = new AtomicInteger();
        LMVideoFrame frame = new LMVideoFrame(1, 1);
        frame.setMemoryDeleter(released::incrementAndGet);
        frame.addRef();
        frame.addRef();
        // After two addRef calls the first release returns 1, so the count began at zero, and only
        // the step to zero runs the deleter.
        assertEquals(1, frame.releaseRef());
        assertEquals(0, released.get());
        assertEquals(0, frame.releaseRef());
        assertEquals(1, released.get());
        // Releasing below zero throws ArithmeticException and leaves the deleter count at one.
        assertThrows(ArithmeticException.class, frame::releaseRef);
        assertEquals(1, released.get());
    }
}
