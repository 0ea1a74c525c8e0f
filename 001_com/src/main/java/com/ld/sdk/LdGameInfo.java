/*
 * Public fields the game fills with no checks; strings stay null and the two ints stay 0 when
 * unset.
 */
package com.ld.sdk;

/**
 * The role the game reports on entering the game.
 */
public class LdGameInfo {
    public String uid;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String roleType;
    public String level;
    public String money;
    public String partyName;
    public int vipLevel;
    public int powerNum;
}
