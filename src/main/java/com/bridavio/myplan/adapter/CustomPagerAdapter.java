/*
 * Supplies a ViewPager with one page per entry of a fixed text array. Each page is inflated from
 * pager_item, its slider_text label is set to that entry, and it is added to the container, which
 * removes it again when the page is destroyed.
 */
package com.bridavio.myplan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mm.com.telenor.flexiplan.R;

public class CustomPagerAdapter extends PagerAdapter {

    String items[] = {"You can also buy below packs!", "You can also buy below packs!"};
    Context mContext;
    LayoutInflater mLayoutInflater;

    public CustomPagerAdapter(Context context) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast expects the root of pager_item to be a FrameLayout; a page object of any other
        // type throws ClassCastException here and in destroyItem.
        return view == ((FrameLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

        TextView textView = (TextView) itemView.findViewById(R.id.slider_text);
        textView.setText(items[position]);

        // The pager does not attach page views itself, so the page is added here. The same view is
        // returned as the key object so that isViewFromObject can match it by identity.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((FrameLayout) object);
    }
}
