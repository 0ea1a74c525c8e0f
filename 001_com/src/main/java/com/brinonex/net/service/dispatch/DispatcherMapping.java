/*
 * Immutable pairing of a handler object with one of its methods; calling the handler means
 * invoking targetMethod on targetObj.
 */
package com.brinonex.net.service.dispatch;

import java.lang.reflect.Method;

/**
 * 消息对应的处理对象和方法
 */
public class DispatcherMapping {
    private final Object targetObj;
    private final Method targetMethod;

    public DispatcherMapping(Object targetObj, Method targetMethod) {
        this.targetObj = targetObj;
        this.targetMethod = targetMethod;
    }

    public Object getTargetObj() {
        return targetObj;
    }

    public Method getTargetMethod() {
        return targetMethod;
    }
}
