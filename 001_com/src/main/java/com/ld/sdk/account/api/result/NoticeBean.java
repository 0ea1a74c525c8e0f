/*
 * System notice with title, text, and whether it may be closed.
 */
package com.ld.sdk.account.api.result;

/**
 * 系统公告
 */
public class NoticeBean {
    public boolean isCannotClose;
    public String title;
    public String desc;
}
