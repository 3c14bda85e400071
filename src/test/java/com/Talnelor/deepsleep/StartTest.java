/*
 * Starts MainActivity in day mode and then in night mode, the mode set in AppSettings before each
 * start. After each start it checks what a start must bring up: toolbar menu, drawer, first page,
 * bound service, registered receiver, premium item, consent dialog and theme colours.
 */
package com.Talnelor.deepsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.Talnelor.deepsleep.viewpager.InfiniteViewPager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Launch.stop();
    }

    @Test
    public void startsByDayAndByNight() {
        // Both starts run inside one test, so the second launch follows the first without
        // Launch.stop in between; tearDown stops once at the end.
        for (boolean night : new boolean[]{false, true}) {
            new AppSettings(RuntimeEnvironment.getApplication()).setNightMode(night);
            MainActivity a = Launch.start();

            // the toolbar carries the top menu, the drawer and page 0 are there
            Toolbar toolbar = a.findViewById(R.id.toolbar);
            assertNotNull(toolbar.getMenu().findItem(R.id.action_meditation_apps));
            assertTrue(a.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
            // Item indexes are taken modulo 4, so any multiple of 4 counts as page 0.
            assertEquals(0, ((InfiniteViewPager) a.findViewById(R.id.viewPager)).getCurrentItem() % 4);

            // service bound, receivers registered
            assertTrue(MainActivity.serviceBound);
            assertSame(Launch.service, MainActivity.soundsService);
            // A receiver registered on the application must match the "stopCalmSounds" action.
            assertFalse(shadowOf(a.getApplication()).getReceiversForIntent(new Intent("stopCalmSounds")).isEmpty());

            // the billing check showed the premium item and started the ads: consent is asked
            NavigationView nav = a.findViewById(R.id.nav_view);
            assertTrue(nav.getMenu().findItem(R.id.nav_premium).isVisible());
            // Shown dialogs add up over the whole test, so the night start brings the count from 1
            // to 2.
            assertEquals(night ? 2 : 1, ShadowDialog.getShownDialogs().size());
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));

            // night theme and colours
            TypedValue v = new TypedValue();
            a.getTheme().resolveAttribute(R.attr.colorPrimary, v, true);
            assertEquals(night ? R.color.nm_colorPrimary : R.color.colorPrimary, v.resourceId);
            int bg = ((ColorDrawable) a.findViewById(R.id.backgroundButtons).getBackground()).getColor();
            // Compares both ways: the night run must have the night colour and the day run must
            // not.
            assertEquals(night, bg == a.getColor(R.color.nm_buttonsBackground));
        }
    }
}
