package com.android.streamingengine.StreamManager

import android.media.MediaCodecInfo
import android.media.MediaFormat

/**
 * Video settings of a recording. cuCtx is the GPU context that the native encoder is opened on.
 */
data class VideoConfig @JvmOverloads constructor(
    val inputType: InputType,
    val mp4Width: Int,
    val mp4Height: Int,
    val fps: Int,
    val bitrate: Int,
    val mimeType: String = MediaFormat.MIMETYPE_VIDEO_AVC,
    val colorFormat: Int = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
    val iFrameInterval: Int = 1,
    val hasRotation: Boolean = false,
    val rotation: Int = 0,
    val cuCtx: Long = 0L
)
