/*
 * Robolectric tests of the endless sound pager, of the icon and music lists that jump to a page,
 * and of favourites behind their access gate. The tests assume 4 pages, titled Rain, Ocean, River
 * and Waterfall at 0..3. The helpers find the page view currently shown by its geometry, read its
 * title and star, and move the pager by raw positions to cross the ends of the page list.
 */
package com.Talnelor.deepsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.Talnelor.deepsleep.favorites.FavoritesManager;
import com.Talnelor.deepsleep.viewpager.InfiniteViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 2, 8, 9: the endless pager, the sound lists and the favourites. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private MainActivity a;

    @After
    public void tearDown() {
        Launch.stop();
    }

    private InfiniteViewPager pager() {
        return a.findViewById(R.id.viewPager);
    }

    // the page view the pager shows now
    private View shown() {
        // One second of clock lets posted scroll and layout work run before the views are
        // compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        InfiniteViewPager p = pager();
        // Robolectric never draws: end a smooth scroll as the next frames would
        p.computeScroll();
        p.computeScroll();
        // The shown page is the child whose left edge equals the pager's scroll offset; the result
        // is null if none lines up.
        for (int i = 0; i < p.getChildCount(); i++)
            if (p.getChildAt(i).getLeft() == p.getScrollX())
                return p.getChildAt(i);
        return null;
    }

    private String title() {
        return ((TextView) shown().findViewById(R.id.page_title)).getText().toString();
    }

    private int star() {
        ImageView star = shown().findViewById(R.id.page_favorite);
        // Compares drawable resource ids, because the star only ever gets ic_star_on or
        // ic_star_off.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    private void swipe(int by) {
        // The two-argument setCurrentItem is not overridden by InfiniteViewPager, so by is a raw
        // position step; -1 from the middle crosses from page 0 to page 3 without animation.
        pager().setCurrentItem(pager().getCurrentItem() + by, false);
    }

    // the latest dialog is the rewarded-video offer
    private void assertOffer() {
        TextView message = Launch.dialog().findViewById(android.R.id.message);
        // The offer message is the premium label followed by the reward label.
        assertEquals(a.getString(R.string.label_premium) + a.getString(R.string.label_reward),
                message.getText().toString());
    }

    // picks a row of the latest dialog's list
    private ListView pick(int row) {
        ListView list = Launch.dialog().findViewById(R.id.list_sounds);
        // The row click goes through the list's item click listener; idle lets the resulting jump
        // run.
        shadowOf(list).performItemClick(row);
        Launch.idle();
        return list;
    }

    private void assertPage(int page, String title) {
        // The start position is a multiple of 4, so the position modulo 4 equals the page index.
        assertEquals(page, pager().getCurrentItem() % 4);
        assertEquals(title, title());
    }

    @Test
    public void pagesRunEndlesslyBothWays() {
        a = Launch.start();
        assertPage(0, "Rain");
        ImageView picture = shown().findViewById(R.id.page_picture);
        assertEquals(R.drawable.page_rain, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_off, star());

        // One step back from page 0 lands on page 3, the wrap that the adapter's long range
        // allows.
        swipe(-1);
        assertPage(3, "Waterfall");
        // The play button plays the shown page's sound, here the waterfall.
        a.findViewById(R.id.btnPlayWater).performClick();
        assertTrue(Launch.service.getPlayingSounds().containsKey(R.raw.water_waterfall));
        swipe(1);
        assertPage(0, "Rain");
    }

    @Test
    public void soundListsJumpToTheirPage() {
        a = Launch.start();
        a.findViewById(R.id.btnListSounds).performClick();
        // Row 2 of the icon list has the river icon and moves the pager to page 2.
        ListView icons = pick(2);
        ImageView icon = icons.getAdapter().getView(2, null, icons).findViewById(R.id.list_icon);
        assertEquals(R.drawable.icon_river, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertPage(2, "River");

        Launch.nav(R.id.nav_music_sounds);
        // The music list has one row per page.
        assertEquals(4, pick(1).getCount());
        assertPage(1, "Ocean");
    }

    @Test
    public void favouritesAreGatedListedJumpedToAndDeleted() {
        a = Launch.start();
        // Without premium, a reward or the installer, the star, the drawer entry and the list
        // button each show the reward offer, and the star stays off.
        shown().findViewById(R.id.page_favorite).performClick();
        assertOffer();
        Launch.nav(R.id.nav_favorite_music_sounds);
        assertOffer();
        a.findViewById(R.id.btnListFavorites).performClick();
        assertOffer();
        assertEquals(R.drawable.ic_star_off, star());

        // as onRewarded stores it
        new AppSettings(a).setFavoritesRewardTime(System.currentTimeMillis());
        // Stars page 3 (one back from 0), then page 1 (two forward, 3+2 wraps to 1).
        swipe(-1);
        shown().findViewById(R.id.page_favorite).performClick();
        assertEquals(R.drawable.ic_star_on, star());
        swipe(2);
        shown().findViewById(R.id.page_favorite).performClick();

        Launch.nav(R.id.nav_favorite_music_sounds);
        // Row 0 jumps to page 3 and row 1 to page 1, matching the two stars set above.
        assertEquals(2, pick(0).getCount());
        assertPage(3, "Waterfall");
        a.findViewById(R.id.btnListFavorites).performClick();
        assertEquals(2, pick(1).getCount());
        assertPage(1, "Ocean");

        // the next run opens on the first favourite
        a = Launch.start();
        assertPage(3, "Waterfall");
        // The star of the restored page is read back from the store when the page is inflated.
        assertEquals(R.drawable.ic_star_on, star());

        Launch.nav(R.id.nav_delete_favorites);
        // The first delete empties the store; the second finds nothing and shows the other toast.
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.toast_erase_done), ShadowToast.getTextOfLatestToast());
        Launch.nav(R.id.nav_delete_favorites);
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.toast_erase_no_sounds), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setCurrentItemTakesTheNearestPositionOfAPage() {
        a = Launch.start();
        int middle = pager().getCurrentItem();
        // From the middle, which shows page 0, page 3 is one step back and page 1 one step
        // forward; asking for the page already shown does not move.
        pager().setCurrentItem(3);
        assertEquals(middle - 1, pager().getCurrentItem());
        pager().setCurrentItem(1);
        assertEquals(middle + 1, pager().getCurrentItem());
        pager().setCurrentItem(1);
        assertEquals(middle + 1, pager().getCurrentItem());
    }

    @Test
    public void startPageNeedsAccessAndAFavourite() {
        // The test opens its own FavoritesManager on the application context and closes it at the
        // end; the activity reads the same store.
        FavoritesManager favorites = new FavoritesManager(RuntimeEnvironment.getApplication());
        favorites.open();
        favorites.add(2, "River");
        a = Launch.start();
        // A favourite alone is not enough: without access the pager starts on page 0.
        assertPage(0, "Rain");

        new AppSettings(a).setFavoritesRewardTime(System.currentTimeMillis());
        favorites.remove(2);
        a = Launch.start();
        // Access with no favourite also starts on page 0.
        assertPage(0, "Rain");

        favorites.add(2, "River");
        new AppSettings(a).setFavoritesRewardTime(0);
        // Installer access alone, with the reward time cleared, makes the start page the
        // favourite's page.
        a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.amazon.venezia");
        a = Launch.start();
        assertPage(2, "River");
        favorites.close();
    }
}
