package com.bytedance.cloudgame.sllamaengine.engine;

/**
 * Frees a frame's memory when its reference count reaches zero.
 */
public interface LMVideoMemoryDeleter {
    void release();
}
