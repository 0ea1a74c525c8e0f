/*
 * Opens one Netty TCP connection to the push server and tears it down again. The constructor takes
 * host, port and key from a new GameClientConfig, so those must be set before the boot is created.
 * connect builds the pipeline: inbound data runs through frame splitting, DecodeHandler and
 * ResponseHandler, and outbound messages pass EncodeHandler. close shuts the single event loop
 * down, after which this boot cannot connect again.
 */
package com.brinonex;

import com.brinonex.config.GameClientConfig;
import com.brinonex.net.handler.ResponseHandler;
import com.brinonex.net.handler.codec.DecodeHandler;
import com.brinonex.net.handler.codec.EncodeHandler;
import com.brinonex.net.service.IGameServiceListener;

import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

/**
 * 一个推送连接：netty 客户端
 */
public class GameClientBoot {
    /**
     * Caps one frame at 1 MiB after the length prefix; a larger frame makes the frame decoder fail
     * and the channel close.
     */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;
    private final GameClientConfig clientConfig = new GameClientConfig(this);
    private final IGameServiceListener serviceListener;
    /**
     * One thread carries the socket, the codecs and every handler callback.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);

    public GameClientBoot(IGameServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public IGameServiceListener getServiceListener() {
        return serviceListener;
    }

    /**
     * 后台连接，连上后发送登录
     */
    public void connect(final String uid, final String token) {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Reads a 4-byte length at offset 0 and strips it, passing on serviceId
                        // plus body; that length counts only those bytes, as EncodeHandler writes
                        // it.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4));
                        ch.pipeline().addLast(new DecodeHandler());
                        ch.pipeline().addLast(new EncodeHandler());
                        ch.pipeline().addLast("responseHandler", new ResponseHandler(clientConfig, uid, token));
                    }
                });
        bootstrap.connect(clientConfig.getHost(), clientConfig.getPort()).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    // A failed connect is only printed; no listener hears of it and nothing
                    // retries.
                    future.cause().printStackTrace();
                }
            }
        });
    }

    /**
     * 断开连接
     */
    public void close() {
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS);
    }
}
