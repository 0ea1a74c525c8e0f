/*
 * Turns the server's offline notice into an OnlineEvent with status 0 and the server's offline
 * description, then passes it to the boot's service listener.
 */
package com.brinonex.net.service.processer;

import com.brinonex.TcpManager;
import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.respone.OutOnlineMsgRespone;
import com.brinonex.net.service.GameMessageHandler;
import com.brinonex.net.service.GameMessageMapping;
import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.impl.GameClientChannelContext;

/**
 * 下线通知
 */
@GameMessageHandler
public class OutOnlineProcesser {
    @GameMessageMapping(OutOnlineMsgRespone.class)
    public void process(OutOnlineMsgRespone msg, GameClientChannelContext context,GameClientConfig clientConfig) {
        try {
            //下线成功回调
            OnlineEvent event=new OnlineEvent(TcpManager.getInstance());
            event.setOnlineStatus(0);
            event.setOfflineDesc(msg.getBodyObj().getOfflineDesc());
            // Errors such as a missing body are printed and not rethrown, so the listener then
            // receives nothing.
            clientConfig.getBoot().getServiceListener().onOnlineEvent(event);
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
