/*
 * Lazily created singleton whose methods are one-line forwards. The only logic is the fixed
 * arguments some of them add: null test hosts, the login flag and the float-window flag. No
 * argument is checked here.
 */
package com.ld.sdk;

import android.app.Activity;
import android.content.Context;

import com.ld.sdk.account.api.EntryCallback;
import com.ld.sdk.account.api.ExitCallBack;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.api.PayCallback;
import com.ld.sdk.account.api.VerifyIdCardListener;

/**
 * The SDK's entry for the game and the channel plug-in. It holds the one SdkApiImpl, which also calls back
 * through here, so every member goes to that same instance.
 */
public class LdSdkManger {
    private static LdSdkManger instance;
    /**
     * Created with the manager and never replaced, so whatever SdkApiImpl keeps between init and
     * later calls lasts as long as this singleton.
     */
    private final SdkApiImpl mSdkApi = new SdkApiImpl();

    public static synchronized LdSdkManger getInstance() {
        if (instance == null) {
            instance = new LdSdkManger();
        }
        return instance;
    }

    public void init(Activity activity, LdInfo ldInfo, InitCallBack initCallBack) {
        // Same as the four-argument form with null hosts.
        init(activity, ldInfo, null, initCallBack);
    }

    /** As init, with hosts that take the place of the SDK's own (null keeps them). */
    public void init(Activity activity, LdInfo ldInfo, TestHostInfo testHostInfo, InitCallBack initCallBack) {
        mSdkApi.init(activity, ldInfo, testHostInfo, initCallBack);
    }

    public void showLoginView(Activity activity, LoginCallBack loginCallBack) {
        // A login started from the game always passes false in the flag slot.
        mSdkApi.showLoginView(activity, false, loginCallBack);
    }

    public void showExitView(Activity activity, ExitCallBack exitCallBack) {
        mSdkApi.showExitView(activity, exitCallBack);
    }

    public void showChargeView(Activity activity, LdPayInfo payInfo, PayCallback payCallback) {
        mSdkApi.showChargeView(activity, payInfo, payCallback);
    }

    public void enterGame(Context context, LdGameInfo gameInfo, EntryCallback callback) {
        mSdkApi.enterGame(context, gameInfo, callback);
    }

    public void DoRelease(Activity activity) {
        mSdkApi.DoRelease(activity);
    }

    public void showFloatView(Activity activity) {
        // Show and hide share showFloatWindow and differ only in the flag: true here, false in
        // hideFlowView.
        mSdkApi.showFloatWindow(activity, true);
    }

    public void hideFlowView(Activity activity) {
        mSdkApi.showFloatWindow(activity, false);
    }

    public void showUserCenter(boolean isBubble) {
        mSdkApi.showUserCenter(isBubble);
    }

    public void verifyIdCard(Activity activity, boolean isForce, VerifyIdCardListener listener) {
        // isForce passes through unchanged, and the dialog and its result come from
        // showVerifyDialog.
        mSdkApi.showVerifyDialog(activity, isForce, listener);
    }

    public void closeDialog() {
        mSdkApi.closeDialog();
    }

    public void jumpPage(Context context, String url, int pageId) {
        mSdkApi.jumpPage(context, url, pageId);
    }

    public void onResultPhoneStatePermissions() {
        mSdkApi.onResultPhoneStatePermissions();
    }
}
