/*
 * Role data for entering a game; mostly strings, with vipLevel and powerNum as ints that default
 * to 0.
 */
package com.ld.sdk.account.entry.info;

/**
 * 进入游戏的角色信息
 */
public class GameInfo {
    public String uid;
    public String serverId;
    public String serverName;
    public String roleId;
    public String level;
    public String roleName;
    public String roleType;
    public String money;
    public String partyName;
    public int vipLevel;
    public int powerNum;
    public String token;
}
