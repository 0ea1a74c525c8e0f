/*
 * Supplies a pager with one ImageView per message. instantiateItem creates the view, attaches it
 * and returns it as the page key, and destroyItem detaches it. isViewFromObject matches views to
 * keys by identity. Every page shares the same click listener.
 */
package com.ld.sdk.account.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ld.sdk.account.api.result.MsgDataBean;
import com.ld.sdk.v4.PagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One page per image message: the message's image fitted into width x height, a click going to
 * the given listener.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<MsgDataBean> mMsgDataBeans;
    private final int mWidth;
    private final int mHeight;
    private final View.OnClickListener mOnClickListener;

    public ImagePagerAdapter(Context context, List<MsgDataBean> msgDataBeans, int width, int height,
                             View.OnClickListener onClickListener) {
        mContext = context;
        mMsgDataBeans = msgDataBeans;
        mWidth = width;
        mHeight = height;
        mOnClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return mMsgDataBeans.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setOnClickListener(mOnClickListener);
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // resize followed by centerInside scales the image to fit inside width x height without
        // cropping; for example, a 1000x500 image in a 500x500 box becomes 500x250.
        Picasso.with(mContext).load(mMsgDataBeans.get(position).imgUrl)
                .resize(mWidth, mHeight).centerInside().into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
