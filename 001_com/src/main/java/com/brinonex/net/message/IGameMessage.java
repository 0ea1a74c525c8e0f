package com.brinonex.net.message;

/**
 * 消息标记接口；消息类用 {@link GameMessageMetadata} 标出 serviceId，以 JSON（Gson）收发
 */
public interface IGameMessage {
}
