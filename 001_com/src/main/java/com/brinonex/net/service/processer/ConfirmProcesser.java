/*
 * Handles the server's confirm response that completes the connection handshake. It recovers the
 * session AES key, installs it on both codec handlers, starts heartbeats and then reports the
 * client as online.
 */
package com.brinonex.net.service.processer;

import com.brinonex.TcpManager;
import com.brinonex.common.utils.Base64Utils;
import com.brinonex.common.utils.RSAUtils;
import com.brinonex.config.GameClientConfig;
import com.brinonex.net.handler.HeartbeatHandler;
import com.brinonex.net.handler.codec.DecodeHandler;
import com.brinonex.net.handler.codec.EncodeHandler;
import com.brinonex.net.message.respone.ConfirmMsgResponse;
import com.brinonex.net.service.GameMessageHandler;
import com.brinonex.net.service.GameMessageMapping;
import com.brinonex.net.service.event.OnlineEvent;
import com.brinonex.net.service.impl.GameClientChannelContext;

import io.netty.channel.Channel;

/**
 * 确认消息回复
 */
@GameMessageHandler
public class ConfirmProcesser {
    @GameMessageMapping(ConfirmMsgResponse.class)
    public void process(ConfirmMsgResponse msg, GameClientChannelContext context,GameClientConfig clientConfig) {
        try {
            // The response carries a Base64 RSA-encrypted key, which is decrypted with the
            // client's Base64 RSA private key taken from the config.
            byte[] data=RSAUtils.decryptByPrivateKey(Base64Utils.decodeFromString(msg.getBodyObj().getSecretKey()),Base64Utils.decodeFromString(clientConfig.getRsaPrivateKey()));
            String decryptKey=new String(data, "utf-8");
            // Only the last 16 characters of the decrypted text become the AES key; a shorter
            // string throws here and the handshake stops before any handler is changed.
            String secretKey =decryptKey.substring(decryptKey.length()-16);
            Channel channel =context.getChannel();
            //修改解码key
            DecodeHandler decodeHandler=channel.pipeline().get(DecodeHandler.class);
            decodeHandler.setAesSecretKey(secretKey);
            //修改加密key
            EncodeHandler encodeHandler=channel.pipeline().get(EncodeHandler.class);
            encodeHandler.setAesSecretKey(secretKey);
            // The heartbeat handler is inserted right after the handler named responseHandler,
            // which must already be in the pipeline, and only after both codecs have the new key.
            channel.pipeline().addAfter("responseHandler", "HeartbeatHandler", new HeartbeatHandler());
            //置成功状态
            HeartbeatHandler heartbeatHandler=channel.pipeline().get(HeartbeatHandler.class);
            heartbeatHandler.setConfirmSuccess(true);
            //成功回调
            OnlineEvent event=new OnlineEvent(TcpManager.getInstance());
            event.setOnlineStatus(1);
            // Online status 1 goes to the boot's service listener; any earlier failure is printed
            // and no event is sent.
            clientConfig.getBoot().getServiceListener().onOnlineEvent(event);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
