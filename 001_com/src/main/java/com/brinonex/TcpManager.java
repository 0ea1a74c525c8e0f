/*
 * Keeps at most one push connection for the process and turns its service callbacks into calls on
 * the two listeners given to start. start and stop are synchronized on the singleton, so a restart
 * always closes the old boot before the new one connects.
 */
package com.brinonex;

import com.brinonex.net.service.IGameServiceListener;
import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.event.OnlineEventListener;
import com.brinonex.net.service.event.PushMsgEvent;
import com.brinonex.net.service.event.PushMsgEventListener;

/**
 * 推送长连接：登录后连接推送服务器（设置见 GameClientConfig），上线、被下线和推送消息交给 SDK 的监听；
 * 也是这些事件的 source。
 */
public class TcpManager {
    private static final TcpManager instance = new TcpManager();
    private GameClientBoot boot;

    private TcpManager() {
    }

    public static TcpManager getInstance() {
        return instance;
    }

    /**
     * 后台连接；再次调用时替换之前的连接
     */
    public synchronized void start(String uid, String token, final PushMsgEventListener pushListener, final OnlineEventListener onlineListener) {
        // Replaces rather than adds: the previous event loop is shut down first.
        stop();
        boot = new GameClientBoot(new IGameServiceListener() {
            @Override
            public void onOnlineEvent(OnlineEvent event) {
                // Only status 1 counts as online; 0 and any other value go to outlineEvent.
                if (event.getOnlineStatus() == 1) {
                    onlineListener.onlineEvent(event);
                } else {
                    onlineListener.outlineEvent(event);
                }
            }

            @Override
            public void onPushMsg(PushMsgEvent event) {
                pushListener.pushmsgEvent(event);
            }
        });
        boot.connect(uid, token);
    }

    public synchronized void stop() {
        if (boot != null) {
            boot.close();
            boot = null;
        }
    }
}
