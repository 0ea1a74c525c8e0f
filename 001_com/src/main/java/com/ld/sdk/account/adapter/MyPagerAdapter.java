package com.ld.sdk.account.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ld.sdk.account.ui.stackview.BaseStackView;
import com.ld.sdk.v4.PagerAdapter;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	List<BaseStackView> mBaseStackViewList;

	public MyPagerAdapter(List<BaseStackView> mBaseStackViewList2) {
		mBaseStackViewList = mBaseStackViewList2;
	}

	@Override
	public int getCount() {
		return mBaseStackViewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		BaseStackView mBaseStackView = mBaseStackViewList.get(position);
		View view = mBaseStackView.contentView;
		container.addView(view);
		return view;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

}
