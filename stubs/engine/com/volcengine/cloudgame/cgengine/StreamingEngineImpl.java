/*
 * STAND-IN, not the real engine. The real-time streaming engine behind StreamingEngine is not part
 * of these sources and no served package provides it. This plain stand-in lets the front run:
 * each call writes one log line with its arguments; nothing is streamed.
 */
package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

class StreamingEngineImpl extends StreamingEngine {

    private static final String TAG = "StreamingEngineImpl";

    private final AtomicInteger mNextRequestId = new AtomicInteger(0);

    StreamingEngineImpl(Context context, PodInfo podInfo, IEngineEventHandle engineEvent,
                        String engineProfile, VideoCaptureType videoCaptureType,
                        AudioCaptureType audioCaptureType, long createTime) {
        ALogUtil.i(TAG, "create: context=" + context + ", podInfo=" + podInfo + ", engineEvent="
            + engineEvent + ", engineProfile=" + engineProfile + ", video=" + videoCaptureType
            + ", audio=" + audioCaptureType + ", createTime=" + createTime);
    }

    void destroyEngine() {
        ALogUtil.i(TAG, "destroyEngine");
    }

    @Override
    public IGameNotify startGameStreaming(String network, String turnConfig, String iceInfo) {
        return startGameStreaming(network, turnConfig, iceInfo, null);
    }

    @Override
    public IGameNotify startGameStreaming(String network, String turnConfig, String iceInfo,
                                          String pcType) {
        return startGameStreaming(network, turnConfig, iceInfo, pcType, null, null);
    }

    @Override
    public IGameNotify startGameStreaming(String network, String turnConfig, String iceInfo,
                                          String pcType, String addressList, String extra) {
        ALogUtil.i(TAG, "startGameStreaming: network=" + network + ", turnConfig=" + turnConfig
            + ", iceInfo=" + iceInfo + ", pcType=" + pcType + ", addressList=" + addressList
            + ", extra=" + extra);
        return new IGameNotify() {
        };
    }

    @Override
    public void setP2SConnect(String address, int quality, int timestamp) {
        ALogUtil.i(TAG, "setP2SConnect: address=" + address + ", quality=" + quality
            + ", timestamp=" + timestamp);
    }

    @Override
    public void setIceConnectInfos(Vector<ICEInfo> ice) {
        ALogUtil.i(TAG, "setIceConnectInfos: " + ice);
    }

    @Override
    public int dataDownload(String ossUri, String ossRegion, int compress, int timeout) {
        int requestId = mNextRequestId.incrementAndGet();
        ALogUtil.i(TAG, "dataDownload: ossUri=" + ossUri + ", ossRegion=" + ossRegion
            + ", compress=" + compress + ", timeout=" + timeout + ", requestId=" + requestId);
        return requestId;
    }

    @Override
    public int dataUpload(String ossUri, String ossRegion) {
        int requestId = mNextRequestId.incrementAndGet();
        ALogUtil.i(TAG, "dataUpload: ossUri=" + ossUri + ", ossRegion=" + ossRegion
            + ", requestId=" + requestId);
        return requestId;
    }

    @Override
    public void dataDownloadStop(int requestID) {
        ALogUtil.i(TAG, "dataDownloadStop: requestID=" + requestID);
    }

    @Override
    public void setUserDataResultHandler(IUserDataResultHandle result, long timestamp) {
        ALogUtil.i(TAG, "setUserDataResultHandler: result=" + result + ", timestamp=" + timestamp);
    }

    @Override
    public void muteLocalStream(boolean mute) {
        ALogUtil.i(TAG, "muteLocalStream: " + mute);
    }

    @Override
    public void setIceConnectPort(int port, int portType) {
        ALogUtil.i(TAG, "setIceConnectPort: port=" + port + ", portType=" + portType);
    }

    @Override
    public void setAudioParams(int sampleRate, int numOfChannels, int bitsPerSample) {
        ALogUtil.i(TAG, "setAudioParams: sampleRate=" + sampleRate + ", channels=" + numOfChannels
            + ", bitsPerSample=" + bitsPerSample);
    }
}
