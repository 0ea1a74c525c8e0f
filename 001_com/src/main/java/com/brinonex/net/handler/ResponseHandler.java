/*
 * Sits last in the pipeline. It sends the login once the socket connects, then hands every decoded
 * message to the dispatcher with a new channel context built around the same config.
 */
package com.brinonex.net.handler;

import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.IGameMessage;
import com.brinonex.net.message.request.LoginMsgRequest;
import com.brinonex.net.service.DispatchGameMessageService;
import com.brinonex.net.service.impl.GameClientChannelContext;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 连接后发送登录；收到的消息交给 DispatchGameMessageService 分发到处理类
 */
public class ResponseHandler extends SimpleChannelInboundHandler<IGameMessage> {
    private final GameClientConfig clientConfig;
    private final String uid;
    private final String token;

    public ResponseHandler(GameClientConfig clientConfig, String uid, String token) {
        this.clientConfig = clientConfig;
        this.uid = uid;
        this.token = token;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // The EncodeHandler is built without a key, so unless one is set before this point, the
        // login travels as plain JSON.
        ctx.writeAndFlush(new LoginMsgRequest(uid, token));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, IGameMessage msg) {
        DispatchGameMessageService.getInstance().callMethod(msg, new GameClientChannelContext(ctx.channel(), msg, clientConfig), clientConfig);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // 解不开的帧（如密钥不对）：断开
        cause.printStackTrace();
        // Only the channel closes; the event loop keeps running and nothing reconnects.
        ctx.close();
    }
}
