/*
 * Drives the app through Launch: Launch.start gives the MainActivity, Launch.service the
 * SoundsService it bound, and views are clicked or set while the service's getPlayingSounds map
 * (raw id to volume) and view visibility are checked. Time only moves when a test idles the main
 * looper, so the sleep timer's countdown and the fade steps happen at exact, repeatable moments.
 * The Pool shadow turns SoundPool pause calls into a static flag, cleared before each test, so a
 * test can tell the service's own isPaused flag apart from whether the streams are really paused.
 * The last two tests create the service alone with Robolectric.setupService, with no activity.
 */
package com.Talnelor.deepsleep;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.Talnelor.deepsleep.audio.SoundsService;
import com.Talnelor.deepsleep.viewpager.InfiniteViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

/**
 * Jobs 3, 5, 6, 7 and 15 (water sound, sleep timer, device volume, pause/resume, messages) and the
 * service's pause-flag and fade rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.Pool.class)
public class SoundTest {

    // records whether no stream sounds (native no-ops otherwise): autoPause pauses every stream,
    // autoResume resumes them, and a stream started after an autoPause sounds
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Static, so it is read without reaching the shadow instance and it outlives each test,
         * which is why reset() clears it.
         */
        static boolean paused;

        @Implementation
        protected int _play(int sample, float left, float right, int priority, int loop, float rate, int player) {
            // A new stream clears the flag, so after a changeSound the flag is true only if the
            // service paused again after starting the new stream, or started none.
            paused = false;
            // Delegates so the base shadow's own handling of the play and its return value are
            // kept.
            return super._play(sample, left, right, priority, loop, rate, player);
        }

        @Implementation
        protected void autoPause() {
            paused = true;
        }

        @Implementation
        protected void autoResume() {
            paused = false;
        }
    }

    @Before
    public void reset() {
        // Needed because paused is static: a test that ends paused would otherwise make the next
        // one start paused.
        Pool.paused = false;
    }

    @After
    public void tearDown() {
        Launch.stop();
    }

    /**
     * Seconds become whole milliseconds, truncated: idle(0.5) advances the main looper clock by
     * 500 ms and runs every posted task due within that window.
     */
    private static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * A one-entry map, so assertEquals against getPlayingSounds demands exactly that sound at that
     * volume and nothing else playing.
     */
    private static Map<Integer, Integer> sound(int raw, int volume) {
        return Collections.singletonMap(raw, volume);
    }

    private static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    // taps btnTimer, picks the mode and time in the timer_clock dialog and presses Close
    private static void setTimer(MainActivity a, boolean clock, int h, int m) {
        a.findViewById(R.id.btnTimer).performClick();
        // The dialog that the btnTimer tap just opened.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Tapping tvStopTime switches the dialog to a clock time; without it the picker's hour and
        // minute are read as a duration, as in timerByDurationFadesAndCloses, where 0 h 1 min
        // gives "00:01:00".
        if (clock)
            d.findViewById(R.id.tvStopTime).performClick();
        TimePicker picker = d.findViewById(R.id.timerPicker);
        picker.setHour(h);
        picker.setMinute(m);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by Close so the countdown text and button background are set before
        // the caller checks them.
        Launch.idle();
    }

    @Test
    public void playStopWater() {
        MainActivity a = Launch.start();
        SoundsService s = Launch.service;
        View play = a.findViewById(R.id.btnPlayWater);
        SeekBar bar = a.findViewById(R.id.sbVolumeWater);
        // Set before the first tap so that starting playback finds the setting and shows
        // tvMsgPowerSaving.
        new AppSettings(a).setPowerSavingEnabled(true);

        play.performClick();
        // The first page plays water_rain at 50.
        assertEquals(sound(R.raw.water_rain, 50), s.getPlayingSounds());
        assertEquals(VISIBLE, bar.getVisibility());
        assertEquals(VISIBLE, a.findViewById(R.id.tvMsgPowerSaving).getVisibility());

        // setProgress fires the bar's change listener, which passes the new volume to the service.
        bar.setProgress(30);
        assertEquals(sound(R.raw.water_rain, 30), s.getPlayingSounds());

        // swipe to the next page while playing
        InfiniteViewPager pager = a.findViewById(R.id.viewPager);
        // Without smooth scrolling the page change applies at once; water_ocean replaces
        // water_rain and keeps the volume 30.
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        assertEquals(sound(R.raw.water_ocean, 30), s.getPlayingSounds());

        play.performClick();
        assertTrue(s.getPlayingSounds().isEmpty());
        assertEquals(GONE, bar.getVisibility());

        // focus refused: toast, and the next tap tries again
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play.performClick();
        assertEquals(a.getString(R.string.error_focus), ShadowToast.getTextOfLatestToast());
        assertTrue(s.getPlayingSounds().isEmpty());
        shadowOf(audio()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        play.performClick();
        // A fresh start plays at 50, not at the 30 set before the stop.
        assertEquals(sound(R.raw.water_ocean, 50), s.getPlayingSounds());

        // the connection to the service is lost
        shadowOf(a.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // After the disconnect, called by hand on the first bound connection with a null name, the
        // activity turns the tap away with error_no_service while the service keeps playing the
        // same sound.
        play.performClick();
        assertEquals(a.getString(R.string.error_no_service), ShadowToast.getTextOfLatestToast());
        assertEquals(sound(R.raw.water_ocean, 50), s.getPlayingSounds());
    }

    @Test
    public void timerByDurationFadesAndCloses() {
        MainActivity a = Launch.start();
        SoundsService s = Launch.service;
        TextView text = a.findViewById(R.id.tvTimer);
        a.findViewById(R.id.btnPlayWater).performClick();

        // Duration mode, 0 h 1 min, so a 60 s countdown.
        setTimer(a, false, 0, 1);
        assertEquals(VISIBLE, text.getVisibility());
        assertEquals("00:01:00", text.getText().toString());
        idle(44);
        // 44 s after the start, 60 - 44 = 16 s remain.
        assertEquals("00:00:16", text.getText().toString());
        assertFalse(s.isFadingOut());

        // 15 s left: the fade starts; 6 s later 9/15 of the volume is left
        idle(7);
        assertTrue(s.isFadingOut());
        // 51 s have elapsed: the fade began at 45 s and is 6 s in, so 50 × 9 / 15 = 30.
        assertEquals(sound(R.raw.water_rain, 30), s.getPlayingSounds());

        // a tap cancels: fade off, volume back, countdown gone, nothing closes
        a.findViewById(R.id.btnTimer).performClick();
        assertFalse(s.isFadingOut());
        assertEquals(sound(R.raw.water_rain, 50), s.getPlayingSounds());
        assertEquals(GONE, text.getVisibility());
        // Runs past the old deadline to prove no close is still pending.
        idle(60);
        assertFalse(a.isFinishing());

        setTimer(a, false, 0, 1);
        idle(60);
        // The second timer runs the full 60 s, fade included, and the activity finishes.
        assertTrue(a.isFinishing());
    }

    @Test
    public void timerByClockAndOff() {
        MainActivity a = Launch.start();
        TextView text = a.findViewById(R.id.tvTimer);
        View button = a.findViewById(R.id.btnTimer);

        // 0:00 means off: no countdown, button off, and the next tap opens the dialog again
        setTimer(a, true, 0, 0);
        assertEquals(GONE, text.getVisibility());
        // getCreatedFromResId names the drawable resource the background was inflated from, here
        // the off shape.
        assertEquals(R.drawable.shape_btn_timer_off, shadowOf(button.getBackground()).getCreatedFromResId());

        // Aims two minutes ahead of now.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, 2);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // A target of exactly 00:00 would read as off, so it moves to 00:01; at 23:58, for
        // example, the target 00:00 becomes 00:01.
        int m = c.get(Calendar.MINUTE) + (h == 0 && c.get(Calendar.MINUTE) == 0 ? 1 : 0);
        setTimer(a, true, h, m);
        assertEquals(R.drawable.shape_btn_timer_on, shadowOf(button.getBackground()).getCreatedFromResId());
        // The picker drops seconds, so the wait lies between about one and three minutes and only
        // the minute digit is pinned.
        assertTrue(text.getText().toString().matches("00:0[123]:\\d\\d"));
        assertFalse(new AppSettings(a).isTimerDuration());
        // 180 s covers the longest wait the pattern allows.
        idle(180);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deviceVolume() {
        MainActivity a = Launch.start();
        SeekBar bar = a.findViewById(R.id.sbVolumeDevice);
        TextView value = a.findViewById(R.id.txtVolumeDevice);
        // The bar's range is the STREAM_MUSIC range.
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, bar.getMax());

        // Moving the bar writes the stream volume.
        bar.setProgress(1);
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // From 1, the first volume-down reaches 0 and the second must leave it there; the bar, its
        // text and the stream all stay at 0.
        for (int i = 0; i < 2; i++)
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, bar.getProgress());
        assertEquals("0", value.getText().toString());
        assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

        // From max - 1, two volume-up presses must stop at max.
        bar.setProgress(max - 1);
        for (int i = 0; i < 2; i++)
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, bar.getProgress());
        assertEquals(String.valueOf(max), value.getText().toString());
        assertEquals(max, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pauseResume() throws Exception {
        MainActivity a = Launch.start();
        SoundsService s = Launch.service;
        a.findViewById(R.id.btnPlayWater).performClick();

        shadowOf(a).clickMenuItem(R.id.action_pause_play);
        // Both the service's flag and the streams must be paused.
        assertTrue(s.isPaused() && Pool.paused);
        shadowOf(a).clickMenuItem(R.id.action_pause_play);
        assertFalse(s.isPaused() || Pool.paused);

        // the notification's pause/play action
        NotificationManager nm = (NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE);
        // Action 0 of the first posted notification is pause/play and action 1 is stop.
        android.app.Notification.Action[] actions = shadowOf(nm).getAllNotifications().get(0).actions;
        actions[0].actionIntent.send();
        // Lets the sent intent be handled before the check.
        Launch.idle();
        assertTrue(s.isPaused() && Pool.paused);
        actions[0].actionIntent.send();
        Launch.idle();
        assertFalse(s.isPaused() || Pool.paused);

        // headphones unplugged
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Launch.idle();
        // Becoming noisy pauses like a user pause: the service flag is set as well as the streams.
        assertTrue(s.isPaused() && Pool.paused);
        // Resumes by menu so the focus checks below start from playing.
        shadowOf(a).clickMenuItem(R.id.action_pause_play);

        // focus: a transient loss pauses the streams only, gain resumes, a permanent loss tells
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio()).getLastAudioFocusRequest().listener;
        // The listener comes from the latest focus request, made when playback began.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Pool.paused);
        // A transient loss leaves the service's flag false, so the gain that follows resumes the
        // streams.
        assertFalse(s.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(Pool.paused);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(VISIBLE, a.findViewById(R.id.tvMsgAudiofocus).getVisibility());

        // the notification's stop action closes the app
        actions[1].actionIntent.send();
        Launch.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeMessages() {
        MainActivity a = Launch.start();
        View play = a.findViewById(R.id.btnPlayWater);
        View saving = a.findViewById(R.id.tvMsgPowerSaving);
        View focusLost = a.findViewById(R.id.tvMsgAudiofocus);
        new AppSettings(a).setPowerSavingEnabled(true);

        play.performClick();
        // Tapping the message hides it.
        saving.performClick();
        assertEquals(GONE, saving.getVisibility());
        play.performClick();
        // A stop and a new start leave it hidden: the dismissal holds for later starts.
        play.performClick();
        assertEquals(GONE, saving.getVisibility());

        // A permanent focus loss shows the focus message.
        shadowOf(audio()).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(VISIBLE, focusLost.getVisibility());
        focusLost.performClick();
        assertEquals(GONE, focusLost.getVisibility());
    }

    @Test
    public void pauseFlagRule() {
        // setupService creates the service and runs onCreate; no activity is bound.
        SoundsService s = Robolectric.setupService(SoundsService.class);
        s.play(R.raw.water_rain, 50);

        // a page change during a pause starts the new sound paused, by the user or not
        s.pause(false);
        s.changeSound(R.raw.water_rain, R.raw.water_ocean, 50);
        assertTrue(Pool.paused);
        // The argument tells whether the user asked; the pause with false paused the streams
        // without setting isPaused, and the new sound stays paused with them.
        assertFalse(s.isPaused());
        s.resume(false);
        assertFalse(Pool.paused);

        // after a user pause, a resume not by the user leaves everything paused
        s.pause(true);
        s.pause(false);
        // resume(false) does not undo the user pause: isPaused stays true, and the next sound
        // starts paused too.
        s.resume(false);
        s.changeSound(R.raw.water_ocean, R.raw.water_rain, 50);
        assertTrue(s.isPaused() && Pool.paused);
        // Only the user's own resume clears both.
        s.resume(true);
        assertFalse(s.isPaused() || Pool.paused);
    }

    @Test
    public void fadeRule() {
        SoundsService s = Robolectric.setupService(SoundsService.class);
        s.play(R.raw.water_rain, 80);
        // Two sounds, 80 and 40, fade together.
        s.play(R.raw.music_piano, 40);

        // every sound goes down by the same share each step, to 0 at the end
        s.startFadeOut(2000);
        // 2000 ms checked every 500 ms gives four steps; after step j each volume is v × (4 - j) /
        // 4 in integer division, so 80 gives 60, 40, 20, 0 and 40 gives 30, 20, 10, 0.
        for (int k = 3; k >= 0; k--) {
            idle(0.5);
            assertEquals(80 * k / 4, (int) s.getPlayingSounds().get(R.raw.water_rain));
            assertEquals(40 * k / 4, (int) s.getPlayingSounds().get(R.raw.music_piano));
        }
        // At volume 0 the fade still counts as running until it is cancelled.
        assertTrue(s.isFadingOut());

        // Cancelling brings back the volumes set before the fade, 80 and 40, not the faded 0.
        s.cancelFadeOut();
        assertEquals(80, (int) s.getPlayingSounds().get(R.raw.water_rain));
        assertEquals(40, (int) s.getPlayingSounds().get(R.raw.music_piano));

        // a page change mid-fade joins it at the level reached; a cancel restores and stops the steps
        s.startFadeOut(2000);
        // Halfway: two of four steps are done, so 2/4 of each volume is left.
        idle(1);
        s.changeSound(R.raw.water_rain, R.raw.water_ocean, 60);
        // The new sound joins at 60 × 2 / 4 = 30.
        assertEquals(30, (int) s.getPlayingSounds().get(R.raw.water_ocean));
        idle(0.5);
        // One more step: 60 × 1 / 4 = 15.
        assertEquals(15, (int) s.getPlayingSounds().get(R.raw.water_ocean));
        s.cancelFadeOut();
        // Two more seconds, past the fade's end, lower nothing after the cancel.
        idle(2);
        // Back at the full 60 it was started at.
        assertEquals(60, (int) s.getPlayingSounds().get(R.raw.water_ocean));
        assertFalse(s.isFadingOut());
    }
}
