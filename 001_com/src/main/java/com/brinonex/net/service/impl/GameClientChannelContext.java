/*
 * Wraps one Netty Channel together with the request message and client config that processors
 * receive, giving them a way to write replies and reach the channel's pipeline.
 */
package com.brinonex.net.service.impl;

import android.util.Log;

import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.IGameMessage;
import com.brinonex.net.service.IGameChannelContext;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class GameClientChannelContext implements IGameChannelContext {

	private Channel channel;

	private IGameMessage request;


	private GameClientConfig gameClientConfig;

	public GameClientChannelContext(Channel channel,
			IGameMessage request, GameClientConfig gameClientConfig) {
		this.channel = channel;
		this.request = request;
		this.gameClientConfig = gameClientConfig;
	}

	@Override
	public String getPlayerId() {
		return "0";
	}

	/**
	 * 发送消息
	 */
	@Override
	public void sendMessage(IGameMessage msg) {
		// Writes only while the channel is both active and open; otherwise the message is dropped
		// and only a debug log line is written.
		if (channel.isActive() && channel.isOpen()) {
			channel.writeAndFlush(msg);
		} else {
			Log.d("channel", "channel 已失效，发消息失败");
		}
	}

	@Override
	public String getRemoteHost() {
		// Assumes the remote address is an InetSocketAddress; the cast fails for any other address
		// type.
		return ((InetSocketAddress) this.channel.remoteAddress()).getAddress()
				.getHostAddress();
	}

	@Override
	public <T> T getRequest() {
		return (T) this.request;
	}

	public Channel getChannel() {
		return this.channel;
	}

	public GameClientConfig getGameClientConfig() {
		return this.gameClientConfig;
	}




}
