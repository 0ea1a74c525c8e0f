/*
 * Receives the two kinds of event that message handlers produce: online status changes and pushed
 * messages.
 */
package com.brinonex.net.service;

import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.event.PushMsgEvent;

/**
 * 消息处理类回调的服务监听
 */
public interface IGameServiceListener {

    void onOnlineEvent(OnlineEvent event);

    void onPushMsg(PushMsgEvent event);
}
