/*
 * Robolectric tests of the drawer and options-menu actions and of the back-button flow. The first
 * back closes the drawer; later back presses bring a rating prompt whose answer decides whether it
 * returns on the next run. Intents the activity starts are read back from the shadow activity
 * rather than launched.
 */
package com.Talnelor.deepsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private MainActivity a;

    @After
    public void tearDown() {
        Launch.stop();
    }

    private String nextUri() {
        // Takes the next queued started intent; throws if nothing was started.
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void drawerAndTopMenuItems() {
        a = Launch.start();

        Launch.nav(R.id.nav_other_apps);
        assertEquals("market://search?q=pub:Example Developer", nextUri());
        Launch.nav(R.id.nav_rating);
        assertEquals("market://details?id=com.Talnelor.deepsleep", nextUri());

        Launch.nav(R.id.nav_sharing);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser that wraps the text intent; only the end of that text,
        // the store link, is checked.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.Talnelor.deepsleep"));

        // Send with no app for the mail chooser: the no-mail toast
        Launch.nav(R.id.nav_contact);
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.error_no_client_email), ShadowToast.getTextOfLatestToast());

        // with the system chooser there (as on a device) Send starts it
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = chooser.activityInfo.name = "android";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        Launch.nav(R.id.nav_contact);
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        // The started intent is the chooser. The mail intent sits in its EXTRA_INTENT and carries
        // the recipient list and a body with the app version line.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@sleepsounds.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: "));

        Launch.nav(R.id.nav_info);
        // The info dialog is recognised by its title view.
        TextView title = Launch.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(a.getString(R.string.menu_info), title.getText().toString());

        // clickMenuItem fires the options item without opening a menu; the dialog it shows has
        // buttons that open other store pages.
        shadowOf(a).clickMenuItem(R.id.action_meditation_apps);
        Launch.dialog().findViewById(R.id.btnRainyDay).performClick();
        assertEquals("market://details?id=com.Talnelor.gam2", nextUri());
    }

    // back a second time after an answer: only "later" keeps the prompt
    private boolean promptsAgain() {
        a = Launch.start();
        a.onBackPressed();
        // True means back left at once, so no prompt was shown.
        return a.isFinishing();
    }

    @Test
    public void backClosesDrawerThenAsksForRating() {
        a = Launch.start();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // This first back only closes the open drawer.
        a.onBackPressed();
        // Robolectric draws no frames: let the close animation run out, then draw one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the settled drawer position that a drawn frame would have applied;
        // idle then runs the close callbacks.
        drawer.computeScroll();
        Launch.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());

        // later: leaves with the state saved, the prompt comes again
        ((SeekBar) a.findViewById(R.id.sbVolumeWater)).setProgress(30);
        a.onBackPressed();
        Launch.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(30, new AppSettings(a).getWaterVolume());
        // False means the prompt came up again on the restarted run, and it is still showing.
        assertFalse(promptsAgain());

        // never
        Launch.press(DialogInterface.BUTTON_NEUTRAL);
        // The neutral press answered the prompt left open by promptsAgain; after it, the next run
        // leaves on the first back.
        assertTrue(a.isFinishing());
        assertTrue(promptsAgain());
    }

    @Test
    public void ratingOkOpensTheStoreOnce() {
        a = Launch.start();
        // OK in the rating prompt opens the store page and also stops later prompts.
        a.onBackPressed();
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("market://details?id=com.Talnelor.deepsleep", nextUri());
        assertTrue(promptsAgain());
    }
}
