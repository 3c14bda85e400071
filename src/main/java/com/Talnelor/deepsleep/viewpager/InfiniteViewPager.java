/*
 * A ViewPager that jumps to the middle of the adapter's range as soon as an adapter is set. Its
 * one-argument setCurrentItem takes a page index rather than a raw position and moves to the
 * closest position that shows that page. Both rely on the adapter being an InfinitePagerAdapter,
 * which supplies the page count.
 */
package com.Talnelor.deepsleep.viewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager over an InfinitePagerAdapter: starts in the middle of the adapter's range, so it can be
 * swiped endlessly both ways.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);

        // the middle is a multiple of the page count, so it shows page 0
        super.setCurrentItem(adapter.getCount() / 2, false);
    }

    /**
     * Takes a page index (0 .. count-1) and moves to the nearest position showing that page.
     */
    @Override
    public void setCurrentItem(int page) {
        // The cast throws for any other adapter type.
        int count = ((InfinitePagerAdapter) getAdapter()).getPageCount();
        int current = getCurrentItem();

        // forward distance to the page, 0 .. count-1; go back instead when that is shorter
        int forward = ((page - current) % count + count) % count;
        // With 4 pages at position 2000, page 3 gives forward 3, which is above 2, so the pager
        // moves to 1999. Page 1 gives forward 1, so it moves to 2001. A tie at forward 2 goes
        // forward.
        super.setCurrentItem(forward > count / 2 ? current + forward - count : current + forward);
    }
}
