package com.dj.tools.utils;

/**
 * Stand-in for the host framework, not part of the SDK: the plug-in only holds a field of this type and
 * uses none of its members, so it has none here.
 */
public class DJ_DataFromAssets {
}
