/*
 * Declares an empty public class with no fields or methods.
 */
package com.bytedance.cloudgame.sllamaengine.engine;

public class CapFrameInfo {
}
