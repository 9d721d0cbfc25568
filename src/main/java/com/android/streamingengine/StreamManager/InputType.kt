package com.android.streamingengine.StreamManager

/**
 * Where the recorder's video comes from: YUV buffers, an OES texture drawn onto the codec's input
 * Surface, or the native encoder.
 */
enum class InputType {
    YUV,
    OES_TEXTURE,
    NATIVE
}
