package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: the addresses of the game's app server. They are
 * settings: a run or test sets them (e.g. to standin.GameAppServer's loginUrl() / payUrl()).
 */
public class DJ_Constants {
    /** Login exchange: channel user in, app user id and token out. */
    public static String URL_LOGIN;
    /** Order: pay params in, order id out. */
    public static String URL_PAY;
}
