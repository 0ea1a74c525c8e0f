/*
 * Sends a heartbeat every 30 seconds on the channel's event loop, starting 30 seconds after the
 * handler is added. Each tick is skipped until confirmSuccess is set. Removing the handler cancels
 * the task without interrupting a tick that is running.
 */
package com.brinonex.net.handler;

import com.brinonex.net.message.request.HeartbeatMsgRequest;

import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.ScheduledFuture;

/**
 * 确认成功后定时发送心跳，保持连接
 */
public class HeartbeatHandler extends ChannelInboundHandlerAdapter {
    private static final int HEARTBEAT_SECONDS = 30;
    /**
     * Volatile so that a value set from any thread is seen by the event-loop task.
     */
    private volatile boolean confirmSuccess;
    private ScheduledFuture<?> heartbeatTask;

    public void setConfirmSuccess(boolean confirmSuccess) {
        this.confirmSuccess = confirmSuccess;
    }

    @Override
    public void handlerAdded(final ChannelHandlerContext ctx) {
        heartbeatTask = ctx.executor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (confirmSuccess) {
                    // ctx.writeAndFlush starts at this handler and moves toward the head, so an
                    // EncodeHandler must sit before it in the pipeline.
                    ctx.writeAndFlush(new HeartbeatMsgRequest());
                }
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        heartbeatTask.cancel(false);
    }
}
