/*
 * A plain holder with one public string per service host, set and read directly without
 * validation.
 */
package com.ld.sdk;

/**
 * Hosts that take the place of the SDK's own at init (e.g. local servers); an empty one keeps the default.
 */
public class TestHostInfo {
    public String userCenterUrl;
    public String chargeH5Host;
    public String loginHost;
    public String activityHost;
    public String chargeHost;
}
