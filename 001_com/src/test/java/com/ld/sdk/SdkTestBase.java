package com.ld.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinonex.TcpManager;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.VerifyManager;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.ApiConfig;
import com.ld.sdk.account.api.InitCallBack;
import com.ld.sdk.account.api.LoginCallBack;
import com.ld.sdk.account.db.UserDataBase;
import com.ld.sdk.account.entry.info.AccountInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.RequestListener;
import com.ld.sdk.account.ui.floatingball.BallImageView;
import com.ld.sdk.account.ui.floatingball.FlyingBall;
import com.ld.sdk.charge.PayApiImpl;
import com.ld.sdk.charge.http.PayNetApi;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.PayServer;
import standin.SignInServer;

/**
 * Runs the SDK as a game would, under Robolectric, against the sign-in and pay stand-ins on 127.0.0.1:
 * each test starts from a fresh process state (the SDK's singletons dropped), a fresh server pair and a game
 * activity. {@link #waitFor} runs the main looper (advancing its clock) and starts every activity the SDK starts.
 * The plug-in's tests and the example's run use it too (ld-sdk's test-jar).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * GAME_ID and SECRET go both to the sign-in server and into the SDK's init info, so the ids
     * and signatures the SDK sends match what the server expects.
     */
    protected static final String GAME_ID = "5001";
    protected static final String SECRET = "secret-5001";

    /** Singletons that keep a process's state. */
    private static final Class<?>[] SINGLETONS = {LdSdkManger.class, AccountApiImpl.class, UserAccountMgr.class,
            UserDataBase.class, AccountFileSystem.class, ApiConfig.class, FlyingBall.class, DataReportMgr.class,
            LdReportDataMgr.class, PayApiImpl.class, PayNetApi.class, DownloadMgr.class, WXQQLoginMgr.class,
            VerifyManager.class};

    /**
     * Both servers are created in startSdkHost and stopped in stopSdkHost, so no account or
     * session carries over from one test to the next.
     */
    protected SignInServer signIn;
    protected PayServer pay;
    protected Application app;
    protected Activity game;
    /** Every intent the SDK started, in order (activities of the SDK are also launched). */
    protected final List<Intent> startedIntents = new ArrayList<>();
    /** The activities launched from those intents, in order. */
    protected final List<Activity> launched = new ArrayList<>();
    /**
     * Controllers of the launched activities, kept so launchStarted can take a finished one
     * through pause, stop and destroy; the list only grows within a test.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startSdkHost() throws Exception {
        // The reset comes first so the getInstance calls below build a new ApiConfig and other
        // singletons instead of reusing the previous test's, host URLs included.
        resetSingletons(SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        signIn = new SignInServer(GAME_ID, SECRET);
        signIn.start();
        pay = new PayServer();
        pay.start();
        // Both report hosts point at loopback, so report traffic goes to the local machine instead
        // of the configured hosts.
        DataReportMgr.TEST_NET_IP = "127.0.0.1";
        DataReportMgr.SERVER_NET_IP = "127.0.0.1";
        // The hosts are set on the freshly built ApiConfig, so the account and pay layers send
        // their requests to this test's servers.
        ApiConfig.getInstance().setHostUrl(signIn.url());
        ApiConfig.getInstance().setPayHost(pay.url());
        // No separate H5 cashier host: the pay page loads the cashier URL of the stand-in's order.
        ApiConfig.getInstance().setPayH5Host("");
        // setup() takes the activity through create, start and resume, so the SDK is handed a
        // resumed game activity to attach its views to.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopSdkHost() {
        // TcpManager is not in SINGLETONS, so this stop is the only thing here that ends its work
        // between tests.
        TcpManager.getInstance().stop();
        signIn.stop();
        pay.stop();
    }

    /** Drops the singletons of these classes, as a new process would (the user database closed). */
    protected static void resetSingletons(Class<?>... classes) throws Exception {
        UserDataBase db = null;
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final fields whose type is the declaring class itself are
                // cleared. For example, a static UserDataBase field declared in UserDataBase is
                // set to null, while a static final constant or a field of another type stays as
                // it is.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    // The database instance is set aside and closed only after every field is
                    // cleared; if several are found, only the last one is closed.
                    if (f.get(null) instanceof UserDataBase) {
                        db = (UserDataBase) f.get(null);
                    }
                    f.set(null, null);
                }
            }
        }
        if (db != null) {
            db.close();
        }
    }

    /** The game's ids, passed on as a test build does (LdInfo.isTest). */
    protected LdInfo ldInfo() {
        // isTest marks a test build, and channel "1" and sunChannel "2" equal the values
        // AccountTestBase.init sends, so both ways of initialising present the same ids.
        LdInfo info = new LdInfo();
        info.gameId = GAME_ID;
        info.channel = "1";
        info.sunChannel = "2";
        info.appSecret = SECRET;
        info.isTest = true;
        return info;
    }

    /** Initialises the SDK through its facade and waits for the result. */
    protected void initSdk() {
        // The one-element array lets the anonymous callback set a flag that the waitFor lambda
        // reads, while onFail fails the test at once with the reported description.
        final boolean[] done = new boolean[1];
        LdSdkManger.getInstance().init(game, ldInfo(), new InitCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFail(String desc) {
                fail("init failed: " + desc);
            }
        });
        waitFor(() -> done[0]);
    }

    /** Runs the main looper in 50 ms steps, launching the activities the SDK starts, until the condition holds (30 s). */
    protected void waitFor(BooleanSupplier condition) {
        // The 30 s limit is wall time, not looper time. Each turn moves the looper clock 50 ms, so
        // a 1 s delayed post of the SDK comes due after 20 turns. The 5 ms sleep gives network
        // threads real time to answer, and a timeout reports heard so the failure shows which
        // callbacks did arrive.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; heard " + heard);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Activities started during a turn are launched before the condition is checked again,
            // so a screen the SDK opens already exists when a test looks for it.
            launchStarted();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches the started activities; a launched one that has finished is destroyed, as the system does. */
    private void launchStarted() {
        for (ActivityController<? extends Activity> controller : controllers) {
            // Activities that called finish are destroyed first, as the system would do, so their
            // onDestroy runs before any new activity is launched.
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Intent intent;
        // The queue of started intents is drained one by one, and every intent is recorded. Only
        // intents aimed at a component in this app's package are built, because other packages'
        // activities cannot be instantiated here.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startedIntents.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // The activity is built with the very intent that started it, so it reads
                    // extras such as VerifyActivity's "bean" as it would on a device.
                    controllers.add(Robolectric.buildActivity(cls, intent).setup());
                    launched.add(controllers.get(controllers.size() - 1).get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The newest launched activity of the given class that is still open. */
    protected <T extends Activity> T open(Class<T> cls) {
        // Scanning from the end returns the newest match. An activity that has called finish
        // counts as gone even before launchStarted destroys it, so closure can be asserted right
        // after a wait.
        for (int i = launched.size() - 1; i >= 0; i--) {
            Activity a = launched.get(i);
            if (cls.isInstance(a) && !a.isFinishing()) {
                return cls.cast(a);
            }
        }
        return null;
    }

    /** The shown view with the given id name under root. */
    protected <T extends View> T view(View root, String idName) {
        // The id is resolved by name through ResIdManger at run time, and a missing view fails the
        // test with that name. The cast is unchecked, so a wrong view type only shows up as a
        // ClassCastException at the caller.
        View v = root.findViewById(ResIdManger.getResId(app, "id", idName));
        assertNotNull(idName, v);
        return (T) v;
    }

    protected <T extends View> T view(Activity activity, String idName) {
        return view(activity.getWindow().getDecorView(), idName);
    }

    protected void type(View root, String idName, String text) {
        TextView v = view(root, idName);
        v.setText(text);
    }

    protected void click(View root, String idName) {
        view(root, idName).performClick();
    }

    protected void click(Activity activity, String idName) {
        click(activity.getWindow().getDecorView(), idName);
    }

    /** Runs the main looper without moving its clock (the SDK's own timeouts stay due), until the condition holds (30 s). */
    protected void waitNow(BooleanSupplier condition) {
        // Unlike waitFor, idle() runs only what is already due and leaves delayed posts pending.
        // Use it to check state before one of the SDK's timers fires.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            launchStarted();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A new process has had no click yet: LdUtils.isFastClick keeps the last one, and each test's clock starts over
     * (forgotten after each test too, for the tests outside this base). */
    @Before
    @After
    public void forgetLastClick() throws Exception {
        // The field is private and static, so it is reached by reflection, and 0 means no earlier
        // click.
        Field last = LdUtils.class.getDeclaredField("sLastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** What the game's LoginCallBack heard, in order: "loginSuccess <uid>", "loginFail <msg>", "loginLogout", … */
    protected final List<String> heard = new ArrayList<>();

    /** The game's login callback: what it hears goes to {@link #heard}. */
    protected final LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void loginSuccess(String uid, String timestamp, String sign) {
            // Only the uid is kept and timestamp and sign are dropped, which is why login can read
            // the uid back from after the prefix.
            heard.add("loginSuccess " + uid);
        }

        @Override
        public void loginFail(String msg) {
            heard.add("loginFail " + msg);
        }

        @Override
        public void loginLogout() {
            heard.add("loginLogout");
        }

        @Override
        public void accountCancellation() {
            heard.add("accountCancellation");
        }

        @Override
        public void exitGame() {
            heard.add("exitGame");
        }
    };

    /** The game asks for the login page, hearing the results in {@link #heard}; returns the login activity. */
    protected LoginActivity showLogin() {
        // The callback passed here receives every result of the flows started from this page, so
        // all of them land in heard.
        LdSdkManger.getInstance().showLoginView(game, loginCallBack);
        waitFor(() -> open(LoginActivity.class) != null);
        return open(LoginActivity.class);
    }

    /** The user picks the password tab of the open login page; returns that page. */
    protected View passwordPage() {
        // Clicking the tab selects the password page, but the pager holds several pages as
        // children. The first child whose register_view exists and is VISIBLE is taken as the
        // password page.
        Activity login = open(LoginActivity.class);
        click(login, "pwd_login_layout");
        ViewGroup pager = view(login, "view_pager");
        for (int i = 0; i < pager.getChildCount(); i++) {
            View register = pager.getChildAt(i).findViewById(ResIdManger.getResId(app, "id", "register_view"));
            if (register != null && register.getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no password page");
    }

    /** The user types a name and password on the password page, accepts the agreement and taps login. */
    protected void submitPassword(View page, String userName, String password) {
        type(page, "login_account_username", userName);
        type(page, "login_account_password", password);
        ((CheckBox) view(page, "register_accept_agreement")).setChecked(true);
        click(page, "login_account_login");
    }

    /** Registers an account on the sign-in stand-in as the SDK's register page does (a taken name stays); its answer. */
    protected Result register(String userName, String password) {
        // confirmNewPwd repeats the password as the register page's confirmation field would. The
        // answer is returned unchecked, so registering a name that is already taken leaves the
        // earlier account in place.
        AccountInfo info = new AccountInfo();
        info.userName = userName;
        info.password = password;
        info.confirmNewPwd = password;
        return request(l -> AccountApiImpl.getInstance().accountReg(info, l));
    }

    /**
     * Registers an account (as the SDK's register page does), then the game logs it in (leaving the auto-login page
     * of an earlier account through its switch-account link); returns its uid.
     */
    protected String login(String userName, String password) {
        register(userName, password);
        // The size is noted before logging in, so the wait ends on the first new callback and not
        // on one from an earlier login in the same test.
        int before = heard.size();
        // If an earlier account's auto-login page is showing, its switch-account link leads to the
        // login tabs, where passwordPage can find the register view.
        View switchAccount = showLogin().findViewById(ResIdManger.getResId(app, "id", "login_change_account"));
        if (switchAccount != null) {
            switchAccount.performClick();
        }
        submitPassword(passwordPage(), userName, password);
        waitFor(() -> heard.size() > before);
        String result = heard.get(heard.size() - 1);
        // Any other outcome, such as "loginFail <msg>", fails the test with that text.
        if (!result.startsWith("loginSuccess ")) {
            fail(result);
        }
        return result.substring("loginSuccess ".length());
    }

    /** The first view of the given class under root (depth first), or null. */
    protected static <T extends View> T find(View root, Class<T> cls) {
        // The search is depth first with the root checked before its children, so a view nested
        // several layouts deep inside a decor view is still found.
        if (cls.isInstance(root)) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What a listener received. */
    public static final class Result {
        /**
         * code and msg are filled by every listener, while session is set only by
         * AccountTestBase.login, which adapts a LoginListener.
         */
        public int code;
        public String msg;
        public Session session;
    }

    /** Makes the call with a RequestListener and waits for its answer. */
    protected Result request(Consumer<RequestListener> call) {
        // The AtomicReference carries the answer from whatever thread calls the listener to the
        // waiting test thread. waitFor keeps turning the looper meanwhile, so answers posted to
        // the main thread are delivered too.
        AtomicReference<Result> ref = new AtomicReference<>();
        call.accept((code, msg) -> {
            Result r = new Result();
            r.code = code;
            r.msg = msg;
            ref.set(r);
        });
        waitFor(() -> ref.get() != null);
        return ref.get();
    }

    /** Whether the SDK's floating ball is shown over the game. */
    protected boolean ballShown() {
        // The ball is looked for only in the game activity's window; a ball that is present but
        // hidden counts as not shown.
        BallImageView ball = find(game.getWindow().getDecorView(), BallImageView.class);
        return ball != null && ball.isShown();
    }

    /** The newest installer the SDK started (an APK to view), or null. */
    protected Intent lastInstall() {
        for (int i = startedIntents.size() - 1; i >= 0; i--) {
            // Only intents typed as an Android package archive count, whatever their action, and
            // the newest one is returned.
            if ("application/vnd.android.package-archive".equals(startedIntents.get(i).getType())) {
                return startedIntents.get(i);
            }
        }
        return null;
    }

    /** The dialog on screen (the newest one shown), or null. */
    protected Dialog shown() {
        // The latest dialog is kept even after it is dismissed, hence the isShowing check. An
        // older dialog still on screen under a dismissed newer one is not reported.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits for a dialog of the class to show. */
    protected <T extends Dialog> T waitForDialog(Class<T> cls) {
        // The wait ends only when the newest showing dialog is of the class, so a different dialog
        // shown later hides an earlier match.
        waitFor(() -> cls.isInstance(shown()));
        return cls.cast(shown());
    }

    protected String text(Dialog dialog, String idName) {
        TextView v = view(dialog.getWindow().getDecorView(), idName);
        return v.getText().toString();
    }
}
