/*
 * Plays the game inside the aggregator framework for a driver such as Walk. It forwards its
 * lifecycle to the LeiDian_ChannelManager singleton and offers login, enterGame, buy, logout and
 * quit as one call each. The activity passes itself as every callback and as the user listener.
 * Init, login and pay results and logout or switch events therefore all go through receive into
 * one list, in arrival order. A driver knows a job has answered when the size of received grows.
 */
package com.ld.game.example;

import android.app.Activity;
import android.os.Bundle;

import com.dj.game.handle.LeiDian_ChannelManager;
import com.dj.tools.manager.DJ_ExitCallback;
import com.dj.tools.manager.DJ_GameRoleInfo;
import com.dj.tools.manager.DJ_InitCallback;
import com.dj.tools.manager.DJ_LoginCallBack;
import com.dj.tools.manager.DJ_PayCallBack;
import com.dj.tools.manager.DJ_PayParams;
import com.dj.tools.manager.DJ_User;
import com.dj.tools.manager.DJ_UserListener;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The example game. It does the aggregator framework's part for the channel plug-in: it calls
 * LeiDian_ChannelManager's jobs and lifecycle hooks as the framework would, and prints what the game receives.
 */
public class GameActivity extends Activity implements DJ_InitCallback, DJ_LoginCallBack, DJ_PayCallBack, DJ_UserListener {
    /** The run's console (the SDK's own prints go to its log). */
    public static final PrintStream CONSOLE = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    /**
     * Taken when the activity is constructed, so it is whatever instance getInstance holds at that
     * moment.
     */
    private final LeiDian_ChannelManager channel = LeiDian_ChannelManager.getInstance();
    /** What the game received, one line a callback. */
    public final List<String> received = new ArrayList<>();
    /** The last purchase; its order id comes from the game's app server. */
    public DJ_PayParams payParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before appInit, so a logout or switch raised from init onward already reaches this
        // activity.
        channel.setUserListener(this);
        channel.onCreate(savedInstanceState);
        channel.appInit(this, false, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        channel.onResume(this);
    }

    @Override
    protected void onPause() {
        // The plug-in hears pause and destroy before the activity's own step, and resume after it.
        channel.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        channel.onDestroy(this);
        super.onDestroy();
    }

    public void login() {
        channel.doLogin(this, this);
    }

    public void enterGame(String roleId, String roleName, String zoneId, String zoneName) {
        // typeId is static, shared by every role info rather than carried in role; this game
        // always sets it to 0 before reporting.
        DJ_GameRoleInfo.typeId = 0;
        DJ_GameRoleInfo role = new DJ_GameRoleInfo();
        // urId and roleId are both given the game's role id.
        role.setUrId(roleId);
        role.setRoleId(roleId);
        role.setRoleName(roleName);
        role.setZoneId(zoneId);
        role.setZoneName(zoneName);
        role.setRoleLevel("1");
        role.setVip("0");
        role.setBalance("0");
        role.setPartyName("");
        channel.setRoleData(this, role);
    }

    public void buy(int amount, String productId, String productName) {
        // A new object for each purchase. Its order id stays null until handle receives the app
        // server's order reply.
        payParams = new DJ_PayParams();
        payParams.setAmount(amount);
        payParams.setProductId(productId);
        payParams.setProductName(productName);
        payParams.setBody(productName);
        channel.doStartPay(this, payParams, this);
    }

    public void logout() {
        // The logout result comes through onLogout of the user listener set in onCreate, not
        // through a parameter.
        channel.doLogout(this, null);
    }

    public void quit() {
        // DJ_ExitCallback declares no methods, so the exit shows only as the activity finishing,
        // which Walk waits on.
        channel.doExitQuit(this, new DJ_ExitCallback() {
        });
    }

    private void receive(String line) {
        received.add(line);
        // CONSOLE writes to the process's standard output descriptor, so these lines still reach
        // the terminal after Start has redirected System.out to the log file.
        CONSOLE.println("   game <- " + line);
    }

    @Override
    public void onSuccess(String msg) {
        receive("DJ_InitCallback.onSuccess(" + msg + ")");
    }

    @Override
    public void onFailed(int code, String msg) {
        receive("DJ_InitCallback.onFailed(" + code + ", " + msg + ")");
    }

    @Override
    public void onLoginSuccess(DJ_User user) {
        receive("DJ_LoginCallBack.onLoginSuccess(" + user + ")");
    }

    @Override
    public void onLoginFailed(int code, String msg) {
        receive("DJ_LoginCallBack.onLoginFailed(" + code + ", " + msg + ")");
    }

    @Override
    public void onPayCallback(int code, String msg) {
        receive("DJ_PayCallBack.onPayCallback(" + code + ", " + msg + ")");
    }

    @Override
    public void onLogout(int code, String msg) {
        receive("DJ_UserListener.onLogout(" + code + ", " + msg + ")");
    }

    @Override
    public void onSwitchUser(DJ_User user, int code) {
        receive("DJ_UserListener.onSwitchUser(" + user + ", " + code + ")");
    }
}
