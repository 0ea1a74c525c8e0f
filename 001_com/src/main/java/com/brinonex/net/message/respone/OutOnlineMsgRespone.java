/*
 * The server's notice that this connection is taken offline; Gson fills body from its JSON key,
 * and absent keys leave body or offlineDesc null.
 */
package com.brinonex.net.message.respone;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;

/**
 * 下线通知
 */
@GameMessageMetadata(serviceId = 104)
public class OutOnlineMsgRespone implements IGameMessage {
    private OutOnlineMsgBody body;

    public OutOnlineMsgBody getBodyObj() {
        return body;
    }

    public static class OutOnlineMsgBody {
        private String offlineDesc;

        public String getOfflineDesc() {
            return offlineDesc;
        }
    }
}
