/*
 * Builds the real-name form from its layout: a name field, an ID number field and a commit button.
 * The button is tagged 21 and given the click listener passed to the constructor, so that listener
 * handles the submit. The listener is also stored in a field.
 */
package com.ld.sdk.account.ui.stackview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ld.sdk.common.util.ResIdManger;

public class RealNameView extends BaseStackView {

	private EditText realName;
	private EditText idNumber;
	public int realNameType;
	private View.OnClickListener listener;

	public RealNameView(Activity activity, View.OnClickListener listener) {
		super(activity, "kkk_real_name_add");
		this.listener = listener;
		initView(activity, listener);
	}

	private void initView(Activity activity, View.OnClickListener listener) {
		realName = (EditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "kkk_real_name_add_name"));
		idNumber = (EditText) contentView.findViewById(ResIdManger.getResId(activity, "id", "kkk_real_name_add_id_number"));
		Button addCommit = (Button) contentView.findViewById(ResIdManger.getResId(activity, "id", "kkk_real_name_add_commit"));
		// The listener receives the commit button with tag 21.
		addCommit.setTag(21);
		addCommit.setOnClickListener(listener);
	}
}
