/*
 * Stand-in for Baidu face SDK's detection strategy interface
 * (com.baidu.idl.face.platform.IDetectStrategy, vendor SDK, not served by any registry).
 */
package com.baidu.idl.face.platform;

public interface IDetectStrategy {

	void reset();
}
