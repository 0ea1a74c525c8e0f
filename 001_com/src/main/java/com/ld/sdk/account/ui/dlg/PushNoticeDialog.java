/*
 * A promotional notice dialog that fills a named layout with the push message's title, text and
 * image and shows itself. Tapping the image opens the message's link with its type passed on, and
 * the close button dismisses it. Every dismissal also closes the login activity.
 */
package com.ld.sdk.account.ui.dlg;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinonex.net.service.event.PushMsgEvent;
import com.ld.sdk.UserAccountMgr;
import com.ld.sdk.common.util.LdUtils;
import com.ld.sdk.common.util.ResIdManger;
import com.squareup.picasso.Picasso;

public class PushNoticeDialog extends Dialog {
    private Context context;

    public PushNoticeDialog(Context context) {
        // The dialog theme is resolved by resource name.
        super(context, ResIdManger.getResId(context, "style", "package_code_dialog_shadow"));
        this.context = context;
    }

    @Override
    public void dismiss() {
        // The login activity is closed only after the dialog itself has been dismissed.
        super.dismiss();
        UserAccountMgr.getInstance().closeLoginActivity();
    }

    public void showDialog(PushMsgEvent event) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent, so its size comes from the explicit wrap-content
        // params given to setContentView.
        View view = inflater.inflate(ResIdManger.getResId(context, "layout", "ld_notice_dialog_layout"), null);
        TextView title = (TextView) ResIdManger.getResViewId(context, "notice_title", view);
        TextView desc = (TextView) ResIdManger.getResViewId(context, "notice_desc", view);
        ImageView image = (ImageView) ResIdManger.getResViewId(context, "notice_img", view);

        title.setText(event.getMsgbody().getTitle());
        desc.setText(event.getMsgbody().getContent());
        // Picasso loads the image URL into the view in the background, so the dialog can appear
        // before the picture does.
        Picasso.with(context).load(event.getMsgbody().getImgurl()).into(image);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is turned into a string by concatenation, as intentBrowser takes it as
                // a string.
                String type = event.getMsgbody().getType() + "";
                LdUtils.intentBrowser(context, type, event.getMsgbody().getLinkurl());
            }
        });

        View closeBtn = ResIdManger.getResViewId(context, "dialog_close", view);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        show();

    }




}
