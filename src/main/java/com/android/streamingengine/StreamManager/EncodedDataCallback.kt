package com.android.streamingengine.StreamManager

/**
 * Receives the recorded MP4 in chunks. index is 1-based; a chunk may come again under its own
 * index when its bytes changed. Returning false stops the sending.
 */
interface EncodedDataCallback {
    fun onMp4DataEncoded(data: ByteArray, index: Int, isLast: Boolean): Boolean

    fun onEncodingError(message: String)
}
