/*
 * Supplies a recycling pager with page views inflated from pager_item; each recycled view's holder
 * is reused through its tag. The page count is the size of imageList, or Integer.MAX_VALUE once
 * infinite looping is on, and getPosition maps such large positions back onto the list by modulo.
 * Looping starts off, and setInfiniteLoop returns the adapter so that the call can be chained
 * after construction.
 */
package com.bridavio.myplan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.List;

import mm.com.telenor.flexiplan.R;

public class ImagePagerAdapter extends RecyclingPagerAdapter {

    private Context context;
    private List<String> imageList;
    private boolean isInfiniteLoop;
    public static final String TAG_CACHE = "image_cache";
    public static final int IMAGEVIEW_DEFAULT_HEIGHT = 200;

    /**
     * Builds a fade-in from fully transparent to opaque that lasts the given number of
     * milliseconds.
     */
    public static AlphaAnimation getInAlphaAnimation(long duration) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(duration);
        return anim;
    }

    public ImagePagerAdapter(Context context, List<String> imageList) {
        this.context = context;
        this.imageList = imageList;
        this.isInfiniteLoop = false;
    }

    @Override
    public int getCount() {
        // Infinite loop
        return isInfiniteLoop ? Integer.MAX_VALUE : imageList.size();
    }

    /**
     * Maps a pager position to an index in the image list.
     */
    private int getPosition(int position) {
        // With 5 images and looping on, position 12 maps to 12 % 5 = 2. An empty list would make
        // the modulo divide by zero.
        return isInfiniteLoop ? position % imageList.size() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pager_item, container, false);
            holder = new ViewHolder();
            holder.txtSlider = (TextView) convertView.findViewById(R.id.slider_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    public boolean isInfiniteLoop() {
        return isInfiniteLoop;
    }

    public ImagePagerAdapter setInfiniteLoop(boolean isInfiniteLoop) {
        this.isInfiniteLoop = isInfiniteLoop;
        return this;
    }

    private static class ViewHolder {
        TextView txtSlider;
    }

}
