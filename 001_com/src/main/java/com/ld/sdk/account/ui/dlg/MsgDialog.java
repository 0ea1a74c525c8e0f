/*
 * Shows full-screen messages from a list of MsgDataBean, either as a swipeable image pager (types
 * 2 and 3) or as a tab list of HTML texts. It reports delivery, browse, cancel and click events.
 * mCurrentIndex tracks the message on screen and is shared by the pager listener, tab selection,
 * the reporting methods and onClickAd. For type 3, this class hides the close icon, ignores Back
 * and ignores content clicks. dismiss runs only once and releases views, lists and the callback.
 * When a click's jump must wait for the user center, the callback is handed to UserAccountMgr
 * before dismissing.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.adapter.ImagePagerAdapter;
import com.ld.sdk.account.api.result.MsgDataBean;
import com.ld.sdk.account.ui.accountview.weight.HtmlTextView;
import com.ld.sdk.common.util.FocusHighlightHelper;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.ld.sdk.report.DataReportMgr;
import com.ld.sdk.v4.ViewPager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class MsgDialog extends Dialog {
    /**
     * Text mode only. Holds one ScrollView per message, index-aligned with msgDataBeans and with
     * the title tabs. selectedTitle swaps the matching entry into mMsgContentLayout.
     */
    private List<View> mMsgContentView = new ArrayList<>();
    private LinearLayout mMsgImageIndicator;
    private boolean isCanCloseDialog;
    /**
     * Set on the first dismiss. It makes dismiss run only once, and it makes onClickAd and
     * dismissForUserCenter do nothing afterwards.
     */
    private boolean mDismissed;
    private boolean mDismissForUserCenter;
    private int mCurrentIndex = 0;
    private FrameLayout mMsgContentLayout;
    private LinearLayout mMsgTitleLayout;
    private Activity mActivity;
    private boolean isLandscape;
    private Runnable mUserCenterCloseListener;
    /**
     * Ids already reported as browsed, so revisiting a page or tab does not report it again. It is
     * cleared and set to null on dismiss.
     */
    private List<Integer> mMsgIdList = new ArrayList<>();
    /**
     * 2、3:图片格式的消息（3 不可关闭）
     * 其他:文本格式的消息
     */
    private int mMsgType;

    private List<MsgDataBean> msgDataBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            window.setLayout(UserAccountMgr.getInstance().getWidthPixels(), UserAccountMgr.getInstance().getHeightPixels());
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            //隐藏状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //布局不受屏幕边界限制
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }


    /**
     * Views are built, sized and shown inside the constructor, and onCreate then stretches the
     * window. The center box scales with orientation. For example, 2400x1080 gives 1680x950 and
     * 1080x2400 gives 950x1680.
     */
    public MsgDialog(final Activity activity, List<MsgDataBean> msgDataBeans, int type) {
        super(activity, ResIdManger.getResId(activity, "style", "ld_transparent_dialog"));// 设置全屏, 透明
        // Must come before setContentView below, or Android rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置无标题
        isCanCloseDialog = type != 3;
        mMsgType = type;
        this.msgDataBeans = msgDataBeans;
        this.mActivity = activity;

        //批量上报触达
        reportDelivery();

        int height = UserAccountMgr.getInstance().getHeightPixels();
        int width = UserAccountMgr.getInstance().getWidthPixels();
        isLandscape = width > height;
        int centerWidth = (int) (isLandscape ? width * 0.7 : width * 0.88);
        int centerHeight = (int) (isLandscape ? height * 0.88 : height * 0.7);

        View view;
        if (type == 2 || type == 3) {
            view = ResIdManger.getResLayout(activity, "ld_msg_img_layout");
            createImageView(activity, view, centerWidth, centerHeight);
        } else {
            view = ResIdManger.getResLayout(activity, "ld_msg_text_layout");
            createTextView(activity, view);
        }
        FocusHighlightHelper.disableDefaultFocusHighlight(view);
        // 设置在全屏时弹窗的最大的宽和高
        FrameLayout layout = (FrameLayout) ResIdManger.getResViewId(activity, "msg_center_layout", view);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        rp.width = centerWidth;
        rp.height = centerHeight;
        layout.setLayoutParams(rp);

        setContentView(view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        show();

        // Returns false even after dismissing, so Back then goes to default handling. Because
        // setCancelable(false) was called, that handling does not close a type 3 dialog.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isCanCloseDialog) {
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * True only after dismissForUserCenter. This lets a caller tell a close made for a jump apart
     * from a plain close.
     */
    public boolean isDismissForUserCenter() {
        return mDismissForUserCenter;
    }

    public void setUserCenterCloseListener(Runnable userCenterCloseListener) {
        this.mUserCenterCloseListener = userCenterCloseListener;
    }

    /**
     * 关闭dialog
     */
    @Override
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        super.dismiss();
        Picasso.with(getContext()).cancelTag(this);
        UserAccountMgr.getInstance().closeLoginActivity();
        if (mMsgContentView != null) {
            mMsgContentView.clear();
        }
        mMsgContentLayout = null;
        mMsgTitleLayout = null;
        if (null != mMsgIdList) {
            mMsgIdList.clear();
        }
        mMsgIdList = null;
        mActivity = null;
        mUserCenterCloseListener = null;
    }

    /**
     * 批量上报触达
     */
    private void reportDelivery() {
        // Sends a single delivery event with every id. For example, ids 11 and 12 become [11,12].
        JSONArray jsonArray = new JSONArray();
        for (MsgDataBean bean : msgDataBeans) {
            jsonArray.put(bean.id);
        }
        DataReportMgr.getInstance().msgReport("sdk_popup_delivery", 0, 0, "", jsonArray);
    }

    /**
     * 上报取消
     */
    private void reportCancel() {
        // Reports the message currently on screen, which is not necessarily the first one.
        MsgDataBean bean = msgDataBeans.get(mCurrentIndex);
        DataReportMgr.getInstance().msgReport("sdk_popup_click", bean.id, bean.type, "cancel");
    }

    /**
     * 上报浏览
     */
    private void reportBrowse() {
        MsgDataBean bean = msgDataBeans.get(mCurrentIndex);
        if (!mMsgIdList.contains(bean.id)) {
            DataReportMgr.getInstance().msgReport("sdk_popup_browse", bean.id, bean.type, "");
            mMsgIdList.add(bean.id);
        }
    }

    /**
     * 创建图片弹窗布局
     */
    private void createImageView(final Context context, View view, int width, int height) {
        // A click on any page reports the bean at mCurrentIndex, which the page listener below
        // keeps in sync with the visible page.
        ViewPager viewPager = (ViewPager) ResIdManger.getResViewId(context, "msg_image_viewpager", view);
        viewPager.setAdapter(new ImagePagerAdapter(context, msgDataBeans, width, height, v -> {
            MsgDataBean bean = msgDataBeans.get(mCurrentIndex);
            onClickAd(bean);
        }));
        // Counts the initial page, since mCurrentIndex is still 0 and no page selection has
        // happened yet.
        reportBrowse();
        // Dots appear only when there are two or more messages. Otherwise mMsgImageIndicator stays
        // null, which is why onPageSelected checks it.
        if (msgDataBeans.size() > 1) {
            mMsgImageIndicator = (LinearLayout) ResIdManger.getResViewId(context, "msg_image_indicator", view);
            for (int i = 0; i < msgDataBeans.size(); i++) {
                ImageView imageView = new ImageView(context);
                // Marks the first dot as selected, matching the starting page 0.
                imageView.setImageResource(i == 0 ? ResIdManger.getResDrawable(context, "ld_viewpager_indicator_selected") : ResIdManger.getResDrawable(context, "ld_viewpager_indicator_select"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LdUtils.dip2px(context, 6), LdUtils.dip2px(context, 6));
                params.setMargins(LdUtils.dip2px(context, 5), 0, LdUtils.dip2px(context, 5), 0); // 设置原点之间的间隔
                imageView.setLayoutParams(params);
                mMsgImageIndicator.addView(imageView);
            }
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
                reportBrowse();
                if (mMsgImageIndicator != null) {
                    for (int i = 0; i < mMsgImageIndicator.getChildCount(); i++) {
                        ImageView imageView = (ImageView) mMsgImageIndicator.getChildAt(i);
                        if (i == position) {
                            imageView.setImageResource(ResIdManger.getResDrawable(context, "ld_viewpager_indicator_selected"));
                        } else {
                            imageView.setImageResource(ResIdManger.getResDrawable(context, "ld_viewpager_indicator_select"));
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        if (isCanCloseDialog) {
            ImageView imageView = (ImageView) ResIdManger.getResViewId(context, "msg_close_img", view);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(v -> {
                reportCancel();
                dismiss();
            });
            // In landscape the close icon is moved 80dp in from the right edge.
            if (isLandscape) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.rightMargin = LdUtils.dip2px(context, 80);
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 创建文本弹窗布局
     */
    private void createTextView(final Context context, View view) {
        mMsgTitleLayout = (LinearLayout) ResIdManger.getResViewId(context, "msg_title_layout", view);
        mMsgContentLayout = (FrameLayout) ResIdManger.getResViewId(context, "msg_content_layout", view);
        if (isCanCloseDialog) {
            ImageView imageView = (ImageView) ResIdManger.getResViewId(context, "msg_close_img", view);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportCancel();
                    dismiss();
                }
            });
        }
        addMsgDataView(context);
    }

    /**
     * 构建文本消息列表
     */
    private void addMsgDataView(Context context) {
        // Each message gets a title tab in mMsgTitleLayout and a content ScrollView at the same
        // index in mMsgContentView. selectedTitle relies on the two lining up.
        for (int i = 0; i < msgDataBeans.size(); i++) {
            MsgDataBean bean = msgDataBeans.get(i);
            View left = ResIdManger.getResLayout(context, "ld_msg_text_left_layout");
            TextView textView = (TextView) ResIdManger.getResViewId(context, "msg_title_text", left);
            textView.setText(bean.title);
            // The index is stored as the tab's tag and read back on click, so each tab selects its
            // own message.
            left.setTag(i);
            left.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTitle((Integer) left.getTag());
                }
            });
            mMsgTitleLayout.addView(left);

            //内容
            ScrollView scrollView = new ScrollView(context);
            HtmlTextView htmlTextView = new HtmlTextView(context);
            htmlTextView.setTextColor(Color.parseColor("#333333"));
            // This padding is in raw pixels, unlike the dp margins below.
            htmlTextView.setPadding(20, 20, 20, 0);
            htmlTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ResIdManger.getResDimen(context, "ld_sp_13"));
            htmlTextView.setBackgroundResource(ResIdManger.getResDrawable(context, "ld_dialog_base_bg"));
            htmlTextView.setHtmlText(bean.content);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = LdUtils.dip2px(context, 10);
            layoutParams.rightMargin = LdUtils.dip2px(context, 10);
            layoutParams.bottomMargin = LdUtils.dip2px(context, 10);
            htmlTextView.setLayoutParams(layoutParams);
            scrollView.addView(htmlTextView);
            mMsgContentView.add(scrollView);
            htmlTextView.setOnClickListener(v -> onClickAd(bean));
        }
        // Selecting the first tab also reports the first message as browsed. With an empty list,
        // the get(0) inside throws, and selectedTitle catches it.
        selectedTitle(0);
    }

    /**
     * Ignored for the non-closable type and after dismissal. If the jump must wait for the user
     * center, the dialog closes through dismissForUserCenter. Otherwise it closes only when there
     * is a single message. The jump always runs last.
     */
    private void onClickAd(MsgDataBean bean) {
        if (!isCanCloseDialog || null == bean || mDismissed) {
            return;
        }
        DataReportMgr.getInstance().msgReport("sdk_popup_click", bean.id, bean.type, "confirm");
        // Short-circuit evaluation means the dialog is dismissed here only when
        // shouldWaitForUserCenterClose is true.
        boolean waitForOpenActivity = shouldWaitForUserCenterClose(bean) && dismissForUserCenter();
        if (!waitForOpenActivity && msgDataBeans.size() == 1) {
            dismiss();
        }
        LdUtils.msgJump(getContext(), bean);
    }

    /**
     * True for jumpType 6, 7, below 2 or above 7, and only when a user is logged in and the
     * activity is available. For example, jumpType 3 gives false and 9 gives true.
     */
    private boolean shouldWaitForUserCenterClose(MsgDataBean bean) {
        return bean != null
                && AccountApiImpl.getInstance().isLogin()
                && UserAccountMgr.getInstance().isActivityAvailable()
                && (bean.jumpType == 6 || bean.jumpType == 7 || bean.jumpType < 2 || bean.jumpType > 7);
    }

    /**
     * Registers mUserCenterCloseListener before calling dismiss, because dismiss sets the field to
     * null.
     */
    private boolean dismissForUserCenter() {
        if (mDismissed) {
            return false;
        }
        mDismissForUserCenter = true;
        UserAccountMgr.getInstance().setMsgDialogResumeCallback(mUserCenterCloseListener);
        dismiss();
        return true;
    }

    /**
     * 选中标题
     */
    private void selectedTitle(int index) {
        try {
            mCurrentIndex = index;
            for (int i = 0; i < mMsgTitleLayout.getChildCount(); i++) {
                FrameLayout layout = (FrameLayout) mMsgTitleLayout.getChildAt(i);
                TextView textView = (TextView) layout.getChildAt(0);
                View line = layout.getChildAt(1);
                if (i == index) {
                    textView.setTypeface(null, Typeface.BOLD);
                    textView.setTextColor(Color.parseColor("#333333"));
                    line.setVisibility(View.VISIBLE);
                } else {
                    textView.setTypeface(null, Typeface.NORMAL);
                    textView.setTextColor(Color.parseColor("#858585"));
                    line.setVisibility(View.INVISIBLE);
                }
            }
            mMsgContentLayout.removeAllViews();
            mMsgContentLayout.addView(mMsgContentView.get(index));
            reportBrowse();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


}
