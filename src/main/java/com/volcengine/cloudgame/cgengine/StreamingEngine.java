/*
 * Process-wide entry point for a streaming engine: the static create methods build a single
 * StreamingEngineImpl and return that same instance on later calls, and destroy tears it down so a
 * later create builds a new one. The abstract methods list what the implementation provides:
 * starting game streaming, connection and ICE setup, data download and upload, local stream muting
 * and audio parameters. The RESULT_* constants name integer codes, 0 for success and negative
 * values for errors.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.volcengine.cloudgame.BuildConfig;

import java.util.Vector;

public abstract class StreamingEngine {

    private static final String TAG = "StreamingEngine";

    /**
     * Stamps the creation time itself, then behaves like the overload that takes createTime.
     */
    public static synchronized StreamingEngine create(
        Context context,
        PodInfo podInfo,
        IEngineEventHandle engineEvent,
        String engineProfile,
        VideoCaptureType inVideoCaptureType,
        AudioCaptureType inAudioCaptureType) {
        final long createTime = System.currentTimeMillis();
        // A null context or podInfo returns null and creates nothing.
        if (context == null || podInfo == null) {
            return null;
        }
        // When an instance already exists all arguments, including the event handler, are ignored
        // and the existing instance is returned.
        if (mInstance == null) {
            mInstance = new StreamingEngineImpl(context, podInfo, engineEvent, engineProfile,
                inVideoCaptureType, inAudioCaptureType, createTime);
        }
        return mInstance;
    }

    public static synchronized StreamingEngine create(final Context context,
                                         final PodInfo podInfo,
                                         final IEngineEventHandle engineEvent,
                                         final String engineProfile,
                                         final VideoCaptureType inVideoCaptureType,
                                         final AudioCaptureType inAudioCaptureType,
                                         final long createTime) {
        if (context == null || podInfo == null) {
            return null;
        }
        if (mInstance == null) {
            mInstance = new StreamingEngineImpl(context, podInfo, engineEvent, engineProfile,
                inVideoCaptureType, inAudioCaptureType, createTime);
        }
        return mInstance;
    }

    /**
     * Synchronized on the same class lock as create, so creation and teardown cannot interleave.
     */
    public static synchronized void destroy() {
        if (mInstance == null) {
            return;
        }

        // The engine is torn down before the reference is cleared, then a garbage collection is
        // requested.
        mInstance.destroyEngine();
        mInstance = null;
        System.gc();
    }

    public static String version() {
        return BuildConfig.VERSION_NAME;
    }

    public abstract IGameNotify startGameStreaming(
        String network, final String turnConfig, final String iceInfo);

    public abstract IGameNotify startGameStreaming(
        String network, final String turnConfig, final String iceInfo, final String pcType);

    public abstract IGameNotify startGameStreaming(
        String network, String turnConfig, String iceInfo, String pcType, String addressList,
        String extra);

    public abstract void setP2SConnect(String address, int quality, int timestamp);

    public abstract void setIceConnectInfos(Vector<ICEInfo> ice);

    public abstract int dataDownload(String ossUri, String ossRegion, int compress, int timeout);

    public abstract int dataUpload(String ossUri, String ossRegion);

    public abstract void dataDownloadStop(int requestID);

    public abstract void setUserDataResultHandler(IUserDataResultHandle result,
                                                  long timestamp);

    public abstract void muteLocalStream(boolean mute);

    public abstract void setIceConnectPort(int port, int portType);

    public abstract void setAudioParams(int sampleRate, int numOfChannels,
                                        int bitsPerSample);

    /**
     * Shared by create and destroy and only changed under the class lock.
     */
    private static StreamingEngineImpl mInstance = null;

    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR_INVALID_PARAMS = -1;
    public static final int RESULT_ERROR_NOT_EXIST = -2;
    public static final int RESULT_ERROR_TRANS_FAILED = -3;
    public static final int RESULT_ERROR_TIME_OUT = -4;
}
