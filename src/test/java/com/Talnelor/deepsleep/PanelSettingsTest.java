/*
 * Robolectric tests of the extra-sound panel with its free and locked rows, of the settings
 * dialog, and of two AppSettings rules: reward expiry and timer splitting. Sounds are checked
 * through the service's map of playing raw ids to volumes, so a row counts as open exactly when
 * its id appears there. tearDown empties the test store before stopping the activity, so a
 * purchase made in one test does not carry into the next.
 */
package com.Talnelor.deepsleep;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** Jobs 4 and 10: the extra-sound panel and the settings, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PanelSettingsTest {

    private static final String PREMIUM = "com.Talnelor.deepsleep.premium";

    private MainActivity a;

    @After
    public void tearDown() {
        BillingClient.resetTestStore();
        Launch.stop();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Launch.idle();
    }

    /**
     * The map belongs to the service of the latest start and is keyed by raw id, with the volume
     * as the value.
     */
    private static Map<Integer, Integer> sounds() {
        return Launch.service.getPlayingSounds();
    }

    // taps a row's button; true when its sound then plays
    private boolean opens(int button, int raw) {
        // A tap on an already playing row stops it, so this can return false even for a free row.
        click(button);
        return sounds().containsKey(raw);
    }

    @Test
    public void extraSoundsPlayAtTheirRowVolumeAndAreKept() {
        // Premium is made available here but bought only later, through the drawer, so the first
        // part runs without it.
        BillingClient.addTestProduct(PREMIUM, "2 €");
        BillingClient.allowTestPurchase(PREMIUM);
        a = Launch.start();
        View panel = a.findViewById(R.id.backgroundSecondaryButtons);
        click(R.id.btnMusic);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, ((View) a.findViewById(R.id.btnHarp).getParent()).getVisibility());

        click(R.id.btnPiano);
        // A newly started row plays at 50 until its seek bar moves.
        assertEquals(50, (int) sounds().get(R.raw.music_piano));
        ((SeekBar) a.findViewById(R.id.sbPiano)).setProgress(80);
        // Moving the seek bar changes the playing volume at once.
        assertEquals(80, (int) sounds().get(R.raw.music_piano));
        // A second tap on the piano stops it, so its key is gone.
        assertFalse(opens(R.id.btnPiano, R.raw.music_piano));

        // Flute is locked, so the tap shows the reward offer instead of playing.
        assertFalse(opens(R.id.btnFlute, R.raw.music_flute));
        TextView offer = Launch.dialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.label_premium) + a.getString(R.string.label_reward),
                offer.getText().toString());
        // as onRewarded stores it
        new AppSettings(a).setSoundRewardTime("flute", System.currentTimeMillis());
        // Rewards are per sound name, so only the flute opens; the harp stays locked below.
        assertTrue(opens(R.id.btnFlute, R.raw.music_flute));

        assertFalse(opens(R.id.btnHarp, R.raw.music_harp));
        // Buying premium through the drawer opens every locked row.
        Launch.nav(R.id.nav_premium);
        Launch.press(BUTTON_POSITIVE);
        assertTrue(opens(R.id.btnHarp, R.raw.music_harp));

        click(R.id.ivCloseSecondaryButtons);
        assertEquals(View.GONE, panel.getVisibility());

        // the row volumes come back on the next run
        a = Launch.start();
        click(R.id.btnMusic);
        click(R.id.btnPiano);
        assertEquals(80, (int) sounds().get(R.raw.music_piano));
    }

    @Test
    public void onlyLockedRowsNeedPremiumAmazonOrTheirOwnReward() {
        a = Launch.start();
        click(R.id.btnMusic);
        // Piano and guitar are free rows; flute and harp are locked.
        assertTrue(opens(R.id.btnPiano, R.raw.music_piano));
        assertTrue(opens(R.id.btnGuitar, R.raw.music_guitar));
        assertFalse(opens(R.id.btnFlute, R.raw.music_flute));
        new AppSettings(a).setSoundRewardTime("harp", System.currentTimeMillis());
        // A harp reward opens only the harp; the flute stays locked.
        assertTrue(opens(R.id.btnHarp, R.raw.music_harp));
        assertFalse(opens(R.id.btnFlute, R.raw.music_flute));

        // Setting the installer alone opens the locked rows on the next start.
        a.getPackageManager().setInstallerPackageName(a.getPackageName(), "com.amazon.venezia");
        a = Launch.start();
        click(R.id.btnMusic);
        assertTrue(opens(R.id.btnFlute, R.raw.music_flute));
    }

    @Test
    public void settingsCloseKeepsAndCancelReverts() {
        a = Launch.start();
        click(R.id.btnPlayWater);
        assertFalse(sounds().isEmpty());

        Launch.nav(R.id.nav_settings);
        ((Switch) Launch.dialog().findViewById(R.id.switch_nuit_mode)).setChecked(true);
        // Negative discards the switch change: night mode is not saved.
        Launch.press(BUTTON_NEGATIVE);
        assertFalse(new AppSettings(a).isNightMode());
        // The same instance means the activity was not recreated.
        assertSame(a, Launch.controller.get());

        Launch.nav(R.id.nav_settings);
        AlertDialog d = Launch.dialog();
        ((Switch) d.findViewById(R.id.switch_nuit_mode)).setChecked(true);
        ((Switch) d.findViewById(R.id.switch_power_saving)).setChecked(true);
        ((Spinner) d.findViewById(R.id.spinner_fade_out)).setSelection(3);
        // idle lets the spinner's selection callback run before the dialog is confirmed.
        Launch.idle();
        // Confirming stops all sounds and recreates the activity, so the controller then holds a
        // new instance.
        Launch.press(BUTTON_POSITIVE);
        assertTrue(sounds().isEmpty());

        // recreated with the night theme
        a = Launch.controller.get();
        TypedValue primary = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // colorPrimary resolves to the night colour only on the recreated activity.
        assertEquals(a.getColor(R.color.nm_colorPrimary), primary.data);

        // a 1 min timer fades out over the chosen 30 s
        click(R.id.btnTimer);
        TimePicker picker = Launch.dialog().findViewById(R.id.timerPicker);
        picker.setCurrentHour(0);
        picker.setCurrentMinute(1);
        Launch.press(BUTTON_POSITIVE);
        // A 60 s timer with a 30 s fade should start fading at about 30 s: it has not started at
        // 28 s and has by 31 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
        assertFalse(Launch.service.isFadingOut());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(Launch.service.isFadingOut());
    }

    @Test
    public void adPersonalisationIsOfferedOnlyInTheEea() {
        // the consent stand-in answers "in the EEA or unknown", which the app stores
        a = Launch.start();
        Launch.nav(R.id.nav_settings);
        // On the first run the stored EEA flag makes the personalisation switch visible.
        assertEquals(View.VISIBLE, Launch.dialog().findViewById(R.id.switch_ad_personalization).getVisibility());
        Launch.press(BUTTON_NEGATIVE);

        // Clearing the flag hides the switch the next time settings open, without a restart.
        new AppSettings(a).setInEea(false);
        Launch.nav(R.id.nav_settings);
        assertEquals(View.GONE, Launch.dialog().findViewById(R.id.switch_ad_personalization).getVisibility());
    }

    @Test
    public void rewardsRunTheirDurationFromWhenEarned() {
        AppSettings s = new AppSettings(RuntimeEnvironment.getApplication());
        assertFalse(s.hasFavoritesReward());
        assertFalse(s.hasSoundReward("flute"));

        // earned is the oldest earning time still inside the duration. Plus 60000 leaves a minute
        // of reward; minus 1000 means it expired a second ago. Each key is checked on its own, so
        // a flute reward does not cover the harp.
        long earned = System.currentTimeMillis() - AppSettings.REWARD_DURATION;
        s.setFavoritesRewardTime(earned + 60000);
        s.setSoundRewardTime("flute", earned + 60000);
        assertTrue(s.hasFavoritesReward());
        assertTrue(s.hasSoundReward("flute"));
        assertFalse(s.hasSoundReward("harp"));

        s.setFavoritesRewardTime(earned - 1000);
        s.setSoundRewardTime("flute", earned - 1000);
        assertFalse(s.hasFavoritesReward());
        assertFalse(s.hasSoundReward("flute"));
    }

    @Test
    public void timerTimeSplitsTheSavedMinutes() {
        AppSettings s = new AppSettings(RuntimeEnvironment.getApplication());
        // Minutes split into hours then minutes: 90 gives 1 and 30, and 1395 gives 23 and 15.
        s.setTimerMinutes(90);
        assertArrayEquals(new int[]{1, 30}, s.getTimerTime());
        s.setTimerMinutes(1395);
        assertArrayEquals(new int[]{23, 15}, s.getTimerTime());
    }
}
