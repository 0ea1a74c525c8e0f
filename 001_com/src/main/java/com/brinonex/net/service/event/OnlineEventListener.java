/*
 * Receives the online and offline halves of OnlineEvent, which TcpManager splits on onlineStatus.
 */
package com.brinonex.net.service.event;

import java.util.EventListener;

public interface OnlineEventListener extends EventListener {

    /** 被服务器下线 */
    void outlineEvent(OnlineEvent event);

    /** 连接确认成功，已上线 */
    void onlineEvent(OnlineEvent event);
}
