/*
 * Declares a public interface with no methods; implementing it needs nothing.
 */
package com.volcengine.cloudgame.cgengine;

public interface IEngineEventHandle {
}
