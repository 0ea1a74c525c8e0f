/*
 * Backs the login dropdown of saved accounts. Each row shows either the phone number or the user
 * name, plus an avatar. Tapping the delete icon opens a confirm dialog. On yes, the account is
 * deleted from the account file store by username, removed from the list, and the list is redrawn;
 * the listener is then told which shown text was deleted.
 */
package com.ld.sdk.account.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.ui.dlg.TipsConfirmDialog;
import com.ld.sdk.account.utils.LdUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 登录页历史账号下拉列表（布局 ld_login_select_item），删除前弹窗确认
 */
public class SelectItemAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<PublicUserInfo> mList;
    /**
     * Chooses the shown field, which is also the text the dialog and listener receive; deletion
     * always uses username.
     */
    private final boolean isPhone;
    private DeleteAccountListener mDeleteListener;

    /**
     * @param isPhone true 显示手机号，false 显示账号
     */
    public SelectItemAdapter(Context context, List<PublicUserInfo> list, boolean isPhone) {
        this.mContext = context;
        this.mList = list;
        this.isPhone = isPhone;
    }

    public void setDeleteListener(DeleteAccountListener listener) {
        this.mDeleteListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a row then.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows get their text and delete click listener set again, so those never carry
        // over from an earlier row.
        View view = convertView != null ? convertView : LdUtils.getResLayout(mContext, "ld_login_select_item");
        final PublicUserInfo info = mList.get(position);
        final String account = isPhone ? info.phoneNumber : info.username;
        TextView nameTv = (TextView) LdUtils.getResViewId(mContext, "login_select_account_username", view);
        nameTv.setText(account);
        ImageView portraitImg = (ImageView) LdUtils.getResViewId(mContext, "portrait_icon", view);
        if (!TextUtils.isEmpty(info.portrait_url)) {
            Picasso.with(mContext).load(info.portrait_url).into(portraitImg);
        } else {
            // No portrait URL falls back to the default avatar drawable.
            portraitImg.setImageResource(LdUtils.getResDrawable(mContext, "ld_default_avatar"));
        }
        LdUtils.getResViewId(mContext, "delete_account_img", view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TipsConfirmDialog(mContext).showDialog(account, new TipsConfirmDialog.ConfirmListener() {
                    @Override
                    public void callback(boolean isDelete) {
                        if (isDelete) {
                            // The file store is keyed by username even when the row shows the
                            // phone number.
                            AccountFileSystem.getInstance().deleteUser(mContext, info.username);
                            // mList is the caller's own list object, not a copy, so the caller
                            // sees the removal too.
                            mList.remove(info);
                            notifyDataSetChanged();
                            if (mDeleteListener != null) {
                                mDeleteListener.onDeleteAccount(account);
                            }
                        }
                    }
                });
            }
        });
        return view;
    }

    public interface DeleteAccountListener {
        void onDeleteAccount(String account);
    }
}
