package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: hears a request to the app server on the main
 * thread, first its start, then its end (a reply came) or its exception (none came).
 */
public interface UrlRequestCallBack {
    void urlRequestStart(DJ_CallBackResult result);

    void urlRequestEnd(DJ_CallBackResult result);

    void urlRequestException(DJ_CallBackResult result);
}
