package com.ld.analytics.sdk;

/**
 * Stand-in, not part of the SDK: the init settings of the maker's analytics SDK (not served by any
 * registry), with the fields the SDK's report managers fill in.
 */
public class AnalyticsInitInfo {
    public String gameId;
    public String channelId;
    public String sunChannelId;
}
