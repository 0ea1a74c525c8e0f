/*
 * Names the message class a handler method takes; it is kept at runtime so reflection can read
 * value.
 */
package com.brinonex.net.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理方法对应的消息类
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GameMessageMapping {
    Class<?> value();
}
