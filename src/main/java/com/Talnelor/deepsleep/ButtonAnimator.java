/*
 * Drives the rows of extra music sounds: each row's button switches its raw sound on or off in the
 * bound SoundsService, and its seek bar changes that sound's volume while it plays. Row state
 * lives in parallel arrays indexed by row, filled in the constructor from the static id tables and
 * the saved volumes. A locked row opens the premium dialog instead of playing. Audio focus is
 * requested when the first service sound starts and given back when the last one stops.
 * getButtonsState turns the volumes back into the saved string.
 */
package com.Talnelor.deepsleep;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Runs the panel of extra music sounds: per row a button, a volume bar and a volume text.
 */
public class ButtonAnimator {

    // rows: sound id (reward key), views and raw sound; the first FREE sounds are never locked
    private static final String[] SOUNDS = {"piano", "guitar", "flute", "harp"};
    private static final int FREE = 2;
    /**
     * Every table is indexed like SOUNDS, so row i always pairs the same button, bar, text and raw
     * sound; all of them must keep the same length.
     */
    private static final int[] BUTTON_IDS = {R.id.btnPiano, R.id.btnGuitar, R.id.btnFlute, R.id.btnHarp};
    private static final int[] BAR_IDS = {R.id.sbPiano, R.id.sbGuitar, R.id.sbFlute, R.id.sbHarp};
    private static final int[] TEXT_IDS = {R.id.txtPiano, R.id.txtGuitar, R.id.txtFlute, R.id.txtHarp};
    private static final int[] RAWS = {R.raw.music_piano, R.raw.music_guitar, R.raw.music_flute, R.raw.music_harp};

    private final MainActivity activity;
    private final ImageView[] buttons = new ImageView[SOUNDS.length];
    private final SeekBar[] bars = new SeekBar[SOUNDS.length];
    private final TextView[] texts = new TextView[SOUNDS.length];
    /**
     * Last volume of each row, kept while the row is off so it restarts at the same level.
     */
    private final int[] volumes = new int[SOUNDS.length];
    /**
     * Whether this object started each row's sound; the service is not asked.
     */
    private final boolean[] on = new boolean[SOUNDS.length];

    public ButtonAnimator(MainActivity activity) {
        this.activity = activity;

        // row volumes saved by releaseResources, e.g. "50,50,50,50"
        String[] state = MainActivity.settings.getButtonsState().split(",");

        for (int i = 0; i < SOUNDS.length; i++) {
            // A final copy of i, so the listeners below capture this row's index.
            final int row = i;
            buttons[i] = activity.findViewById(BUTTON_IDS[i]);
            bars[i] = activity.findViewById(BAR_IDS[i]);
            texts[i] = activity.findViewById(TEXT_IDS[i]);
            // state must hold an integer for every row; a saved string with fewer entries or a
            // non-number throws here.
            volumes[i] = Integer.parseInt(state[i]);

            // Every row starts off, with its bar and text hidden.
            setButtonOff(buttons[i], bars[i], texts[i]);
            buttons[i].setAlpha(isLocked(i) ? 0.4f : 1f);

            buttons[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggle(row);
                }
            });

            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumes[row] = progress;
                    texts[row].setText(String.valueOf(progress));

                    // A bar move always updates the stored volume and the text; it reaches the
                    // service only while this row plays and the service is bound.
                    if (on[row] && MainActivity.serviceBound)
                        MainActivity.soundsService.setVolume(RAWS[row], progress);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    // locked: not free, not premium, not Amazon and no running reward for the sound
    private boolean isLocked(int i) {
        // A null premiumManager counts as not premium, so rows at index FREE and above stay locked
        // until premium, Amazon or a running reward says otherwise.
        return i >= FREE && !(MainActivity.premiumManager != null && MainActivity.premiumManager.isPremium())
                && !MainActivity.amazonChecker.isAmazonUser() && !MainActivity.settings.hasSoundReward(SOUNDS[i]);
    }

    private void toast(int text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    // a tap on a row's button: offer the rewarded video, or switch the sound on or off
    private void toggle(int i) {
        // The checks run in order: the lock first, so a locked row never reaches the service; then
        // the binding; then lost focus, which blocks only this tap.
        if (isLocked(i))
            MainActivity.showAlertDialog(activity, activity.getString(R.string.label_premium), 1, SOUNDS[i]);
        else if (!MainActivity.serviceBound)
            toast(R.string.error_no_service);
        else if (activity.isAudioFocusLost())
            toast(R.string.error_focus);
        else {
            if (on[i]) {
                MainActivity.soundsService.stop(RAWS[i]);
                setButtonOff(buttons[i], bars[i], texts[i]);
                on[i] = false;

                // give the focus back with the last sound
                if (MainActivity.soundsService.getPlayingSounds().size() == 0)
                    activity.abandonAudioFocus();
            } else {
                // the focus is asked for by the first sound only
                if (MainActivity.soundsService.getPlayingSounds().size() == 0 && !activity.requestAudioFocus()) {
                    // Nothing has started yet, so the row stays off and on[i] stays false.
                    toast(R.string.error_focus);
                    return;
                }

                // Plays at the row's kept volume, e.g. 70 if the bar was last left at 70.
                MainActivity.soundsService.play(RAWS[i], volumes[i]);
                setButtonOn(buttons[i], bars[i], texts[i], volumes[i]);
                on[i] = true;
            }

            // The options menu is rebuilt after every switch, on or off.
            activity.invalidateOptionsMenu();
        }
    }

    // bar and text are null for the timer and music buttons
    public void setButtonOn(ImageView button, SeekBar bar, TextView text, int volume) {
        button.setBackgroundResource(R.drawable.shape_btn_timer_on);

        if (bar != null) {
            bar.setMax(100);
            // If the progress changes, the bar listener fires and stores the same volume back into
            // volumes and the text.
            bar.setProgress(volume);
            bar.setVisibility(View.VISIBLE);
            text.setText(String.valueOf(volume));
            text.setVisibility(View.VISIBLE);
        }
    }

    public void setButtonOff(ImageView button, SeekBar bar, TextView text) {
        button.setBackgroundResource(R.drawable.shape_btn_timer_off);

        if (bar != null) {
            bar.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        }
    }

    public void showButtons() {
        setRowsVisible(true);
    }

    public void hideButtons() {
        setRowsVisible(false);
    }

    // a row is the button's parent; visibility changes at once, the 200 ms fade is only the look
    private void setRowsVisible(boolean visible) {
        for (int i = 0; i < SOUNDS.length; i++) {
            AlphaAnimation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
            fade.setDuration(200);

            View row = (View) buttons[i].getParent();
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
            row.startAnimation(fade);
            // The lock is read again on every show, so a purchase or reward gained while the rows
            // were hidden changes the look.
            buttons[i].setAlpha(isLocked(i) ? 0.4f : 1f);
        }
    }

    public boolean isAnyButtonOn() {
        for (boolean b : on)
            if (b)
                return true;
        return false;
    }

    // turns every extra sound off
    public void refreshButtons() {
        // Set only when a stream was really stopped. Without a binding, the buttons reset but the
        // focus and the menu are left alone.
        boolean stopped = false;

        for (int i = 0; i < SOUNDS.length; i++) {
            if (on[i] && MainActivity.serviceBound) {
                MainActivity.soundsService.stop(RAWS[i]);
                stopped = true;
            }
            setButtonOff(buttons[i], bars[i], texts[i]);
            on[i] = false;
        }

        // as in toggle: the focus goes back when nothing plays any more
        if (stopped) {
            if (MainActivity.soundsService.getPlayingSounds().size() == 0)
                activity.abandonAudioFocus();
            activity.invalidateOptionsMenu();
        }
    }

    // after a rewarded video: the row loses its locked look
    public void unlockSound(String soundId) {
        // Changes only the alpha. toggle still asks isLocked, which reads the saved reward, so the
        // row plays only if that reward was stored. An unknown id changes nothing.
        for (int i = 0; i < SOUNDS.length; i++)
            if (SOUNDS[i].equals(soundId))
                buttons[i].setAlpha(1f);
    }

    public String getButtonsState() {
        StringBuilder state = new StringBuilder();
        for (int volume : volumes)
            state.append(state.length() > 0 ? "," : "").append(volume);
        return state.toString();
    }
}
