/*
 * A plain data holder for one user's profile, identity and age/verification flags, set and read
 * directly through public fields.
 */
package com.ld.sdk;

/**
 * The signed-in user as the game sees it.
 */
public class LdUserInfo {
    public String uid;
    public String username;
    public String nickName;
    public String phoneNumber;
    public String email;
    public String avatar;
    public String password;
    public String realName;
    public String birthday;
    public boolean isAdult;
    public boolean isAuthenticated;
}
