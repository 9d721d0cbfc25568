/*
 * Describes one video frame, either as CPU pixel planes with per-plane strides or as a GL texture
 * with a 4x4 matrix and EGL context, plus size, rotation, mirroring, color, timestamp, GL sync and
 * capture metadata. The constructor sizes the plane and stride arrays from the pixel format, so
 * the plane setters can only fill indices below that count. Heap buffers passed in are copied into
 * direct buffers, while direct buffers are stored as given. Lifetime uses a reference count: once
 * a memory deleter is set, the releaseRef call that brings the count to zero invokes the deleter's
 * release.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

import android.opengl.EGLContext;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class LMVideoFrame {
    final String TAG = "VideoFrame";

    private ByteBuffer[] mDataOfPlanes = null;
    private int[] mStrideOfPlanes = null;
    private EGLContext mEglContext = null;
    private long mEglContextNativeHandle = 0;
    private int mTextureID = 0;
    private float[] mTextureMatrix = null;
    private ByteBuffer mExternalDataInfo = null;
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Default only; the constructor always overwrites it with the format it is given.
     */
    private int mPixelFormat = 1;
    private int mColorSpace = 0;
    private int mColorRange = 0;
    private int mBufferType = 1;
    private int mRotation = 1;
    private boolean mMirror = false;
    private long mTimestampMs = 0l;
    /**
     * Stays 0 for formats with no planes, and setNumberOfPlanes can change it without resizing the
     * arrays.
     */
    private int mNumberOfPlanes = 0;
    private long mGlSync = 0l;
    private CapFrameInfo mCapInfo = null;
    /**
     * Starts at 0, so the first addRef returns 1.
     */
    private AtomicInteger mRefCount = new AtomicInteger(0);
    private LMVideoMemoryDeleter mMemoryDeleter = null;

    public LMVideoFrame(int pixelFormat, int bufferType) throws IllegalArgumentException
    {
        try {
            // An unsupported format throws IllegalArgumentException out of the constructor;
            // formats 8 and 9 give 0 planes, leaving the plane and stride arrays null.
            int planeNum = getPlaneCountByFormat(pixelFormat);
            if (planeNum > 0) {
                mDataOfPlanes = new ByteBuffer[planeNum];
                mStrideOfPlanes = new int[planeNum];
                mNumberOfPlanes = planeNum;
            }
            // Always allocated, so setTextureMatrix copies into it even for frames with CPU
            // planes.
            mTextureMatrix = new float[16];
            mPixelFormat = pixelFormat;
            mBufferType = bufferType;
        }
        catch(IllegalArgumentException e)
        {
            throw e;
        }
    }

    
    /**
     * Maps format to plane count: 1 gives 3, 2 and 3 give 2, 4 to 7 give 1, 8 and 9 give 0, and
     * any other value throws, so the initial -1 is never returned.
     */
    public int getPlaneCountByFormat(int format) throws IllegalArgumentException
    {
        int planeNumber = -1;
        switch(format) {
            case 1 :
                planeNumber = 3;
                break;
            case 2 :
            case 3 :
                planeNumber = 2;
                break;
            case 4 :
            case 5 :
            case 6 :
            case 7 :
                planeNumber = 1;
                break;
            case 8 :
            case 9 :
                planeNumber = 0;
                break;
            default:
                throw new IllegalArgumentException("not support frame pixel format : " + format);
        }
        return planeNumber;
    }
    

    public void setPlaneData(int idx, ByteBuffer data) {
        // An index at or beyond the plane count set by the constructor is ignored without error.
        if (idx < mDataOfPlanes.length) {
            mDataOfPlanes[idx] = convert2DirectBuffer(data);
        }
    }

    public void setPlaneStride(int idx, int stride) {
        if (idx < mStrideOfPlanes.length) {
            mStrideOfPlanes[idx] = stride;
        }
    }

    public void setEGLContext(EGLContext context) {
        // A null context is ignored and the previous context and handle are kept.
        if (context==null) {
            return;
        }
        mEglContext=context;
        // API 21 and later read the long native handle; API 17 to 20 use the int handle; on older
        // versions the handle keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEglContextNativeHandle = context.getNativeHandle();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mEglContextNativeHandle = context.getHandle();
        }
    }

    public void setTextureId(int id)
    {
        mTextureID = id;
    }

    public void setTextureMatrix(float[] matrix4x4) {
        // Copies values rather than keeping the caller's array, so the caller may reuse it; it
        // needs at least 16 entries and any beyond 16 are ignored.
        for (int i = 0; i < 16; i++) {
            mTextureMatrix[i] = matrix4x4[i];
        }
    }

    public void setTimeStampMs(long stamp)
    {
        mTimestampMs = stamp;
    }

    public void setWidth(int w)
    {
        mWidth = w;
    }
    public void setHeight(int h)
    {
        mHeight = h;
    }
    public void setRotation(int r)
    {
        mRotation = r;
    }
    public void setMirror(boolean mirror)
    {
        mMirror = mirror;
    }
    public void setExternalDataInfo(ByteBuffer b)
    {
        mExternalDataInfo = convert2DirectBuffer(b);
    }
    public void setNumberOfPlanes(int planes) {
        mNumberOfPlanes = planes;
    }

    public ByteBuffer getPlaneData(int idx)
    {
        return mDataOfPlanes[idx];
    }
    public int getPlaneStride(int idx)
    {
        return mStrideOfPlanes[idx];
    }
    public int getPlaneLineSize(int idx)
    {
        return mStrideOfPlanes[idx];//same as getPlaneStride()
    }
    public int getTextureID()
    {
        return mTextureID;
    }
    public float[] getTextureMatrix()
    {
        // Returns the internal array itself, so edits by the caller change this frame.
        return mTextureMatrix;
    }
    public EGLContext getEGLContext() {
        return mEglContext;
    }
    public int getPixelFormat() {
        return mPixelFormat;
    }
    public int getColorSpace() {
        return mColorSpace;
    }

    public void setColorSpace(int space)
    {
        mColorSpace = space;
    }

    public int getColorRange() {
        return mColorRange;
    }

    public void setColorRange(int frameColorRange) {
        mColorRange = frameColorRange;
    }

    public int getBufferType() {
        return mBufferType;
    }

    public long getTimeStampMs()
    {
        return mTimestampMs;
    }
    public int getWidth()
    {
        return mWidth;
    }
    public int getHeight()
    {
        return mHeight;
    }
    public int getRotation()
    {
        return mRotation;
    }
    public boolean getMirror()
    {
        return mMirror;
    }
    public int getNumberOfPlanes() {
        return mNumberOfPlanes;
    }
    public ByteBuffer getExternalDataInfo() {
        return mExternalDataInfo;
    }

    public void setGLSync(long glSync) {
        mGlSync = glSync;
    }

    public long getGLSync() {
        return mGlSync;
    }
    public CapFrameInfo getCapInfo() {
        return mCapInfo;
    }

    public void setCapInfo(CapFrameInfo capInfo) {
        mCapInfo = capInfo;
    }

    /**
     * Null gives null and a direct buffer is returned as the same object; a heap buffer is copied
     * from its position to its limit, e.g. position 4 and limit 10 yield a new 6-byte direct
     * buffer.
     */
    private ByteBuffer convert2DirectBuffer(ByteBuffer buffer) {
        if (buffer==null) {
            return null;
        }

        if (buffer.isDirect()) {
            return buffer;
        }

        ByteBuffer directBuffer = ByteBuffer.allocateDirect(buffer.remaining());
        directBuffer.position(0);
        // Advances the source buffer's position to its limit.
        directBuffer.put(buffer);
        // Rewinds so consumers read the copy from index 0.
        directBuffer.rewind();
        return directBuffer;
    }

    /**
     * Increments atomically and returns the new count.
     */
    public int addRef() {
        int current = mRefCount.incrementAndGet();
        if(mMemoryDeleter != null && current < 1) {
            throw new ArithmeticException("addRef on an object that has already been destroyed.");
        }
        return current;
    }

    /**
     * With a deleter, e.g. addRef twice gives 2, two releaseRef calls give 1 then 0 and the second
     * calls release, and a further releaseRef reaches -1 and throws; without a deleter the count
     * just moves with no check.
     */
    public int releaseRef() {
        int current = mRefCount.decrementAndGet();
        if(mMemoryDeleter != null && current < 0) {
            throw new ArithmeticException("releaseRef on an object that has already been destroyed.");
        }
        if(mMemoryDeleter != null) {
            if(current == 0) {
                mMemoryDeleter.release();
            }
        }
        return current;
    }

    public void setMemoryDeleter(LMVideoMemoryDeleter deleter) {
        mMemoryDeleter = deleter;
    }

    public LMVideoMemoryDeleter getMemoryDeleter() {
        return mMemoryDeleter;
    }
}
