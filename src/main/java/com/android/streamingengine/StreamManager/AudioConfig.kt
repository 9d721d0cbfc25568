package com.android.streamingengine.StreamManager

import android.media.MediaFormat

/**
 * Audio settings of a recording. sample is the number of samples in each PCM buffer given to
 * encodeAudioFrame, which advances the audio PTS.
 */
data class AudioConfig @JvmOverloads constructor(
    val sampleRate: Int,
    val channelCount: Int,
    val bitrate: Int,
    val sample: Int = 1024,
    val mimeType: String = MediaFormat.MIMETYPE_AUDIO_AAC
)
