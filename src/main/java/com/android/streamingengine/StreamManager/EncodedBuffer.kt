package com.android.streamingengine.StreamManager

import java.nio.ByteBuffer

/**
 * One buffer from the native encoder. data wraps native memory, which free() hands back.
 * pts is in units of timeBaseNum / timeBaseDen seconds.
 */
class EncodedBuffer(
    val data: ByteBuffer,
    val pts: Long,
    val timeBaseNum: Int,
    val timeBaseDen: Int,
    val flags: Int
) {
    fun free() {
        AvcHevcEncoder.freeNativeBuffer(data)
    }
}
