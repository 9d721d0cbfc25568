/*
 * Declares a public enum with no constants, so it has no values.
 */
package com.volcengine.cloudgame.cgengine;

public enum VideoCaptureType {
}
