/*
 * Builds the login screen as a ViewPager of login pages with a row of tabs above it, where each
 * tab is a label plus an underline view. initView picks which pages exist from environment checks,
 * the init result and the saved account list, then chooses the start page. onClick moves the pager
 * to the tapped tab's page and restyles every tab. mAcceptAgreementCheckBox is kept pointing at
 * the checkbox of the page being shown, and agreement, focus, blank-area taps and LDQ login
 * results are passed to whichever page getCurrentView returns. Destroy events are passed to every
 * page in the list.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.adapter.MyPagerAdapter;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.api.result.InitResult;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.account.listener.LoginListener;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.FunnelUtils;
import com.ld.sdk.common.util.LdDialogHelper;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.PhoneInfoReader;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;
import com.ld.sdk.v4.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for its own tab layouts, while the listener passed in from outside is
 * handed to each page it creates.
 */
public class BaseLoginView extends BaseStackView implements View.OnClickListener {

    private Context mContext;
    private ViewPager mViewPager;
    /**
     * Page order here is the ViewPager page order, so a pager index maps straight into this list.
     * initView fills it as sync (optional), quick (optional), phone, account, fast register
     * (optional). Sync and quick never appear together, because the one-key check requires the
     * sync tab to be hidden.
     */
    private List<BaseStackView> mBaseStackViewList = new ArrayList<>();

    private TextView pwd_login_tv;
    private TextView phone_login_tv;

    private TextView sync_login_tv;
    private View sync_login_line;
    private View pwd_login_line;
    private View phone_login_line;

    private TextView fast_login_tv;
    private View fast_login_line;

    private TextView quick_login_tv;
    private View quick_login_line;

    /**
     * Progress dialog for onLDQAuthLogin; it is shown before autoLogin and dismissed in the login
     * callback.
     */
    private Dialog dialog;
    /**
     * These two pages are also stored in mBaseStackViewList, so they can be reached directly
     * without searching the list.
     */
    private PhoneLoginView mPhoneLoginView;
    private AccountLoginView mAccountLoginView;

    /**
     * The trace id is generated before initView, which sends the first login report of this
     * screen.
     */
    public BaseLoginView(Activity activity, View.OnClickListener onClickListener) {
        super(activity, "ld_base_login_layout");
        DataReportMgr.getInstance().generateTraceId();
        initView(activity, onClickListener);
    }

    /**
     * Ticks the shown checkbox. If the current page has a nonzero mQQWxLoginFlagView, the
     * agreement page is opened with that flag and the flag is reset to 0, so the next call goes to
     * the page's own agreement() instead.
     */
    @Override
    public void agreement() {
        super.agreement();
        if (mAcceptAgreementCheckBox != null) {
            mAcceptAgreementCheckBox.setChecked(true);
        }

        if (getCurrentView().mQQWxLoginFlagView != 0) {
            jumpAgreementPage(contentView.getContext(), mOnClickListener, getCurrentView().mQQWxLoginFlagView);
            getCurrentView().mQQWxLoginFlagView = 0;//清除状态
        } else {
            getCurrentView().agreement();
        }
    }

    //快速登录账号
    public void accountLogin(Activity activity) {
        // Does nothing unless the account page is the one shown.
        if (getCurrentView() instanceof AccountLoginView) {
            ((AccountLoginView) getCurrentView()).accountLogin(activity);
        }
    }

    //切换视图
    public void setView(String viewName) {
        // As with accountLogin, only the account page handles this; on other pages it does
        // nothing.
        if (getCurrentView() instanceof AccountLoginView) {
            ((AccountLoginView) getCurrentView()).setView(viewName);
        }
    }

    @Override
    public void activityOnDestroy() {
        super.activityOnDestroy();
        // Passes destroy to every page, including those never shown; null entries are skipped.
        for (BaseStackView baseStackView : mBaseStackViewList) {
            if (baseStackView != null) {
                baseStackView.activityOnDestroy();
            }
        }
    }

    /**
     * Same behavior as the contentView click listener set in initView: it collapses the
     * saved-account list on the account or phone page.
     */
    public void blankClick() {
        if (getCurrentView() instanceof AccountLoginView) {
            mAccountLoginView.setAccountListStatus(true);
        } else if (getCurrentView() instanceof PhoneLoginView) {
            mPhoneLoginView.setAccountListStatus(true);
        }
    }

    /**
     * Order matters here. Pages are created and added, then the adapter is built over the finished
     * list, then page 0 is selected and the tabs are styled to match it. A saved account can
     * afterwards override that start page.
     */
    public void initView(Activity activity, View.OnClickListener onClickListener) {
        DataReportMgr.getInstance().loginReport("sdk_login_browse", "", "", "");
        this.mContext = activity;
        this.mOnClickListener = onClickListener;
        mAccountLoginView = new AccountLoginView(activity, onClickListener);
        mPhoneLoginView = new PhoneLoginView(activity, onClickListener);

        // Reports the display event to the funnel.
        FunnelUtils.onFunnel(80010, "display");

        final View pwd_login_layout = ResIdManger.getResViewId(activity, "pwd_login_layout", contentView);
        pwd_login_tv = (TextView) ResIdManger.getResViewId(activity, "pwd_login_tv", contentView);
        pwd_login_line = ResIdManger.getResViewId(activity, "pwd_login_line", contentView);

        final View phone_login_layout = ResIdManger.getResViewId(activity, "phone_login_layout", contentView);
        phone_login_tv = (TextView) ResIdManger.getResViewId(activity, "phone_login_tv", contentView);
        phone_login_line = ResIdManger.getResViewId(activity, "phone_login_line", contentView);
        pwd_login_layout.setOnClickListener(this);
        phone_login_layout.setOnClickListener(this);

        //快速注册
        final View fast_login_layout = ResIdManger.getResViewId(activity, "fast_login_layout", contentView);
        // Made visible first; it is hidden again below when init does not allow quick
        // registration.
        fast_login_layout.setVisibility(View.VISIBLE);

        fast_login_layout.setOnClickListener(this);
        fast_login_tv = (TextView) ResIdManger.getResViewId(activity, "fast_login_tv", contentView);
        fast_login_line = ResIdManger.getResViewId(activity, "fast_login_line", contentView);

        final View sync_login_layout = ResIdManger.getResViewId(activity, "sync_login_layout", contentView);
        sync_login_tv = (TextView) ResIdManger.getResViewId(activity, "sync_login_tv", contentView);
        sync_login_line = ResIdManger.getResViewId(activity, "sync_login_line", contentView);
        // The same cloud-phone type feeds both the visibility check and the sync page itself.
        final int cloudPhone = PhoneInfoReader.getYunPhoneType();

        // The sync tab and page are added only when the cloud-phone checks pass and the layout
        // exists in the inflated view.
        boolean isShowYunPhoneSync = isShowYunPhoneSyncLogin(activity, cloudPhone) && sync_login_layout != null;
        if (isShowYunPhoneSync) {
            sync_login_layout.setVisibility(View.VISIBLE);
            sync_login_layout.setOnClickListener(BaseLoginView.this);
            mBaseStackViewList.add(new YunPhoneSyncLoginView(activity, onClickListener, cloudPhone));
        } else if (sync_login_layout != null) {
            sync_login_layout.setVisibility(View.GONE);
        }

        // Tab layouts are made non-focusable, so focus requests land on page inputs and not on the
        // tabs.
        clearViewFocus(sync_login_layout);//清除焦点
        clearViewFocus(phone_login_layout);//清除焦点
        clearViewFocus(pwd_login_layout);//清除焦点
        clearViewFocus(fast_login_layout);//清除焦点
        //一键登录
        final boolean isShowOneKeyLogin = !isShowYunPhoneSync
                && !LdUtils.isLdPlayer()
                && LdUtils.getLDQVersion(activity) >= 49L;
        final View quick_login_layout = ResIdManger.getResViewId(activity, "quick_login_layout", contentView);
        if (isShowOneKeyLogin) {
            quick_login_tv = (TextView) ResIdManger.getResViewId(activity, "quick_login_tv", contentView);
            quick_login_line = ResIdManger.getResViewId(activity, "quick_login_line", contentView);
            quick_login_layout.setVisibility(View.VISIBLE);
            quick_login_layout.setOnClickListener(BaseLoginView.this);
            mBaseStackViewList.add(new QuickLoginView(activity, onClickListener));
        } else if (quick_login_layout != null) {
            quick_login_layout.setVisibility(View.GONE);
        }

        // The phone and account pages are always present, after any optional page.
        mBaseStackViewList.add(mPhoneLoginView);
        mBaseStackViewList.add(mAccountLoginView);
        InitResult initResult = AccountApiImpl.getInstance().getInitResult();
        // The fast-register page is added last, and only when quickReg is 1. A null init result
        // also hides its tab.
        if (initResult != null && initResult.quickReg == 1) {
            mBaseStackViewList.add(new FastAccountLoginView(activity, onClickListener));
        } else {
            fast_login_layout.setVisibility(View.GONE);
        }

        mViewPager = (ViewPager) ResIdManger.getResViewId(activity, "view_pager", contentView);
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(mBaseStackViewList);
        mViewPager.setAdapter(myPagerAdapter);
        // Page 0 is sync if shown, otherwise quick if shown, otherwise phone. The tab styles below
        // mirror this: with no sync but one-key shown, the quick tab is selected; with neither,
        // the phone tab is selected.
        mViewPager.setCurrentItem(0);

        // Points the checkbox reference at the start page so agreement() ticks the visible box.
        mAcceptAgreementCheckBox = mBaseStackViewList.get(0).mAcceptAgreementCheckBox;

        //设置点击样式
        setTextStatus(isShowYunPhoneSync, sync_login_tv, sync_login_line);
        setTextStatus(false, fast_login_tv, fast_login_line);
        setTextStatus(false, pwd_login_tv, pwd_login_line);
        setTextStatus(!isShowYunPhoneSync && !isShowOneKeyLogin, phone_login_tv, phone_login_line);
        setTextStatus(!isShowYunPhoneSync && isShowOneKeyLogin, quick_login_tv, quick_login_line);

        setContactService(activity);

        //点击空白处收起账号列表
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getCurrentView() instanceof AccountLoginView) {
                    mAccountLoginView.setAccountListStatus(true);
                } else if (getCurrentView() instanceof PhoneLoginView) {
                    mPhoneLoginView.setAccountListStatus(true);
                }
            }
        });

        // When saved accounts exist, the first entry's login_way is not 2, and no sync tab is
        // shown, the screen opens on the account page. Example: a first entry with login_way 2
        // keeps the default start page.
        List<PublicUserInfo> publicUserInfoList = AccountFileSystem.getInstance().getUserAccountList(activity);
        if (!isShowYunPhoneSync && publicUserInfoList != null && !publicUserInfoList.isEmpty()
                && publicUserInfoList.get(0).login_way != 2) {
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof AccountLoginView) {
                    // No animation, so the first frame already shows the account page. The tab
                    // styles and the agreement checkbox below are reset to match it.
                    mViewPager.setCurrentItem(i, false);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    setTextStatus(false, sync_login_tv, sync_login_line);
                    setTextStatus(false, fast_login_tv, fast_login_line);
                    setTextStatus(true, pwd_login_tv, pwd_login_line);
                    setTextStatus(false, phone_login_tv, phone_login_line);
                    setTextStatus(false, quick_login_tv, quick_login_line);
                    requestFirstInputFocus();//设置焦点
                    break;
                }
            }
        }

    }

    /**
     * 设置不可获得焦点
     */
    private void clearViewFocus(View view) {
        if (view == null) {
            return;
        }
        //清除焦点
        view.clearFocus();
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
    }

    /**
     * 是否显示云手机同步登陆
     */
    private boolean isShowYunPhoneSyncLogin(Activity activity, int cloudPhone) {//云手机类型
        // Every condition must hold: an activity is given, the user is not logged in, not an LD
        // player, a cloud-phone environment, cloud type 0 or 10002, and not LeiDianQuan.
        return activity != null
                && !AccountApiImpl.getInstance().isLogin()//未登录
                && !LdUtils.isLdPlayer()//非雷电模拟器
                && LdUtils.isYunPhone()//云手机环境
                && (cloudPhone == 0 || cloudPhone == 10002)//云手机类型
                && !LdUtils.isLeiDianQuan()//非雷电圈
                ;
    }

    @Override
    public void onClick(View view) {

        // Resource ids are resolved by name on each click, using the context stored in initView.
        if (view.getId() == ResIdManger.getResId(mContext, "id", "sync_login_layout")) {
            if (mBaseStackViewList.get(mViewPager.getCurrentItem()) instanceof YunPhoneSyncLoginView) {
                return;
            }
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof YunPhoneSyncLoginView) {
                    mViewPager.setCurrentItem(i);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    break;
                }
            }
            setTextStatus(true, sync_login_tv, sync_login_line);
            setTextStatus(false, fast_login_tv, fast_login_line);
            setTextStatus(false, pwd_login_tv, pwd_login_line);
            setTextStatus(false, phone_login_tv, phone_login_line);
            setTextStatus(false, quick_login_tv, quick_login_line);
            DataReportMgr.getInstance().reportClick("快捷登录");
        } else if (view.getId() == ResIdManger.getResId(mContext, "id", "fast_login_layout")) {
            if (mBaseStackViewList.get(mViewPager.getCurrentItem()) instanceof FastAccountLoginView) {
                return;
            }
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof FastAccountLoginView) {
                    mViewPager.setCurrentItem(i);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    requestFirstInputFocus();//设置焦点
                    break;
                }
            }
            setTextStatus(false, sync_login_tv, sync_login_line);
            setTextStatus(true, fast_login_tv, fast_login_line);
            setTextStatus(false, pwd_login_tv, pwd_login_line);
            setTextStatus(false, phone_login_tv, phone_login_line);
            setTextStatus(false, quick_login_tv, quick_login_line);
            DataReportMgr.getInstance().reportClick("快速注册");
        } else if (view.getId() == ResIdManger.getResId(mContext, "id", "pwd_login_layout")) {
            if (mBaseStackViewList.get(mViewPager.getCurrentItem()) instanceof AccountLoginView) {
                return;
            }
            DataReportMgr.getInstance().loginReport("sdk_login_menu", "account", "", "");
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof AccountLoginView) {
                    mViewPager.setCurrentItem(i);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    requestFirstInputFocus();//设置焦点
                    break;
                }
            }
            setTextStatus(false, sync_login_tv, sync_login_line);
            setTextStatus(false, fast_login_tv, fast_login_line);
            setTextStatus(true, pwd_login_tv, pwd_login_line);
            setTextStatus(false, phone_login_tv, phone_login_line);
            setTextStatus(false, quick_login_tv, quick_login_line);
            DataReportMgr.getInstance().reportClick("密码登录");
        } else if (view.getId() == ResIdManger.getResId(mContext, "id", "phone_login_layout")) {
            if (mBaseStackViewList.get(mViewPager.getCurrentItem()) instanceof PhoneLoginView) {
                return;
            }
            DataReportMgr.getInstance().loginReport("sdk_login_menu", "iphone", "", "");
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof PhoneLoginView) {
                    mViewPager.setCurrentItem(i);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    requestFirstInputFocus();//设置焦点
                    break;
                }
            }
            setTextStatus(false, sync_login_tv, sync_login_line);
            setTextStatus(false, fast_login_tv, fast_login_line);
            setTextStatus(false, pwd_login_tv, pwd_login_line);
            setTextStatus(true, phone_login_tv, phone_login_line);
            setTextStatus(false, quick_login_tv, quick_login_line);
            if (mPhoneLoginView != null) {
                mPhoneLoginView.setPageVisibility();
            }
            DataReportMgr.getInstance().reportClick("手机登录");
        } else if (view.getId() == ResIdManger.getResId(mContext, "id", "quick_login_layout")) {
            if (mBaseStackViewList.get(mViewPager.getCurrentItem()) instanceof QuickLoginView) {
                return;
            }
            DataReportMgr.getInstance().loginReport("sdk_login_menu", "quick_access", "", "");
            for (int i = 0; i < mBaseStackViewList.size(); i++) {
                if (mBaseStackViewList.get(i) instanceof QuickLoginView) {
                    mViewPager.setCurrentItem(i);
                    mAcceptAgreementCheckBox = mBaseStackViewList.get(i).mAcceptAgreementCheckBox;
                    requestFirstInputFocus();//设置焦点
                    break;
                }
            }
            setTextStatus(false, sync_login_tv, sync_login_line);
            setTextStatus(false, fast_login_tv, fast_login_line);
            setTextStatus(false, pwd_login_tv, pwd_login_line);
            setTextStatus(false, phone_login_tv, phone_login_line);
            setTextStatus(true, quick_login_tv, quick_login_line);
            if (mPhoneLoginView != null) {
                mPhoneLoginView.setPageVisibility();
            }
            DataReportMgr.getInstance().reportClick("一键登录");
            return;
        }
    }

    /**
     * Fake bold is applied in both states. Selected means black text at ld_sp_12, no padding and a
     * visible underline. Unselected means 50%-alpha black at ld_sp_10, the default typeface, 2px
     * top padding and an invisible underline. A null label returns early, which is how hidden tabs
     * are skipped.
     */
    private void setTextStatus(boolean selected, final TextView textView, View view) {
        if (textView == null) {
            return;
        }
        textView.getPaint().setFakeBoldText(true);
        if (selected) {
            textView.setTextColor(Color.parseColor("#000000"));
            // getDimensionPixelSize already returns pixels, so the size is set in PX units to
            // avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(ResIdManger.getResId(mContext, "dimen", "ld_sp_12")));
            textView.setPadding(0, 0, 0, 0);
            if (view != null) {
                //设置下标可见
                view.setVisibility(View.VISIBLE);
            }
        } else {
            textView.setTextColor(Color.parseColor("#80000000"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(ResIdManger.getResId(mContext, "dimen", "ld_sp_10")));
            textView.setTypeface(Typeface.DEFAULT);
            textView.setPadding(0, 2, 0, 0);
            if (view != null) {
                //隐藏下标
                view.setVisibility(View.INVISIBLE);
            }
        }
    }


    private int getDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.densityDpi;
    }

    private BaseStackView getCurrentView() {
        // Valid because the adapter was built on this same list, so pager indexes and list indexes
        // line up.
        return mBaseStackViewList.get(mViewPager.getCurrentItem());
    }

    @Override
    public void requestFirstInputFocus() {
        try {
            BaseStackView baseStackView = getCurrentView();
            if (baseStackView != null) {
                baseStackView.requestFirstInputFocus();//设置焦点
                return;
            }
        } catch (Throwable t) {
        }
        FocusHighlightHelper.requestFirstEditTextFocus(contentView);//设置焦点
    }

    /***
     * 雷电圈授权登录
     */
    public void onLDQAuthLogin(String account, String token, final String type) {
        //登录
        dialog = LdDialogHelper.showProgress(mContext, "账号登录中", false);
        AccountApiImpl.getInstance().autoLogin(account, token, new LoginListener() {
            @Override
            public void callback(int resultCode, String resultMsg, Session session) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Read at callback time, so switching tabs during the login changes which page
                // gets the result.
                BaseStackView baseStackView = mBaseStackViewList.get(mViewPager.getCurrentItem());
                if (baseStackView instanceof AccountLoginView) {
                    ((AccountLoginView) baseStackView).loginResult(resultCode, resultMsg, session);
                } else if (baseStackView instanceof PhoneLoginView) {
                    ((PhoneLoginView) baseStackView).loginResult(resultCode, resultMsg, session);
                } else if (baseStackView instanceof FastAccountLoginView) {
                    ((FastAccountLoginView) baseStackView).loginResult(null, resultCode, resultMsg, session);
                } else if (baseStackView instanceof QuickLoginView) {
                     // The one-key and sync pages have no result method used here. The base
                     // dealLogin handles the result, with the type given to onLDQAuthLogin.
                     dealLogin((Activity) mContext, type, resultCode, resultMsg, session, mOnClickListener);
                } else if (baseStackView instanceof YunPhoneSyncLoginView) {
                    dealLogin((Activity) mContext, type, resultCode, resultMsg, session, mOnClickListener);
                }

            }
        });
    }

}
