/*
 * Declares an empty public class with no fields or methods.
 */
package com.volcengine.cloudgame.cgengine;

public class PodInfo {
}
