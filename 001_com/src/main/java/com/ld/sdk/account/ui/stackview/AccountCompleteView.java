/*
 * Post-registration screen that shows the saved account's username and password, a bind-phone
 * button, an opt-out checkbox and a start button. setView fills the labels from the stored session
 * and sets the start button's text. isLogin later reads that text to choose between forwarding to
 * the shared listener and finishing login directly. The bind-phone button and the forwarded event
 * both reach the same listener, told apart by their view tags.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ld.sdk.VerifyUtils;
import com.ld.sdk.account.AccountApiImpl;
import com.ld.sdk.account.api.AccountFileSystem;
import com.ld.sdk.account.entry.info.Session;
import com.ld.sdk.common.util.ResIdManger;

public class AccountCompleteView extends BaseStackView {

    private View.OnClickListener listener;
    private TextView accountUsername, accountPassword;
    private Button accountStartGame;
    private CheckBox hideBindPhone;

    public AccountCompleteView(Activity context, View.OnClickListener listener) {
        super(context, "ld_account_complete");
        this.listener = listener;
        initView(context, listener);
    }

    private void initView(final Activity context, View.OnClickListener listener) {
        Button accountBindPhone = contentView.findViewById(ResIdManger.getResId(context, "id", "account_bind_phone"));
        // The shared listener tells this button apart by its tag, 26.
        accountBindPhone.setTag(26);
        accountBindPhone.setOnClickListener(listener);
        accountUsername = contentView.findViewById(ResIdManger.getResId(context, "id", "login_account_username"));
        accountPassword = contentView.findViewById(ResIdManger.getResId(context, "id", "login_account_password"));
        accountStartGame = contentView.findViewById(ResIdManger.getResId(context, "id", "account_start_game"));
        accountStartGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLogin(context, v);
            }
        });
        hideBindPhone = contentView.findViewById(ResIdManger.getResId(context, "id", "account_no_toast"));
        TextView accountNoToastChick = contentView.findViewById(ResIdManger.getResId(context, "id",
                "account_no_toast_chick"));
        accountNoToastChick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label text toggles the checkbox as well, not only the box itself.
                hideBindPhone.setChecked(!hideBindPhone.isChecked());
            }
        });
    }

    private void isLogin(Activity context, View v) {
        String startName = ((Button) v).getText().toString();
        // setView always sets one of these two labels. The else branch is therefore only reached
        // when setView has not set the text, for example when no saved session was found.
        if (startName.equals("登录游戏") || startName.equals("继续游戏")) {
            // A throwaway view tagged 80 is clicked so the action goes through the same tag
            // dispatch in the shared listener.
            View view = new View(context);
            view.setTag(80);
            view.setOnClickListener(listener);
            view.performClick();
        } else {
            Session session = AccountApiImpl.getInstance().getCurSession();
            // The opt-out is only ever set to 1 here and never cleared.
            if (hideBindPhone.isChecked()) {
                session.hideBindPhone = 1;
            }
            VerifyUtils.notifyLoginSuccess(context, null);
        }
    }

    public void setView(Context context, int id) {
        // The session is read from stored account data, not from the current session used by
        // isLogin.
        Session session = AccountFileSystem.getInstance().autoLoadUser(context);
        if (session == null) {
            return;
        }
        if (accountUsername == null || accountPassword == null) {
            return;
        }
        accountUsername.setText("账号：" + session.userName);
        if (id == ResIdManger.getResId(context, "id", "id_show_password")) {
            // For example, an 8-character password is shown as typed, while a 32-character one is
            // shown as six asterisks.
            if (session.password != null && session.password.length() > 20) {
                accountPassword.setText("密码：******");
            } else {
                accountPassword.setText("密码：" + session.password);
            }
            accountStartGame.setText("登录游戏");
        } else {
            accountStartGame.setText("继续游戏");
            StringBuilder hidePsw = new StringBuilder("密码：");
            // One asterisk per password character, so a 10-character password shows 10 asterisks.
            // A missing password shows 7.
            final int count = session.password == null ? 7 : session.password.length();
            for (int i = 0; i < count; i++) {
                hidePsw.append("*");
            }
            accountPassword.setText(hidePsw.toString());
        }
    }
}
