package com.ld.sdk.account.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.entry.info.PublicUserInfo;
import com.ld.sdk.account.ui.dlg.TipsConfirmDialog;
import com.ld.sdk.common.util.ResIdManger;

import java.util.List;

/**
 * The saved-account drop-down of the login pages: one row per account, showing the user name, or
 * the phone number on the phone login page. A row's delete icon asks for confirmation, then
 * deletes the account's login record and removes the row from the caller's list.
 */
public class SelectItemAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<PublicUserInfo> mList;
    private final boolean mShowPhone;
    private DeleteAccountListener mDeleteListener;

    public SelectItemAdapter(Context context, List<PublicUserInfo> list, boolean showPhone) {
        mContext = context;
        mList = list;
        mShowPhone = showPhone;
    }

    public void setDeleteListener(DeleteAccountListener listener) {
        mDeleteListener = listener;
    }

    @Override
    public int getCount() {
        return mList.size();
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
        View view = convertView != null ? convertView : ResIdManger.getResLayout(mContext, "ld_login_select_item");
        final PublicUserInfo info = mList.get(position);
        final String shownName = mShowPhone ? info.phoneNumber : info.username;
        TextView nameTv = ResIdManger.getResViewId(mContext, "login_select_account_username", view);
        nameTv.setText(shownName);
        ResIdManger.getResViewId(mContext, "delete_account_img", view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TipsConfirmDialog(mContext).showDialog(shownName, new TipsConfirmDialog.ConfirmListener() {
                    @Override
                    public void callback(boolean isDelete) {
                        if (!isDelete) {
                            return;
                        }
                        AccountFileSystem.getInstance().deleteUser(mContext, info.username);
                        mList.remove(info);
                        notifyDataSetChanged();
                        if (mDeleteListener != null) {
                            mDeleteListener.onDeleteAccount(shownName);
                        }
                    }
                });
            }
        });
        return view;
    }

    public interface DeleteAccountListener {
        void onDeleteAccount(String userName);
    }
}
