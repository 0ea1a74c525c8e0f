/*
 * Callback with one method that takes no arguments and returns no result.
 */
package com.ld.sdk.account.api;

public interface PermissionsListener {
    void callback();
}
