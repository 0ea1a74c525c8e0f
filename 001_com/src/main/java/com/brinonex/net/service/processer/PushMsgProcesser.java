/*
 * Forwards the payload of a server push message to the boot's service listener as a PushMsgEvent.
 */
package com.brinonex.net.service.processer;

import com.brinonex.TcpManager;
import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.respone.PushMsgRespone;
import com.brinonex.net.service.GameMessageHandler;
import com.brinonex.net.service.GameMessageMapping;
import com.brinonex.net.service.event.PushMsgEvent;
import com.brinonex.net.service.impl.GameClientChannelContext;

/**
 * 消息推送
 */
@GameMessageHandler
public class PushMsgProcesser {
    @GameMessageMapping(PushMsgRespone.class)
    public void process(PushMsgRespone msg, GameClientChannelContext context,GameClientConfig clientConfig) {
        try {
            // A message without a body is dropped silently, and exceptions from the listener are
            // printed, not propagated.
            if(msg.getBodyObj()!=null) {
                PushMsgEvent pushMsgEvent = new PushMsgEvent(TcpManager.getInstance(), msg.getBodyObj());
                clientConfig.getBoot().getServiceListener().onPushMsg(pushMsgEvent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
}
