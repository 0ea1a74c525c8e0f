/*
 * Adapts a fixed list of BaseStackView objects to a pager: each page is that item's contentView,
 * added to the container when created and removed when destroyed.
 */
package com.ld.sdk.account.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.ld.sdk.account.ui.stackview.BaseStackView;
import com.ld.sdk.v4.PagerAdapter;

import java.util.List;

public class MyPagerAdapter extends PagerAdapter {
	List<BaseStackView> mBaseStackViewList;

	public MyPagerAdapter(List<BaseStackView> baseStackViewList) {
		mBaseStackViewList = baseStackViewList;
	}

	@Override
	public int getCount() {
		return mBaseStackViewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view itself is returned as the page key, so isViewFromObject matches pages by
		// identity.
		BaseStackView baseStackView = mBaseStackViewList.get(position);
		View view = baseStackView.contentView;
		container.addView(view);
		return view;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
