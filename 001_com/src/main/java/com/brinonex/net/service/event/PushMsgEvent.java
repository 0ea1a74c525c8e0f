/*
 * Wraps one push body for the SDK listener; the getter and setter hand over the same body object,
 * so a change made through either is shared.
 */
package com.brinonex.net.service.event;

import com.brinonex.net.message.respone.PushMsgRespone;

import java.util.EventObject;

/**
 * 推送消息事件
 */
public class PushMsgEvent extends EventObject {
    private PushMsgRespone.PushMsgBody msgbody;

    public PushMsgEvent(Object source, PushMsgRespone.PushMsgBody msgbody) {
        super(source);
        this.msgbody = msgbody;
    }

    public PushMsgRespone.PushMsgBody getMsgbody() {
        return msgbody;
    }

    public void setMsgbody(PushMsgRespone.PushMsgBody msgbody) {
        this.msgbody = msgbody;
    }
}
