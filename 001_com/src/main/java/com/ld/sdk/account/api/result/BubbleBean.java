/*
 * Data holder for a floating-ball bubble tip, read field by field.
 */
package com.ld.sdk.account.api.result;

/**
 * 悬浮球气泡提示
 */
public class BubbleBean {
    public String type; // 11 按频率提醒
    public int frequency; // 0 只提醒一次，1 每天一次
    public int bubbleId;
    public String content;
}
