/*
 * Stand-in for Baidu face SDK's com.baidu.idl.face.platform.FaceStatusNewEnum (vendor SDK, not served
 * by any registry): the outcomes the app tells apart.
 */
package com.baidu.idl.face.platform;

public enum FaceStatusNewEnum {
	OK,
	DetectRemindCodeTimeout
}
