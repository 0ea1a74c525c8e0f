/*
 * Gson fills the private body field from the JSON key body. When that key is absent, getBodyObj
 * returns null, and a missing secretKey reads as null.
 */
package com.brinonex.net.message.respone;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;

/**
 * 连接确认：secretKey 为用客户端 RSA 公钥加密的会话密钥（Base64），明文后 16 位为 AES 密钥
 */
@GameMessageMetadata(serviceId = 101)
public class ConfirmMsgResponse implements IGameMessage {
    private ConfirmMsgBody body;

    public ConfirmMsgBody getBodyObj() {
        return body;
    }

    public static class ConfirmMsgBody {
        private String secretKey;

        public String getSecretKey() {
            return secretKey;
        }
    }
}
