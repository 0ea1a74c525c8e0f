/*
 * Receives each pushed message that TcpManager forwards from the service listener.
 */
package com.brinonex.net.service.event;

import java.util.EventListener;

public interface PushMsgEventListener extends EventListener {

    void pushmsgEvent(PushMsgEvent event);
}
