/*
 * Callback with login type, result code, message, and Session.
 */
package com.ld.sdk.account.listener;

import com.ld.sdk.account.entry.info.Session;

public interface WxQQLoginListener {
    void callback(String type, int code, String msg, Session session);
}
