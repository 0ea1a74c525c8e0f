package com.dj.tools.utils;

import com.google.gson.Gson;

/**
 * Stand-in for the host framework, not part of the SDK: reads the app server's JSON reply.
 */
public class DJ_UserInfoParser {

    /** Throws com.google.gson.JsonParseException when the reply is not such an object. */
    public DJ_ResponseResultVO parse(String json) {
        return new Gson().fromJson(json, DJ_ResponseResultVO.class);
    }
}
