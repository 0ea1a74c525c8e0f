/*
 * Plain fields with no checks: unset strings stay null and isTest stays false.
 */
package com.ld.sdk;

/**
 * What the game gives init. The ids reach the SDK's init only when isTest is set; otherwise the SDK reads
 * them itself.
 */
public class LdInfo {
    public String gameId;
    public String channel;
    public String sunChannel;
    public String appSecret;
    public boolean isTest;
}
