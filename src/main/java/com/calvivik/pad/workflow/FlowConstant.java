/*
 * Defines a static workflow request code with the value 100.
 */
package com.calvivik.pad.workflow;

/**
 * 流程相关的一些常量定义
 */
public class FlowConstant {
    public static int REQUST_CODE_4_HAND_WRITING = 100;
}
