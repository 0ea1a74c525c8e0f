package com.dj.tools.manager;

/**
 * Stand-in for the host framework, not part of the SDK: the game's exit callback. The plug-in takes it
 * but calls none of its members, so it has none here.
 */
public interface DJ_ExitCallback {
}
