/*
 * Records video and audio into a temporary MP4 with MediaCodec encoders and a MediaMuxer, and
 * streams the growing file to a callback in fixed-size chunks while recording. Video arrives in
 * one of three ways: as an OES texture drawn onto the codec's input surface, as YUV buffers copied
 * into codec input buffers, or as frames handed to a native encoder whose packets come back
 * through onNativeEncodedBuffer. Audio PCM is queued on the audio callback looper. The codec
 * callbacks add muxer tracks under muxerLock, and the muxer starts only once both the video and
 * the audio format are in. Callers create the encoders with startVideoCodec and startAudioCodec,
 * then call start to open the file and schedule the chunk poller. Finally stop queues
 * end-of-stream, waits for both streams, releases everything, resends the chunks holding the mdat
 * size and sends the tail.
 */
package com.android.streamingengine.StreamManager

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.opengl.EGLContext
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import com.android.cloudgame.Monitor.MonitorEngineHelper
import com.android.cloudgame.utils.MP4Util
import com.android.cloudgame.utils.YuvUtils
import com.android.cloudgame.utils.log.ALogUtil
import com.bytedance.cloudgame.sllamaengine.engine.LMVideoFrame
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

/**
 * Per-recording state is reset in start and stopInternal, and the callback threads are re-created
 * on each init, so the same instance can record again after stop once the codecs are rebuilt.
 */
class AvcHevcEncoder {

    // ==================== 编码器核心对象 ====================
    private var videoCodec: MediaCodec? = null
    private var audioCodec: MediaCodec? = null
    /**
     * Created in start and released in stopInternal; every addTrack and writeSampleData on it runs
     * while holding muxerLock.
     */
    private var mediaMuxer: MediaMuxer? = null
    /**
     * Set only in OES mode; encodeOESTextureFrame uses its presence to decide whether
     * signalEndOfInputStream may be called.
     */
    private var inputSurface: Surface? = null
    /**
     * Draws incoming OES textures onto inputSurface, which feeds the video codec.
     */
    private var oesRenderer: OESTextureRenderer? = null
    private var encodedDataCallback: EncodedDataCallback? = null

    /**
     * Set by start and cleared by stopInternal; every encode entry point and the file poller
     * return early while it is false.
     */
    private val isStarted = AtomicBoolean(false)
    /**
     * Raised once by stop's compareAndSet; after that, data frames are rejected and only
     * end-of-stream requests pass through.
     */
    private val isStopping = AtomicBoolean(false)
    /**
     * Makes the YUV end-of-stream buffer go in once, even though both stop and
     * onInputBufferAvailable may try to send it; start clears it.
     */
    private val videoEosQueued = AtomicBoolean(false)
    /** Set when the audio EOS found no free input buffer; the next one takes it. */
    @Volatile private var audioEosPending = false

    /**
     * Empty outside a recording; the poller, fixMdatSize and sendRemainingData all read the file
     * at this path.
     */
    private var tempOutputPath: String = ""
    /**
     * Stays -1 until a track is added; in native mode, -1 tells onNativeEncodedBuffer to fetch the
     * extradata and register the track.
     */
    private var videoTrackIndex = -1
    private var audioTrackIndex = -1
    /**
     * Taken in initVideoEncoder; stop reports the elapsed whole seconds from it.
     */
    private var startRecordTimeMs =  0L
    /**
     * Result of the OES renderer setup; in OES mode stop ANDs it into the reported success.
     */
    private var oesInitResult = false
    // ==================== 同步控制 ====================
    private val muxerLock = Any()
    /**
     * Created with a count of 2, one per stream. The video side counts down on codec output EOS,
     * on onNativeCloseDone, or directly when there is no native handle; the audio side counts down
     * on audio output EOS.
     */
    @Volatile private var stopLatch: CountDownLatch? = null
    /**
     * Encoded samples that arrive before this flag is set are not written to the muxer.
     */
    @Volatile private var isMuxerStarted = false
    @Volatile private var videoFormatAdded = false
    @Volatile private var audioFormatAdded = false

    // ==================== 编码状态 ====================
    @Volatile private var bufferSize = 0
    /**
     * Time base for all presentation timestamps; the encode calls return while it is 0 or less.
     */
    @Volatile private var startRecordTimeNano = 0L
    /**
     * Advanced once per audio input buffer, including the end-of-stream buffer, so audio
     * timestamps follow the amount of PCM queued rather than wall time.
     */
    @Volatile private var audioPts = 0L
    /**
     * Chunk number, starting at 1; it is incremented just before each chunk is handed to the
     * callback.
     */
    @Volatile private var dataIndex = 0

    // ==================== 输入缓冲区管理 ====================
    private val availableVideoInputIndices = ConcurrentLinkedQueue<Int>()
    private val availableAudioInputIndices = ConcurrentLinkedQueue<Int>()

    // ==================== 线程管理 ====================
    private var videoCodecCallbackThread = HandlerThread("VideoCodecCallbackThread")
    private var audioCodecCallbackThread = HandlerThread("AudioCodecCallbackThread")
    /**
     * All audio input work is posted to this handler. It shares a looper with the audio codec
     * callbacks, so audioEosPending and the index queue are only touched from one thread.
     */
    private var audioCodecHandler: Handler? = null
    
    // ==================== 配置参数 ====================
    private lateinit var audioConfig: AudioConfig
    private lateinit var videoConfig: VideoConfig

    // ==================== 辅助线程池 ====================
    // 真正的单线程池：同时处理文件监听和最后的 Muxer 释放
    private var encoderCallbackExecutor: ScheduledExecutorService? = null
    /**
     * The periodic poll job; stop cancels it without interrupting a poll that is already running.
     */
    private var fileMonitorFuture: ScheduledFuture<*>? = null
    /**
     * Number of file bytes already handed to the callback, counted from the start of the file.
     */
    private var lastReadPosition = AtomicLong(0)

    // ==================== 数据包统计 ====================
    // 发送字节总计：在 sendRemainingData 中累加，用于最终日志输出。
    private val totalSentBytes = AtomicLong(0L)

    // ==================== NDK 编码器句柄（用于 Native 视频编码模式） ====================
    private var nativeHandle: Long = 0L

    // ==================== Native 方法声明（NDK 编码页面调用层） ====================
    private external fun nativeInitVideoEncoder(
        cuCtx: Long,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int
    ): Long

    /**
     * Returns the codec extradata, or null while it is not ready yet; onNativeEncodedBuffer
     * installs it as csd-0 of the video track.
     */
    private external fun nativeGetVideoExtradata(handle: Long): ByteArray?

    private external fun nativeEncodeVideoFrame(
        handle: Long,
        videoFrame: LMVideoFrame,
        ptsUs: Long
    )

    /**
     * Closing is reported back through onNativeCloseDone, which counts down the video slot of
     * stopLatch.
     */
    private external fun nativeCloseVideoEncoder(handle: Long)

    // ==================== 视频编码回调（OES/YUV 模式） ====================
    private val videoCodecCallback = object : MediaCodec.Callback() {
        // In OES mode input arrives through the surface, so buffer indices are only queued for YUV
        // input.
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (videoConfig.inputType != InputType.OES_TEXTURE) {
                availableVideoInputIndices.offer(index)
                // stop() may have found no free buffer for the EOS; it goes out with this one.
                if (isStopping.get()) encodeYUVVideoFrame(null, 0, 0, 0)
            }
        }

        // Samples are written only after the muxer has started and only when they are non-empty
        // with a pts of 0 or more; the buffer is released in every case, and the EOS flag counts
        // down stopLatch once.
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                codec.getOutputBuffer(index)?.let { outputBuffer ->
                    if (isMuxerStarted && info.size > 0 && info.presentationTimeUs >= 0) {
                        writeSampleData(videoTrackIndex, outputBuffer, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        ALogUtil.i(TAG, "Video EOS received on output.")
                        stopLatch?.countDown()
                    }
                }
            } catch (e: Exception) {
                ALogUtil.e(TAG, "Error in video onOutputBufferAvailable", e)
            }
        }

        // Runs when the codec first reports its real output format; the track is added here, and
        // checkAndStartMuxer starts the muxer only if the audio track is already in.
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            ALogUtil.i(TAG, "Video output format changed: $format")
            synchronized(muxerLock) {
                videoTrackIndex = mediaMuxer?.addTrack(format) ?: -1
                videoFormatAdded = true
                checkAndStartMuxer()
            }
        }

        // Reports the error and then runs the full stop sequence from this callback thread.
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            ALogUtil.e(TAG, "VideoCodec error: ${e.diagnosticInfo}", e)
            encodedDataCallback?.onEncodingError("Video codec error: ${e.diagnosticInfo}")
            stop()
        }
    }

    // ==================== 音频编码回调 ====================
    private val audioCodecCallback = object : MediaCodec.Callback() {
        // A pending end-of-stream takes this buffer directly instead of being queued, because
        // encodeAudioFrame found no free buffer when it was requested.
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            if (audioEosPending) {
                audioEosPending = false
                codec.queueInputBuffer(index, 0, 0, audioPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                ALogUtil.i(TAG, "Audio EOS signal sent.")
                return
            }
            availableAudioInputIndices.offer(index)
        }

        // Only packets with a pts above 0 are written, and anything skipped is logged. stopLatch
        // is counted down before the buffer is released.
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                codec.getOutputBuffer(index)?.let { outputBuffer ->
                    // 跳过 PTS <= 0 的包
                    if (isMuxerStarted && info.size > 0 && info.presentationTimeUs > 0) {
                        synchronized(muxerLock) {
                            mediaMuxer?.writeSampleData(audioTrackIndex, outputBuffer, info)
                        }
                    }else {
                        ALogUtil.e(TAG, "onOutputBufferAvailable but info.size "+info.size +" info.presentationTimeUs "+info.presentationTimeUs +" isMuxerStarted "+isMuxerStarted)
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        ALogUtil.i(TAG, "Audio EOS received on output.")
                        stopLatch?.countDown()
                    }
                    codec.releaseOutputBuffer(index, false)
                }
            } catch (e: Exception) {
                ALogUtil.e(TAG, "Error in audio onOutputBufferAvailable", e)
            }
        }

        // Mirrors the video format handler; whichever of the two finishes second is the one that
        // starts the muxer.
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            ALogUtil.i(TAG, "Audio output format changed: $format")
            synchronized(muxerLock) {
                audioTrackIndex = mediaMuxer?.addTrack(format) ?: -1
                audioFormatAdded = true
                checkAndStartMuxer()
            }
        }

        // Same handling as the video error: report first, then stop.
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            ALogUtil.e(TAG, "AudioCodec error: ${e.diagnosticInfo}", e)
            encodedDataCallback?.onEncodingError("Audio codec error: ${e.diagnosticInfo}")
            stop()
        }
    }

    // ==================== 公开初始化方法 ====================
    fun startVideoCodec(config: VideoConfig, sharedContext: EGLContext?) {
        // The config is stored before init because initVideoEncoder, the encode calls and stop all
        // read videoConfig.
        ALogUtil.i(TAG,"startVideoCodec: width="+config.mp4Width+ ", height="+ config.mp4Height+", fps="+ config.fps+ ", bitrate="+ config.bitrate);
        videoConfig = config
        initVideoEncoder(config, sharedContext)
    }

    /**
     * Stores the audio config, which encodeAudioFrame later reads for the pts step, and builds the
     * audio encoder.
     */
    fun startAudioCodec(config: AudioConfig) {
        audioConfig = config
        initAudioEncoder(config)
    }

    // ==================== 启动编码流程 ====================
    fun start(context: Context, bufferSize: Int, callback: EncodedDataCallback): Boolean {
        // A second call while recording returns true and keeps the callback and buffer size of the
        // running session.
        if (isStarted.get()) {
            ALogUtil.w(TAG, "Encoder is already started.")
            return true
        }
        // The callback and chunk size are used by the poller, fixMdatSize and sendRemainingData.
        this.encodedDataCallback = callback
        this.bufferSize = bufferSize

        try {
            // 1. 准备临时输出文件路径
            val outputFile = File(context.filesDir, "record_${System.currentTimeMillis()}.mp4")
            // The file name carries the current millisecond time; a leftover file with the same
            // name is removed first.
            if (outputFile.exists()) {
                outputFile.delete()
            }
            tempOutputPath = outputFile.absolutePath

            // 2. 初始化状态
            mediaMuxer = MediaMuxer(tempOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // isStopping is cleared before isStarted is set, so the encode calls accept frames as
            // soon as they see isStarted.
            isStopping.set(false)
            isStarted.set(true)
            // Two counts: one for the video stream end and one for the audio stream end.
            stopLatch = CountDownLatch(2)
            // From here on, the encode calls stop returning early on startRecordTimeNano <= 0.
            startRecordTimeNano = System.nanoTime()
            audioPts = 0L
            dataIndex = 0
            lastReadPosition.set(0)
            // Resetting to -1 makes native mode register a new track for this file;
            // audioTrackIndex is set again when the audio format arrives.
            videoTrackIndex = -1
            videoEosQueued.set(false)
            audioEosPending = false

            // 重置发送字节统计
            totalSentBytes.set(0L)

            // 3. 启动辅助线程池
            encoderCallbackExecutor = Executors.newSingleThreadScheduledExecutor()

            // 文件监听：固定延迟调度
            fileMonitorFuture = encoderCallbackExecutor?.scheduleWithFixedDelay({
                // Runs every FILE_CHECK_INTERVAL_MS on the single executor after one initial
                // delay, sending at most one full chunk per run.
                checkAndSendFileData()
            }, FILE_CHECK_INTERVAL_MS, FILE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)

            ALogUtil.i(TAG, "========== 编码器启动（边录边传模式）==========")
            ALogUtil.i(TAG, "输出文件: $tempOutputPath")
            return true

        } catch (t: Throwable) {
            // stopInternal also releases the codecs created earlier by startVideoCodec and
            // startAudioCodec, and the callback hears about the failure before the method returns
            // false.
            ALogUtil.e(TAG, "Failed to start encoder", t)
            encodedDataCallback?.onEncodingError("Failed to start encoder: ${t.message}")
            // Resets the started and stopping flags together with the codecs and the muxer.
            stopInternal()
            return false
        }
    }
    // ==================== 标准编码器初始化（Surface/OES/YUV） ====================
    private fun initVideoEncoder(config: VideoConfig, sharedContext: EGLContext?) {
        // Native mode skips MediaCodec entirely and returns before any video callback thread is
        // created.
        ALogUtil.d(TAG, "initVideoEncoder: inputType=${config.inputType}")
        // Start of the duration that stop reports.
        startRecordTimeMs = System.currentTimeMillis()
        // ============================================================
        // NDK ve 编码模式：不创建 Java MediaCodec，转而初始化 Native 句柄
        if (config.inputType == InputType.NATIVE) {
            // On failure, nativeHandle stays 0: encodeNativeVideoFrame then drops every frame and
            // stop counts the video latch down itself.
            initNativeVideoEncoder(config)
            MonitorEngineHelper.reportRecordState("start",config.inputType.name)
            ALogUtil.i(TAG, "initVideoEncoder")
            return
        }
        // ============================================================

        // 1. 创建基础 MediaFormat
        val format = MediaFormat.createVideoFormat(config.mimeType, config.mp4Width, config.mp4Height)
        
        // Surface input needs COLOR_FormatSurface; for YUV input, the configured colorFormat must
        // match one of the layouts that modifyStride can write.
        if (config.inputType == InputType.OES_TEXTURE) {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        } else {
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, config.colorFormat)
        }
        
        // Bitrate, frame rate and key-frame interval come straight from the config.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval)
        // A slice height equal to mp4Height matches the packed layout the YUV copy writes, with
        // the chroma starting right after mp4Height rows of luma.
        format.setInteger(MediaFormat.KEY_SLICE_HEIGHT, config.mp4Height)


        // The encoder is picked by MIME type alone; the chosen codec name is logged for diagnosis.
        videoCodec = MediaCodec.createEncoderByType(config.mimeType)
        ALogUtil.i(TAG, "Selected video codec name: ${videoCodec!!.codecInfo.name}")

        // 2. 如果是 OES_TEXTURE，启用 Surface 输入流
        // A quit thread can't start again, so each recording gets its own.
        videoCodecCallbackThread = HandlerThread("VideoCodecCallbackThread").apply { start() }
        // MediaCodec requires setCallback before configure to run in asynchronous mode; its events
        // are delivered on the fresh thread's looper.
        videoCodec?.setCallback(videoCodecCallback, Handler(videoCodecCallbackThread.looper))
        // Passing the encode flag makes this an encoder rather than a decoder.
        videoCodec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)

        if (config.inputType == InputType.OES_TEXTURE) {
            // Without a shared context the codec stays configured but not started, and
            // inputSurface stays null, so the later EOS call skips signalEndOfInputStream.
            if (sharedContext == null) {
                ALogUtil.e(TAG,"sharedContext == null!")
                return
            }
            // 初始化 OES 渲染器，绑定上下文
            oesRenderer = OESTextureRenderer()
            // createInputSurface has to come after configure and before start.
            inputSurface = videoCodec?.createInputSurface()
            inputSurface?.let {
                // Binds the renderer to the shared EGL context so it can sample the caller's OES
                // texture while drawing at the MP4 size.
                oesInitResult = oesRenderer?.initialize(it, sharedContext, videoConfig.mp4Width, videoConfig.mp4Height) ?: false
                ALogUtil.i(TAG, "OES模式：渲染器初始化完成")
            }
        }

        // In YUV mode, input-buffer callbacks begin from here and fill availableVideoInputIndices.
        videoCodec?.start()
        MonitorEngineHelper.reportRecordState("start",config.inputType.name)
        ALogUtil.i(TAG, "initVideoEncoder");
    }

    // ============================================================
    // NDK ve 编码模式：Native 编码器初始化
    // ============================================================
    private fun initNativeVideoEncoder(config: VideoConfig) {
        // 0. 动态加载 native_record 库
        try {
            // If the library cannot be loaded, the method returns with nativeHandle still 0, and
            // the native encode and close calls are not reached.
            System.loadLibrary("native_record")
            ALogUtil.i(TAG, "Successfully loaded native_record library")
        } catch (t: Throwable) {
            ALogUtil.e(TAG, "Failed to load native_record library", t)
            return
        }

        ALogUtil.i(TAG, "initNativeVideoEncoder")
        
        // A handle of 0 means the native side failed to create the encoder.
        nativeHandle = nativeInitVideoEncoder(config.cuCtx, config.mp4Width, config.mp4Height, config.fps, config.bitrate)
        if (nativeHandle != 0L) {
            ALogUtil.i(TAG, "nativeInitVideoEncoder 成功，handle: $nativeHandle")
        } else {
            ALogUtil.e(TAG, "nativeInitVideoEncoder 失败，返回 handle 为 0")
        }
    }

    /**
     * Builds an AAC-LC encoder from the config's sample rate, channel count and bitrate, with
     * callbacks on its own thread.
     */
    private fun initAudioEncoder(config: AudioConfig) {
        val format = MediaFormat.createAudioFormat(config.mimeType, config.sampleRate, config.channelCount)
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate)

        audioCodec = MediaCodec.createEncoderByType(config.mimeType)
        // A new thread each time, since stopInternal quits the previous one.
        audioCodecCallbackThread = HandlerThread("AudioCodecCallbackThread").apply { start() }
        // This handler shares the callback looper, so queued input work and buffer callbacks run
        // one after another.
        audioCodecHandler = Handler(audioCodecCallbackThread.looper)
        audioCodec?.setCallback(audioCodecCallback, Handler(audioCodecCallbackThread.looper))
        audioCodec?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        audioCodec?.start()
    }
    // ==================== 停止编码流程 ====================
    fun stop() {
        // Only one caller gets past this check per recording; calls made before start, or while a
        // stop is already running, return immediately.
        if (!isStarted.get() || !isStopping.compareAndSet(false, true)) return

        ALogUtil.i(TAG,"stop")

        // 1. 停止文件监听定时任务（内部线程不会立即退出，会等待其他任务完成）
        fileMonitorFuture?.cancel(false)
        // After this, the running task list holds only what stop submits to the executor.
        fileMonitorFuture = null

        // 2. 发送 EOS 信号
        if (videoConfig.inputType == InputType.OES_TEXTURE) {
            // The -1 texture id turns the call into an end-of-stream request for the surface
            // input.
            encodeOESTextureFrame(-1, 0, 0)
        } else if (videoConfig.inputType == InputType.NATIVE) {
            // NDK ve 编码模式：关闭 Native 编码器，句柄无效时直接计数
            if (nativeHandle != 0L) {
                // The video count-down arrives later, through onNativeCloseDone.
                nativeCloseVideoEncoder(nativeHandle)
            } else {
                ALogUtil.w(TAG, "stop: nativeHandle==0, skip nativeCloseVideoEncoder")
                // No close callback will come without a handle, so the video slot is counted down
                // here.
                stopLatch?.countDown()
            }
        } else {
            // A null buffer requests end-of-stream; if no input buffer is free,
            // onInputBufferAvailable sends it later.
            encodeYUVVideoFrame(null, 0, 0, 0)
        }

        ALogUtil.d(TAG,"stop encodeAudioFrame")
        // Posts the audio end-of-stream to the audio looper; the latch counts down when the EOS
        // packet comes out of the encoder.
        encodeAudioFrame(null)

        // Any encodeAudioFrame call after this point posts nothing.
        audioCodecHandler = null

        // 3. 等待所有流结束（同步等待 stopLatch 确保 Muxer 稳定后再释放）
        var isSuccessful = false
        // Stays empty on success and is reported along with the end state.
        var errorMsg = ""
        ALogUtil.d(TAG,"stop stopInternal")
        try {
            // Upper bound for both stream ends to arrive.
            val stopTimeoutSeconds = 10L
            ALogUtil.d(TAG,"stop await stopLatch")
            // A missing latch counts as a timeout.
            isSuccessful = stopLatch?.await(stopTimeoutSeconds, TimeUnit.SECONDS) ?: false
            ALogUtil.d(TAG,"stop await stopLatch $isSuccessful")
            // stopInternal runs even after a timeout; success needs both the wait and the release
            // to have succeeded.
            isSuccessful = stopInternal() && isSuccessful
        } catch (t: Throwable) {
            // Any throwable here leaves isSuccessful false, so the upload step below is skipped.
            errorMsg = t.message ?: ""
            // 记录等待被中断这种异常事件
            ALogUtil.e(TAG, "stop() was interrupted", t)
        }

        ALogUtil.d(TAG,"stop fixMdatSize")
        // 4. 后续处理（MP4 修复 & 发送文件数据），显式处理潜在的异常
        try {
            // Runs on the single executor, so a poll already in progress finishes first; get()
            // blocks until the mdat fix and the tail send are done, and a failed fix skips the
            // tail.
            if (isSuccessful) {
                // 注意：fixMdatSize 完全在 Java 层
                // 直接在 executor 中执行 fixMdatSize + sendRemainingData，便于集中处理异常
                isSuccessful = encoderCallbackExecutor?.submit<Boolean> {
                    fixMdatSize() && sendRemainingData()
                }?.get() ?: false
            } else {
                // On a timeout or failed release, nothing more is sent and the callback gets the
                // error instead.
                errorMsg = "Encoding timeout or failed"
                encodedDataCallback?.onEncodingError(errorMsg)
            }

            // 删除临时文件（无论是否成功都删除，避免占用空间）
            if (tempOutputPath.isNotEmpty()) {
                // Removed whether or not the upload succeeded.
                File(tempOutputPath).delete()
                ALogUtil.i(TAG, "Temp file deleted: $tempOutputPath")
            }
        } catch (t: Throwable) {
            isSuccessful = false
            errorMsg = t.message ?: ""
            ALogUtil.e(TAG, "stop", t)
        }

        ALogUtil.d(TAG,"stop shutdown")
        // 4. 最终清理：关闭线程池、清空回调以及其他引用
        encoderCallbackExecutor?.shutdown()
        // shutdown lets queued tasks finish but accepts no new ones; the next start creates a new
        // executor.
        encoderCallbackExecutor = null

        // Dropping the callback ensures no further chunk or error reaches the caller for this
        // recording.
        encodedDataCallback = null
        tempOutputPath = ""
        // Chunk numbering starts again at 1 in the next recording.
        dataIndex = 0
        // An OES recording counts as successful only if the renderer had also initialised.
        if(videoConfig.inputType == InputType.OES_TEXTURE){
            isSuccessful = isSuccessful && oesInitResult
        }

        ALogUtil.d(TAG,"stop reportRecordState")
        // 统一在这里打点，确保 encodeName 永远对应当前结束的编码器类型
        val errorType = if (isSuccessful) 0 else -1
        // Reports 0 for success and -1 otherwise, with the duration in whole seconds; for example,
        // a start at 1000 ms and a stop at 62500 ms gives 61.
        MonitorEngineHelper.reportRecordState(
            "end",
            errorType,
            errorMsg,
            (System.currentTimeMillis()-startRecordTimeMs )/1000,
            videoConfig.inputType.name // 使用 .name 获取输入类型的枚举名
        )
        // The final result covers the wait, the release, the upload and, in OES mode, the renderer
        // setup.
        ALogUtil.i(TAG, "Encoder stop sequence complete success $isSuccessful")
    }

    // ==================== 文件监控与发送 ====================
    private fun checkAndSendFileData() {
        // 必要前置条件
        if (!isStarted.get() || isStopping.get()) return

        // 使用 try-catch 包裹整个 IO 操作
        try {
            // The path is empty after stop, and then the exists check fails.
            val file = File(tempOutputPath)
            if (!file.exists()) return

            // Everything before this offset was already handed to the callback.
            val currentPosition = lastReadPosition.get()
            // The count of bytes written but not yet sent.
            val availableBytes = (file.length() - currentPosition).toInt()

            // Only whole chunks go out here. With bufferSize 65536 and a 150000-byte file, the
            // first run sends bytes 0–65535 and the next sends 65536–131071; the remaining 18928
            // bytes wait for sendRemainingData.
            if (availableBytes >= bufferSize) {
                // A new array per chunk, since the callback receives it directly.
                val buffer = ByteArray(bufferSize)

                // 使用 use 确保 RandomAccessFile 一定会被关闭
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(currentPosition)
                    // Reads up to one chunk starting at the last sent offset.
                    val bytesRead = raf.read(buffer)

                    // The position moves by the bytes actually read.
                    lastReadPosition.addAndGet(bytesRead.toLong())
                    ALogUtil.i(TAG,"准备发送数据块 index=${dataIndex + 1}")
                    // The index only advances when a callback is set, keeping dataIndex equal to
                    // the number of chunks delivered.
                    encodedDataCallback?.let { callback ->
                        dataIndex++
                        callback.onMp4DataEncoded(buffer, dataIndex, false)
                    }

                    ALogUtil.i(TAG,"onMp4DataEncoded,actualRead $bytesRead"+"length "+buffer.size +" index = $dataIndex")
                }
            }
        } catch (e: Exception) {
            ALogUtil.e(TAG,"File monitor error", e)
        }
    }

    // ==================== fixMdatSize ==================== //
    private fun fixMdatSize(): Boolean {
        // 1. 查找 mdat size 字段的偏移量
        val mdatSizeOffset = MP4Util.findFirstMdatSizeOffset(tempOutputPath)
        // The offset is the byte position of the 4-byte size field of the first mdat box in the
        // finished file.
        ALogUtil.i(TAG,"fixMdatSize offset $mdatSizeOffset")
        // A missing or zero offset fails the fix, and stop then skips sendRemainingData.
        if (mdatSizeOffset <= 0) {
            return false
        }

        // 2. 计算包含头部的 dataIndex
        // 逻辑：(偏移量 / 单包大小) + 1
        val processDataIndex = (mdatSizeOffset / bufferSize) + 1
        // processDataIndex is the 1-based chunk holding the first byte of the size field, and
        // nextDataIndex is the chunk holding the byte right after it. With bufferSize 1000 and
        // offset 998 they are 1 and 2; with offset 40 both are 1.
        val nextDataIndex = ((mdatSizeOffset + 4) / bufferSize) + 1

        // By now the muxer has been released, so the file holds its final contents.
        val mp4File = File(tempOutputPath)
        // 3. 纯 Java 方式读取并补发数据
        RandomAccessFile(mp4File, "r").use { raf ->
            // 1. 定位到包含 Size 字段的包起始处
            raf.seek((processDataIndex - 1) * bufferSize.toLong())
            // 2. 读取完整数据包
            val fixDataLength = min(mp4File.length(), bufferSize.toLong())
            // At most one chunk long, and shorter when the whole file is smaller than bufferSize.
            var fixData = ByteArray(fixDataLength.toInt())
            // Reads the finished bytes of that chunk, including the updated size field.
            raf.read(fixData)
            // 3. 重新发送包含 Size 字段的数据包
            encodedDataCallback?.onMp4DataEncoded(fixData, processDataIndex.toInt(), false)

            // The chunk after it is read and resent too, with its original index, whenever the two
            // indices differ.
            if(nextDataIndex != processDataIndex) {
                // 2. 读取这一包的原始数据
                raf.seek((nextDataIndex - 1) * bufferSize.toLong())
                fixData = ByteArray(bufferSize)
                raf.read(fixData)
                // The result of this second send decides the outcome.
                return encodedDataCallback?.onMp4DataEncoded(fixData, nextDataIndex.toInt(), false) ?: false
            }
        }
        // Reached when one chunk held the whole field.
        return true
    }

    // ==================== 辅助方法 ====================
    fun hasStart(): Boolean = isStarted.get()

    // ==================== 发送剩余数据并修复MP4 ====================
    private fun sendRemainingData(): Boolean {
        // An empty path means the recording was never started or was already cleaned up.
        if (tempOutputPath.isEmpty()) return false

        val outputFile = File(tempOutputPath)
        // The callback gets an error when the finished file is missing.
        if (!outputFile.exists()) {
            ALogUtil.e(TAG, "Output file does not exist")
            encodedDataCallback?.onEncodingError("Output file is invalid")
            return false
        }

        return try {
            // The finished file length after the muxer release, which includes the bytes the
            // poller did not send.
            val fileSize = outputFile.length()
            // The tail starts here, right after the last full chunk the poller sent.
            val currentPosition = lastReadPosition.get()

            // 仅打印别名：已发送大小 = 之前 checkAndSendFileData 读到的位置
            ALogUtil.i(TAG, "发送剩余数据 文件总大小: $fileSize bytes 已发送大小: $currentPosition bytes")

            // When bytes remain, they go out in chunks of up to bufferSize, and only the last is
            // flagged.
            if (currentPosition < fileSize) {
                RandomAccessFile(outputFile, "r").use { raf ->
                    raf.seek(currentPosition)
                    // offset tracks the file position so isLast can be worked out from it.
                    var offset = currentPosition

                    // Loops until the end of the file is reached, a read returns nothing, or the
                    // callback rejects a chunk.
                    while (offset < fileSize) {
                        ALogUtil.i(TAG,"准备发送数据块 index=${dataIndex + 1}")
                        // The last chunk is shorter: with fileSize 150000, offset 131072 and
                        // bufferSize 65536, it is 18928 bytes and isLast becomes true.
                        val readSize = minOf(bufferSize, (fileSize - offset).toInt())
                        val buffer = ByteArray(readSize)
                        // The buffer is sized to the expected read, so a full read fills it
                        // exactly.
                        val bytesRead = raf.read(buffer)

                        // A read of 0 or -1 ends the loop without marking any chunk as last.
                        if (bytesRead > 0) {
                            offset += bytesRead
                            // Kept in step with each send, so lastReadPosition reflects what was
                            // delivered.
                            lastReadPosition.set(offset)
                            totalSentBytes.addAndGet(bytesRead.toLong())
                            // True only for the chunk that reaches the end of the file.
                            val isLast = offset >= fileSize
                            // A missing callback counts as a failed send.
                            val success = encodedDataCallback?.let { callback ->
                                dataIndex++
                                callback.onMp4DataEncoded(buffer, dataIndex, isLast)
                            } ?: false

                            // The first rejected chunk ends the upload with failure.
                            if (!success) {
                                return false
                            }
                            ALogUtil.i(TAG, "发送数据块 index=$dataIndex, size=$bytesRead, isLast=$isLast")
                        } else {
                            // 读取失败，中断
                            break
                        }
                    }
                }
            } else {
                // 如果最后没有剩余数据，也需要发送一次isComplete标志
                encodedDataCallback?.let { callback ->
                    // 发送一个标记包，确保服务器知道这是最后一包
                    val dummyBuffer = ByteArray(0)
                    // When nothing is left, an empty chunk with its own index still carries the
                    // isLast flag.
                    dataIndex++
                    callback.onMp4DataEncoded(dummyBuffer, dataIndex, true)
                }
                // Logged after the empty final marker was handed over.
                ALogUtil.i(TAG, "无剩余数据，发送完成标记")
            }
            // 打印最终发送结果（文件实际大小 vs 累加的发送字节数）
            val finalTotal = totalSentBytes.get()
            // Compares the file size with the bytes counted by this method only; chunks sent by
            // the poller are not in totalSentBytes.
            ALogUtil.i(
                TAG,
                "文件实际大小: $fileSize bytes (${fileSize / 1024} KB) " +
                        "发送总字节数: $finalTotal bytes (${finalTotal / 1024} KB)"
            )
            // Success requires only that the loop did not stop on a rejected chunk.
            true
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error sending remaining data", e)
            encodedDataCallback?.onEncodingError("Failed to send remaining data: ${e.message}")
            false
        }
    }

    // ==================== 内部资源清理 ====================
    private fun stopInternal(): Boolean {
        // Each release step has its own try, so one failure marks the result false but does not
        // skip the remaining steps.
        var isSuccessful = true
        ALogUtil.i(TAG, "stopInternal")
        try {
            // The codec is stopped before it is released; with a null codec, as in native mode,
            // the call is skipped.
            videoCodec?.stop()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error stop VideoCodec", e)
            isSuccessful = false
        }

        ALogUtil.i(TAG, "stopInternal release VideoCodec")
        try {
            // Release frees the codec's resources even if stop failed.
            videoCodec?.release()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error release VideoCodec", e)
            isSuccessful = false
        }
        videoCodec = null
        ALogUtil.i(TAG, "stopInternal release AudioCodec")
        try {
            audioCodec?.stop()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error stop AudioCodec", e)
            isSuccessful = false
        }
        ALogUtil.i(TAG, "stopInternal release AudioCodec")
        try {
            audioCodec?.release()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error release AudioCodec", e)
            isSuccessful = false
        }
        // The surface belonged to the released codec and is only dropped here.
        inputSurface = null
        audioCodec = null
        ALogUtil.i(TAG, "stopInternal release oesRenderer")
        try {
            // The renderer is released after the codec that consumed its output surface.
            oesRenderer?.release()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error release oesRenderer", e)
            isSuccessful = false
        }
        oesRenderer = null
        ALogUtil.i(TAG, "stopInternal release mediaMuxer")
        try {
            // fixMdatSize and sendRemainingData read the file only after this release.
            mediaMuxer?.release()
        } catch (e: Exception) {
            ALogUtil.e(TAG, "Error release mediaMuxer", e)
            isSuccessful = false
        }
        mediaMuxer = null
        ALogUtil.d(TAG, "quitSafely")
        // quitSafely lets callbacks already queued run before the loopers exit; both threads are
        // started fresh on the next init.
        videoCodecCallbackThread.quitSafely()
        audioCodecCallbackThread.quitSafely()
        
        // The next recording's audio timestamps start again from 0.
        audioPts = 0L
        // Clearing isStarted also makes the poller and every encode call return early.
        isStarted.set(false)
        isStopping.set(false)
        videoFormatAdded = false
        audioFormatAdded = false
        isMuxerStarted = false
        // The queued indices belonged to the released codecs and would be invalid for new ones.
        availableVideoInputIndices.clear()
        availableAudioInputIndices.clear()
        ALogUtil.i(TAG, "stopInternal release native AudioEncoder")

        return isSuccessful
    }

    // ==================== OES纹理编码 ==================== //
    /**
     * 编码OES外部纹理帧
     * @param oesTextureId OES纹理ID，-1 表示发送 EOS
     * @param oesWidth OES纹理宽度
     * @param oesHeight OES纹理高度
     * @param transformMatrix 纹理变换矩阵
     */
    fun encodeOESTextureFrame(oesTextureId: Int, oesWidth: Int, oesHeight: Int, transformMatrix: FloatArray? = null) {
        // Calls made when not recording, or in another input mode, are logged and ignored.
        if (!isStarted.get() || videoConfig.inputType != InputType.OES_TEXTURE) {
            ALogUtil.e(TAG, "编码器未启动或不是OES模式")
            return
        }

        // Once stop has begun, any incoming frame also becomes an end-of-stream request instead of
        // being drawn.
        if (oesTextureId == -1 || isStopping.get()) {
            // 发送EOS信号; without an input surface the codec was never started.
            if (inputSurface != null) videoCodec?.signalEndOfInputStream()
            ALogUtil.i(TAG, "OES模式：发送EOS信号")
            return
        }

        // Frames are ignored until start has set the time base.
        if (startRecordTimeNano <= 0) return

        try {
            // Elapsed nanoseconds since start, handed to the renderer as the frame time.
            val timestamp = System.nanoTime() - startRecordTimeNano


            // The renderer draws the texture onto the codec's input surface.
            oesRenderer?.drawFrame(
                oesTextureId,
                oesWidth,
                oesHeight,
                transformMatrix,
                timestamp
            )

   } catch (e: Exception) {
            ALogUtil.e(TAG, "编码OES纹理帧失败", e)
        }
    }

    /**
     * 编码 YUV 视频帧，srcBuffer 为 null 时发送 EOS
     */
    fun encodeYUVVideoFrame(srcBuffer: ByteBuffer?, width: Int, height: Int, stride: Int) {
        // 确保压入前的 position 处于 0，以免破坏外部读取机制
        srcBuffer?.rewind()
        // A null buffer, which means end-of-stream, still passes while stopping; data buffers do
        // not.
        if (!isStarted.get() || (srcBuffer != null && isStopping.get()) || startRecordTimeNano <= 0) return

        // With no free input buffer the call returns immediately. A null EOS call is then repeated
        // by onInputBufferAvailable once a buffer is free.
        val index = availableVideoInputIndices.poll() ?: return
        try {
            // The codec is read once, so a concurrent stopInternal cannot null it partway through.
            val codec = videoCodec ?: return
            // The index came from this codec's own callback, so its buffer is looked up on the
            // same codec.
            val inputBuffer = codec.getInputBuffer(index) ?: return

            // A data frame that raced with stop is also turned into the end-of-stream buffer.
            if (srcBuffer == null || isStopping.get()) {
                // stop() and onInputBufferAvailable may both get here; one EOS is queued.
                if (videoEosQueued.getAndSet(true)) return
                // The end-of-stream buffer carries no data and a pts of 0.
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                ALogUtil.i(TAG, "Video EOS signal sent.")
                return
            }

            // The codec's buffer holds one mp4Width x mp4Height 4:2:0 frame at stride mp4Width.
            val inputSize = videoConfig.mp4Width * videoConfig.mp4Height * 3 / 2
            
            // 编码端宽高和 Surface 宽高不相同，需要缩放
            val shouldScale = if (!videoConfig.hasRotation) {
                // Scaling is needed only when the source size differs from the MP4 size and no
                // rotation is configured; for example, 1920x1080 into 1280x720 is scaled, while
                // 1280x720 is copied as is.
                width != videoConfig.mp4Width || height != videoConfig.mp4Height
            } else {
                false
            }

            // The scaled path supports only semi-planar input.
            if (shouldScale) {
                modifyStrideAndScale(inputBuffer, srcBuffer, width, height, stride)
                ALogUtil.i(TAG,"should scale")
            } else {
                // Copies row by row, dropping the source stride padding; for 1280x720 the input
                // size is 1280*720*3/2 = 1382400 bytes.
                modifyStride(inputBuffer, srcBuffer, stride)
            }

            // ptsUs 微秒
            val ptsUs = (System.nanoTime() - startRecordTimeNano) / 1000
            // The pts is in microseconds since start; a frame 33 ms after start gets 33000.
            codec.queueInputBuffer(index, 0, inputSize, ptsUs, 0)

        } catch (t: Throwable) {
            ALogUtil.e(TAG, "Error in encodeVideoFrame", t)
        }
    }

    /**
     * 编码 Native 视频帧：交给 NDK 编码器，编码结果经 onNativeEncodedBuffer 回来
     */
    fun encodeNativeVideoFrame(frame: LMVideoFrame) {
        // Frames are dropped before start, during stop, and whenever the native encoder could not
        // be created.
        if (!isStarted.get() || isStopping.get() || startRecordTimeNano <= 0 || nativeHandle == 0L) return

        // ptsUs 微秒
        val ptsUs = (System.nanoTime() - startRecordTimeNano) / 1000
        // Encoding happens on the native side; the packets come back through
        // onNativeEncodedBuffer.
        nativeEncodeVideoFrame(nativeHandle, frame, ptsUs)
    }

    /**
     * 编码音频帧，originPcmData 为 null 时发送 EOS
     */
    fun encodeAudioFrame(originPcmData: ByteArray?) {
        // Data frames after stop began, or before start, are dropped; a null end-of-stream request
        // passes while stopping.
        if (!isStarted.get() || (originPcmData != null && isStopping.get()) || startRecordTimeNano <= 0) {
            ALogUtil.e(TAG,"encodeAudioFrame return")
            return
        }

        // 立刻 copy 出去，因为无论成功还是入队，原数组都会被外部立刻清零
        val pcmData = originPcmData?.copyOf()
        // 加入队列
        audioCodecHandler?.post {
            // 获取输入缓冲区
            val index = availableAudioInputIndices.poll() ?: run {
                // A data frame with no free buffer is lost. An end-of-stream request is kept
                // instead and sent by the next onInputBufferAvailable, which runs on this same
                // looper.
                if (pcmData == null) audioEosPending = true
                ALogUtil.e(TAG,"lost in encodeAudioFrame")
                return@post
            }

            // The codec may already be released when the posted work runs.
            val codec = audioCodec ?: return@post
            try {
                // A null input buffer leaves this frame unqueued.
                val inputBuffer = codec.getInputBuffer(index) ?: return@post
                // Advanced before queueing, so the first buffer already has a pts above 0. With
                // sample 1024 and sampleRate 44100, each step is 1024000000/44100 = 23219 µs in
                // integer division.
                audioPts += audioConfig.sample * 1000 * 1000 / audioConfig.sampleRate

                // 入队
                if (pcmData == null || isStopping.get()) {
                    // The end-of-stream buffer gets the advanced pts and no data.
                    codec.queueInputBuffer(index, 0, 0, audioPts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    ALogUtil.i(TAG, "Audio EOS signal sent.")
                    return@post
                }

                // The buffer is cleared before the copy, so the PCM starts at position 0.
                inputBuffer.clear()
                // The PCM must fit in the codec's input buffer.
                inputBuffer.put(pcmData)
                // The queued size equals the PCM length.
                codec.queueInputBuffer(index, 0, pcmData.size, audioPts, 0)

            } catch (e: Exception) {
                ALogUtil.e(TAG, "Error in encodeAudioFrame", e)
            }
        }
    }



    /**
     * 根据颜色格式，复制数据到 MediaCodec 提供的缓冲区
     */
    private fun modifyStride(dstBuffer: ByteBuffer, srcBuffer: ByteBuffer, stride: Int): Boolean{
        // The destination stride and row count are mp4Width and mp4Height; only planar and
        // semi-planar 4:2:0 are handled.
        when (videoConfig.colorFormat) {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar -> {
                YuvUtils.copyPlanarData(
                    dstBuffer,
                    srcBuffer,
                    videoConfig.mp4Width,
                    videoConfig.mp4Height,
                    stride,
                    videoConfig.mp4Width
                )
            }
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                YuvUtils.copySemiPlanarData(
                    dstBuffer,
                    srcBuffer,
                    videoConfig.mp4Width,
                    videoConfig.mp4Height,
                    stride,
                    videoConfig.mp4Width
                )
            }
            else -> {
                ALogUtil.e(TAG, "not support color format ${videoConfig.colorFormat}")
                // For any other color format nothing is copied, and the caller still queues the
                // buffer.
                return false
            }
        }
        return true
    }

    /**
     * 在游戏没有旋转的时候才有可能用到此方法
     */
    private fun modifyStrideAndScale(
        dstBuffer: ByteBuffer,
        srcBuffer: ByteBuffer,
        srcWidth: Int,
        srcHeight: Int,
        srcStride: Int
    ): Boolean {
        // Scales from the source size and stride to mp4Width x mp4Height, writing at stride
        // mp4Width.
        if (videoConfig.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            YuvUtils.scaleSemiPlanarData(
                dstBuffer,
                srcBuffer,
                srcWidth,
                srcHeight,
                srcStride,
                videoConfig.mp4Width,
                videoConfig.mp4Height,
                videoConfig.mp4Width
            )
        } else {
            // No scaling path exists for planar input.
            ALogUtil.e(TAG, "not support color format ${videoConfig.colorFormat}")
            return false
        }
        return true
    }

    // ==================== Muxer同步 ====================

    @Synchronized
    private fun checkAndStartMuxer() {
        // Locks the object itself, and its callers already hold muxerLock; the muxer starts once,
        // after both tracks have been added.
        if (videoFormatAdded && audioFormatAdded && !isMuxerStarted) {
            if (videoConfig.hasRotation){
                // The orientation hint must be set before the muxer starts, and only a nonzero
                // rotation is set.
                if (videoConfig.rotation != 0) {
                    mediaMuxer?.setOrientationHint(videoConfig.rotation)
                }
            }
            // Samples may be written only after this; earlier samples were dropped by the callers.
            mediaMuxer?.start()
            isMuxerStarted = true
            ALogUtil.i(TAG, "MediaMuxer started.")
        }
    }

    private fun writeSampleData(trackIndex: Int, byteBuf: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        // Serialises writes from the video, audio and native callback threads.
        synchronized(muxerLock) {
            mediaMuxer?.writeSampleData(trackIndex, byteBuf, bufferInfo)
        }
    }
    /**
     * Called back from the native encoder with one packet; the packet is freed in every case,
     * including when it is dropped or an error occurs.
     */
    fun onNativeEncodedBuffer(encoded: EncodedBuffer) {
        try {
            synchronized(muxerLock) {
                // =================================================================
                // 支持根据 extradata 动态注册视频轨道
                // 通过获取 NDK 侧最新的 extradata 创建视频轨道。
                // =================================================================
                if (videoTrackIndex == -1 && nativeHandle != 0L) {
                    // The track is registered lazily from the first packet that finds the
                    // extradata ready.
                    ALogUtil.i(TAG, "onNativeEncodedBuffer: 尝试手动添加视频轨道")

                    // 主动获取 extradata
                    val extraData = nativeGetVideoExtradata(nativeHandle)
                    // Without extradata this packet is not written, and the lookup is tried again
                    // on the next one.
                    if (extraData != null) {
                        // 直接基于外层录屏记录的配置参数创建精准 MediaFormat
                        val format = MediaFormat.createVideoFormat(videoConfig.mimeType, videoConfig.mp4Width, videoConfig.mp4Height)
                        // csd-0 carries the codec configuration the muxer needs to write the video
                        // track header.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(extraData))

                        // A null muxer leaves the index at -1, so the next packet tries again.
                        videoTrackIndex = mediaMuxer?.addTrack(format) ?: -1
                        videoFormatAdded = true
                        ALogUtil.i(TAG, "onNativeEncodedBuffer: 手动添加视频轨道成功, index=$videoTrackIndex")
                        // The muxer starts here only if the audio format is already in.
                        checkAndStartMuxer()
                    } else {
                        // extradata 尚未就绪，继续等下个包
                        ALogUtil.w(TAG, "onNativeEncodedBuffer: 未获取到 extradata，等待下一个包")
                    }
                }

                // Packets are written only after the muxer has started with a valid video track;
                // earlier packets are dropped.
                if (isMuxerStarted && videoTrackIndex != -1) {
                    // A fresh BufferInfo describes this packet for the muxer.
                    val info = MediaCodec.BufferInfo()
                    // Converts the pts from the packet's time base to microseconds; for example,
                    // pts 90000 with time base 1/90000 gives 90000*1000000*1/90000 = 1000000 µs.
                    val ptsUs = if (encoded.timeBaseDen != 0) {
                        (encoded.pts * 1000000L * encoded.timeBaseNum) / encoded.timeBaseDen
                    } else {
                        // A zero denominator means the pts is taken as microseconds already.
                        encoded.pts
                    }
                    // 无论是不是关键帧都送入 Muxer
                    info.set(0, encoded.data.remaining(), ptsUs, encoded.flags)
                    // The native flags are passed through as the MediaCodec buffer flags.
                    writeSampleData(videoTrackIndex, encoded.data, info)
                } else {
                    // Dropped packets are logged with the state that blocked them.
                    ALogUtil.e(TAG, "onNativeEncodedBuffer: Muxer 未就绪 (isMuxerStarted=$isMuxerStarted, videoTrackIndex=$videoTrackIndex)")
                }
            }
        } catch (t: Throwable) {
            // Any failure here is reported to the callback before the stop sequence runs.
            ALogUtil.e(TAG, "onNativeEncodedBuffer failed", t)
            encodedDataCallback?.onEncodingError("onNativeEncodedBuffer failed: ${t.message}")
            // The stop sequence then runs on the native callback thread.
            stop()
        } finally {
            // 释放编码数据缓冲
            encoded.free()
        }
    }

    /**
     * Native 侧完整释放后的通知回调
     */
    fun onNativeCloseDone() {
        // Signals that the native encoder finished closing.
        ALogUtil.i(TAG, "onNativeCloseDone: Native 资源释放完成")
        // This fills the video slot of stopLatch in native mode.
        stopLatch?.countDown()
    }

    companion object {
        private const val TAG = "AvcHevcEncoder"
        /**
         * Delay between polls of the output file, in milliseconds.
         */
        private const val FILE_CHECK_INTERVAL_MS = 500L

        /**
         * Declared as a static native function in the companion object.
         */
        @JvmStatic
        external fun freeNativeBuffer(buffer: ByteBuffer?)

    }
}
