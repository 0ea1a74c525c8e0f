package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: which exchange an app server reply answers.
 */
public enum DJ_TransType {
    CREATE_USER,
    CREATE_ORDER
}
