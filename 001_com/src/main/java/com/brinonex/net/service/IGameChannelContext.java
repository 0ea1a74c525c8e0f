/*
 * Lists what a message handler can reach on its connection: player, sending, remote host and
 * request.
 */
package com.brinonex.net.service;

import com.brinonex.net.message.IGameMessage;

public interface IGameChannelContext {

    String getPlayerId();

    void sendMessage(IGameMessage msg);

    String getRemoteHost();

    <T> T getRequest();
}
