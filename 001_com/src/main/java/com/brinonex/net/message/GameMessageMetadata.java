/*
 * Gives a message class its frame serviceId; runtime retention lets both codecs read it by
 * reflection.
 */
package com.brinonex.net.message;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 消息的 serviceId（帧头里的消息号）
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameMessageMetadata {
    int serviceId();
}
