/*
 * Carries an online status and an offline reason. They start as 0 and null, so an event whose
 * status is never set goes down TcpManager's outlineEvent path.
 */
package com.brinonex.net.service.event;

import java.util.EventObject;

/**
 * 上下线事件：onlineStatus 1 上线，0 被服务器下线（offlineDesc 为原因）
 */
public class OnlineEvent extends EventObject {
    private int onlineStatus;
    private String offlineDesc;

    public OnlineEvent(Object source) {
        super(source);
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(int onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public String getOfflineDesc() {
        return offlineDesc;
    }

    public void setOfflineDesc(String offlineDesc) {
        this.offlineDesc = offlineDesc;
    }
}
