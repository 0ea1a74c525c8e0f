/*
 * Initialisation options: app secret, three feature switches, and optional game, channel and
 * sunChannel ids.
 */
package com.ld.sdk.account.entry.info;

/**
 * 初始化参数，gameId/channel/sunChannel 仅测试模式下传入，否则读取 manifest meta-data
 */
public class InitInfo {
    public String appSecret;
    public boolean isAdServing;
    public boolean isNewHot;
    public boolean isAutoInit;
    public String gameId;
    public String channel;
    public String sunChannel;
}
