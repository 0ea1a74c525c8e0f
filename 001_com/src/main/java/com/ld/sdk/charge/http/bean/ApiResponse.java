/*
 * Generic reply envelope whose data field holds the typed payload.
 */
package com.ld.sdk.charge.http.bean;

/**
 * Reply envelope of the pay server. The reply text is read from msg by some callers and from
 * message by others, so both keys are kept.
 */
public class ApiResponse<T> {
    public int code;
    public String msg;
    public String message;
    public T data;

    public ApiResponse() {
    }

    /**
     * Puts the same text in msg and message, so either reader sees it.
     */
    public ApiResponse(int code, String message) {
        this.code = code;
        this.msg = message;
        this.message = message;
    }

    /**
     * Only a code of exactly 200 counts as success.
     */
    public boolean isSuccess() {
        return code == 200;
    }
}
