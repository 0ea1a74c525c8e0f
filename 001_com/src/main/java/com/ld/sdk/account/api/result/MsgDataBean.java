/*
 * One pop-up message with title, html content, image address and jump target fields.
 */
package com.ld.sdk.account.api.result;

/**
 * 登录后弹窗消息，type: 1 文字，2 图片，3 首次
 */
public class MsgDataBean {
    public int id;
    public int type;
    public String title;
    public String content; // html
    public String imgUrl; // 图片弹窗的图片
    public int jumpType;
    public String jumpUrl;
}
