package com.ld.sdk;

/**
 * The SDK's API as {@link LdSdkManger} hands it on; SdkApiImpl is the one implementation.
 */
public interface ISdkApi {
}
