/*
 * Displays a push notice with a title, text and a remote image in a dialog. showDialog builds the
 * view from the event's message body, makes the image open the message's link and the close button
 * dismiss the dialog, then shows it. Closing the dialog by any path also closes the login screen.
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

public class NoticeDialog extends Dialog {
	private Context mContext;

	public NoticeDialog(Context context) {
		super(context, ResIdManger.getResId(context, "style", "package_code_dialog_shadow"));
		mContext = context;
	}

	/**
	 * Back-key cancellation also reaches this override, because Dialog.cancel() calls dismiss().
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		//关闭登录界面
		UserAccountMgr.getInstance().closeLoginActivity();
	}

	public void showDialog(final PushMsgEvent event) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// 加载布局文件
		View view = inflater.inflate(ResIdManger.getResId(mContext, "layout", "ld_notice_dialog_layout"), null);
		TextView title = (TextView) ResIdManger.getResViewId(mContext, "notice_title", view);
		TextView notice_desc = (TextView) ResIdManger.getResViewId(mContext, "notice_desc", view);
		ImageView notice_img = (ImageView) ResIdManger.getResViewId(mContext, "notice_img", view);
		title.setText(event.getMsgbody().getTitle());
		notice_desc.setText(event.getMsgbody().getContent());

		// Picasso loads the image asynchronously, so the dialog can appear first and the image
		// fills in when the download completes.
		Picasso.with(mContext).load(event.getMsgbody().getImgurl()).into(notice_img);

		notice_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type is turned into a string by concatenation, e.g. 1 becomes "1", matching
				// the string type argument used with intentBrowser elsewhere.
				String type = event.getMsgbody().getType() + "";

				LdUtils.intentBrowser(mContext, type, event.getMsgbody().getLinkurl());
			}
		});

		View dialog_close = ResIdManger.getResViewId(mContext, "dialog_close", view);
		dialog_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoticeDialog.this.dismiss();
			}
		});
		// WRAP_CONTENT lets the dialog size itself to the inflated notice layout.
		this.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		show();
	}
}
