/*
 * The first frame of a connection; Gson writes it as a JSON object whose key body holds uid and
 * token, and leaves out null values.
 */
package com.brinonex.net.message.request;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;

/**
 * 连接后发送的登录：告诉服务器连接属于哪个用户
 */
@GameMessageMetadata(serviceId = 1)
public class LoginMsgRequest implements IGameMessage {
    private final LoginMsgBody body;

    public LoginMsgRequest(String uid, String token) {
        body = new LoginMsgBody();
        body.uid = uid;
        body.token = token;
    }

    public static class LoginMsgBody {
        private String uid;
        private String token;
    }
}
