package com.brinonex.net.message.request;

import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;

/**
 * 心跳
 */
@GameMessageMetadata(serviceId = 2)
public class HeartbeatMsgRequest implements IGameMessage {
}
