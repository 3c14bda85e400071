/*
 * Presents a short list of page views as a very long run of positions, mapping each position to a
 * page by remainder, so a pager can scroll far in either direction. Views are built by
 * SoundPagesData when needed and added to or removed from the container directly. The view itself
 * serves as the page key that isViewFromObject matches.
 */
package com.Talnelor.deepsleep.viewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Many positions, each showing page position % page count.
 */
public class InfinitePagerAdapter extends PagerAdapter {

    // cycles of pages; even, so that the middle position is a multiple of the page count
    private static final int CYCLES = 1000;

    private final SoundPagesData data;

    public InfinitePagerAdapter(SoundPagesData data) {
        this.data = data;
    }

    public int getPageCount() {
        return data.getCount();
    }

    @Override
    public int getCount() {
        // With 4 pages this reports 4000 positions; the page count must be above zero, since
        // instantiateItem divides by it.
        return data.getCount() * CYCLES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // For example, with 4 pages position 2001 shows page 1.
        View view = data.getView(container, position % data.getCount());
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
