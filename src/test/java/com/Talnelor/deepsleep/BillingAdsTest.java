/*
 * Robolectric tests of the premium purchase, the billing error texts, ad consent and installs from
 * the checked installer, each driving MainActivity through Launch and the drawer. The
 * BillingClient used here offers test hooks that decide what the store sells and whether a
 * purchase goes through. tearDown stops the activity and empties that store, so no product or
 * purchase carries into the next test. The helpers read state from visible views and the latest
 * dialog.
 */
package com.Talnelor.deepsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {

    /**
     * The product id that is registered with the test store and later allowed for purchase.
     */
    private static final String SKU = "com.Talnelor.deepsleep.premium";

    private MainActivity a;

    @After
    public void tearDown() {
        Launch.stop();
        BillingClient.resetTestStore();
    }

    /**
     * True while the drawer's premium entry is visible; the tests expect it hidden once premium is
     * active.
     */
    private boolean premiumItemShown() {
        return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium).isVisible();
    }

    /**
     * The price is read before the positive press, so it comes from the premium dialog and not
     * from whatever the press shows next.
     */
    private String upgrade() {
        Launch.nav(R.id.nav_premium);
        String price = ((TextView) Launch.dialog().findViewById(R.id.price)).getText().toString();
        Launch.press(DialogInterface.BUTTON_POSITIVE);
        return price;
    }

    /**
     * Counts only when the container is visible and its first child is an AdView, so an empty
     * visible container gives false.
     */
    private boolean bannerShown() {
        FrameLayout ad = a.findViewById(R.id.adContainerView);
        return ad.getVisibility() == View.VISIBLE && ad.getChildAt(0) instanceof AdView;
    }

    // the favourites list opens, not the reward offer
    private boolean favoritesOpen() {
        // Only the favourites list dialog has list_sounds, so the reward offer gives null and
        // false.
        Launch.nav(R.id.nav_favorite_music_sounds);
        return Launch.dialog().findViewById(R.id.list_sounds) != null;
    }

    /**
     * Text of the latest dialog's message view; throws if that dialog has no message view.
     */
    private static String message() {
        return ((TextView) Launch.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void premiumNotSoldSaysNotAvailable() {
        // With no product registered, the price shows "-" and the purchase ends in the
        // not-available message.
        a = Launch.start();
        assertEquals("-", upgrade());
        assertEquals(a.getString(R.string.label_upgrade_not_available), message());
    }

    @Test
    public void premiumPurchaseCancelledThenMade() {
        BillingClient.addTestProduct(SKU, "1,99 €");
        a = Launch.start();
        // The startup consent dialog is answered first, so the premium dialog becomes the latest
        // one afterwards.
        Launch.dialog().findViewById(R.id.btnYes).performClick();

        // unpaid: the flow ends cancelled, nothing else shown
        int shown = ShadowDialog.getShownDialogs().size();
        // The count is taken before the premium dialog opens, hence the plus one.
        assertEquals("1,99 €", upgrade());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(premiumItemShown());
        assertFalse(new AppSettings(a).isPremiumSaved());

        // Once the purchase is allowed, the same flow completes: the entry hides, the banner goes,
        // the saved flag is set and favourites open without a reward.
        BillingClient.allowTestPurchase(SKU);
        upgrade();
        assertFalse(premiumItemShown());
        assertFalse(bannerShown());
        assertTrue(new AppSettings(a).isPremiumSaved());
        assertTrue(favoritesOpen());
    }

    @Test
    public void premiumDecision() {
        BillingClient.addTestProduct(SKU, "1,99 €");
        BillingClient.allowTestPurchase(SKU);
        a = Launch.start();
        upgrade();
        assertTrue(MainActivity.premiumManager.isPremium());

        // a failed answer keeps the saved state
        MainActivity.premiumManager.getPurchaseListener().onPurchasesUpdated(6, null);
        assertTrue(MainActivity.premiumManager.isPremium());

        // the next start finds the owned purchase
        a = Launch.start();
        assertTrue(MainActivity.premiumManager.isPremium());

        // refunded: code 0 without the purchase overrides the saved state
        BillingClient.resetTestStore();
        a = Launch.start();
        assertFalse(MainActivity.premiumManager.isPremium());
        assertTrue(premiumItemShown());
    }

    @Test
    public void billingErrorMessages() {
        a = Launch.start();
        String conn = a.getText(R.string.label_error_conn_title) + ": " + a.getText(R.string.label_error_conn_msg);
        String setup = a.getString(R.string.label_error_billing_setup);
        // Parallel arrays: -3, 2 and 6 expect the connection text, -2 and 3 the setup text, and 0
        // no text.
        int[] codes = {-3, 2, 6, -2, 3, 0};
        String[] texts = {conn, conn, conn, setup, setup, ""};
        for (int i = 0; i < codes.length; i++) {
            // Each code is stored before the premium dialog opens, and the dialog is reopened for
            // every code, so each pass reads a fresh error view.
            a.setBillingErrorMessage(codes[i]);
            Launch.nav(R.id.nav_premium);
            TextView error = Launch.dialog().findViewById(R.id.errorMessage);
            // A hidden error view counts as empty text, which is what code 0 expects.
            assertEquals(texts[i], error.getVisibility() == View.VISIBLE ? error.getText().toString() : "");
        }
    }

    @Test
    public void consentYesThenAdsOnNextStart() {
        a = Launch.start();
        // The privacy link starts a view intent without closing the consent dialog, so that dialog
        // is still the latest one for the Yes click.
        Launch.dialog().findViewById(R.id.label_privacy_policy).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());

        Launch.dialog().findViewById(R.id.btnYes).performClick();
        assertFalse(Launch.dialog().isShowing());
        assertTrue(bannerShown());
        assertTrue(new AppSettings(a).isAdPersonalized());

        // The dialog count is taken before the restart; an equal count afterwards means consent is
        // not asked again.
        int shown = ShadowDialog.getShownDialogs().size();
        a = Launch.start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(bannerShown());
    }

    @Test
    public void consentNo() {
        a = Launch.start();
        // Declining shows a follow-up message, yet the banner still appears, non-personalised, and
        // stays that way after a restart.
        Launch.dialog().findViewById(R.id.btnNo).performClick();
        assertEquals(a.getString(R.string.btn_consent_no_msg), message());
        assertTrue(bannerShown());
        assertFalse(new AppSettings(a).isAdPersonalized());

        a = Launch.start();
        assertTrue(bannerShown());
        assertFalse(new AppSettings(a).isAdPersonalized());
    }

    @Test
    public void amazonInstallHasNoBillingNorAds() {
        Application app = RuntimeEnvironment.getApplication();
        // The installer is set on the package manager before start so AmazonChecker sees it. The
        // app then shows no dialog at all, no premium entry and no banner, and favourites open
        // freely.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        a = Launch.start();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(premiumItemShown());
        assertFalse(bannerShown());
        assertTrue(favoritesOpen());
    }
}
