/*
 * Plays any number of looping raw sounds through one SoundPool, tracking for each sound its wanted
 * volume, its loaded sample and its running stream in three maps keyed by raw id. play records the
 * sound first, then starts the stream at once if the sample is ready; otherwise the load listener
 * starts it. stop, pause and resume act on the streams, while two flags keep a user pause apart
 * from a system one. A fade-out saves the start volumes and lowers them step by step on the main
 * looper; cancelFadeOut restores them. After each play or stop, refresh makes the notification and
 * the wake lock match whether anything plays.
 */
package com.Talnelor.deepsleep.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.Talnelor.deepsleep.AppSettings;
import com.Talnelor.deepsleep.R;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bound service playing several looping sounds at once through one SoundPool. A sound is always a
 * raw resource id; volumes are 0-100. While anything plays it shows an ongoing notification and,
 * unless power saving is on, holds a partial wake lock.
 */
public class SoundsService extends Service {

    private static final String CHANNEL_ID = "sounds";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds between fade steps; a 15000 ms fade runs in 30 steps.
     */
    private static final int FADE_STEP = 500;

    private final IBinder binder = new SoundsBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());

    // raw id -> current volume, in the order the sounds started
    private final Map<Integer, Integer> playing = new LinkedHashMap<>();
    // raw id -> loaded sample id, loaded on first use and kept
    private final Map<Integer, Integer> samples = new HashMap<>();
    // raw id -> stream id, only for sounds whose stream has started
    private final Map<Integer, Integer> streams = new HashMap<>();

    private SoundPool pool;
    private PowerManager.WakeLock wakeLock;
    /**
     * The user's pause, reported by isPaused; streamsPaused instead follows whether the pool's
     * streams are actually paused.
     */
    private boolean paused = false;
    // true from a pause until the streams resume; a stream started meanwhile is paused with them
    private boolean streamsPaused = false;

    // volumes saved when the fade started; null while no fade runs
    private Map<Integer, Integer> fadeVolumes;
    private int fadeLength;
    private int fadeElapsed;

    /**
     * One step of the fade: every sound saved at its start goes down linearly to 0 at fadeLength.
     * setVolume skips the ones stopped meanwhile.
     */
    private final Runnable fadeStep = new Runnable() {
        @Override
        public void run() {
            // Clamped so the last step lands exactly on fadeLength and gives 0; fadeLength 1200
            // gives steps at 500, 1000 and 1200.
            fadeElapsed = Math.min(fadeElapsed + FADE_STEP, fadeLength);

            // Each step scales the saved start volume, not the current one, so steps do not
            // compound: a start of 50 over 1200 ms gives 29, then 8, then 0.
            for (Map.Entry<Integer, Integer> entry : fadeVolumes.entrySet())
                setVolume(entry.getKey(), faded(entry.getValue()));

            // After the last step nothing more is posted and fadeVolumes is kept, so isFadingOut
            // stays true until cancelFadeOut.
            if (fadeElapsed < fadeLength)
                handler.postDelayed(this, FADE_STEP);
        }
    };

    public class SoundsBinder extends Binder {
        public SoundsService getService() {
            return SoundsService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // the water sound plus the four music sounds, with room to spare
        pool = new SoundPool.Builder().setMaxStreams(8).build();

        // On a device play returns 0 until the sample is loaded; the stream starts here instead,
        // if its sound is still wanted by then.
        pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Only sounds still in playing are started, so a sound stopped during loading
                // never begins, and a sound that already has a stream is skipped. The load status
                // is not checked.
                for (int sound : playing.keySet())
                    if (samples.get(sound) == sampleId && !streams.containsKey(sound))
                        startStream(sound);
            }
        });

        // From Android O a notification must name an existing channel; creating a channel that
        // already exists changes nothing, so each create may repeat it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The pending fade step is removed first, so none runs against the pool released below.
        handler.removeCallbacks(fadeStep);
        playing.clear();
        // cancels the notification and releases the wake lock
        refresh();
        pool.release();

        super.onDestroy();
    }

    /**
     * Starts sound looping at volume, loading its sample on first use.
     */
    public void play(int sound, int volume) {
        // Recorded before loading or starting, because startStream reads the volume from playing
        // and the load listener starts only sounds found there.
        playing.put(sound, volume);

        if (!samples.containsKey(sound))
            samples.put(sound, pool.load(this, sound, 1));

        // May start nothing while the sample loads; the load listener then starts it.
        startStream(sound);
        refresh();
    }

    public void stop(int sound) {
        playing.remove(sound);

        // No stream yet means the sample was still loading; removing the sound from playing is
        // then enough to keep it from starting.
        Integer stream = streams.remove(sound);
        if (stream != null)
            pool.stop(stream);

        // with nothing left, nothing stays paused for the next sound
        if (playing.isEmpty())
            streamsPaused = false;

        refresh();
    }

    /**
     * Swaps one sound for another (a page change while playing); the other sounds go on. During a
     * fade the new sound joins it at the level reached, and cancelFadeOut puts back volume.
     */
    public void changeSound(int previous, int current, int volume) {
        // a pause holds across the swap, though stopping the last sound ends it
        boolean wasPaused = streamsPaused;
        stop(previous);
        // Restored after stop, which clears the flag when previous was the only sound, so the new
        // stream starts paused if the old one was paused.
        streamsPaused = wasPaused;

        if (fadeVolumes != null) {
            // The new sound's full volume becomes its fade base: volume 60 with 5000 of 10000 ms
            // run starts it at 30, and a cancel puts back 60.
            fadeVolumes.put(current, volume);
            volume = faded(volume);
        }

        play(current, volume);
    }

    /**
     * Only for a sound that is playing; the others are ignored.
     */
    public void setVolume(int sound, int volume) {
        if (!playing.containsKey(sound))
            return;

        // The volume is stored even with no stream yet, so a stream started later by the load
        // listener uses it.
        playing.put(sound, volume);

        Integer stream = streams.get(sound);
        if (stream != null) {
            float value = VolumeConverter.convert(volume);
            pool.setVolume(stream, value, value);
        }
    }

    /**
     * The sounds now playing, raw id -> current volume (lowered while fading).
     */
    public Map<Integer, Integer> getPlayingSounds() {
        return playing;
    }

    /**
     * byUser (menu, notification, unplugged headphones) sets the paused flag; otherwise (focus
     * loss, rewarded video) only the streams pause.
     */
    public void pause(boolean byUser) {
        if (byUser)
            paused = true;

        streamsPaused = true;
        // autoPause pauses every active stream of the pool, whichever sound it belongs to.
        pool.autoPause();
    }

    /**
     * byUser clears the paused flag; otherwise the streams resume only if the user has not paused
     * them meanwhile.
     */
    public void resume(boolean byUser) {
        if (byUser)
            paused = false;

        // Example: the user pauses, then focus returns and resume(false) is called. paused is
        // still true, so the sounds stay paused.
        if (!paused) {
            streamsPaused = false;
            pool.autoResume();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    // the flag only; the streams are left as they are
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Lowers every playing sound evenly to 0 over ms, one step every FADE_STEP ms.
     */
    public void startFadeOut(int ms) {
        // A copy: later setVolume calls change playing but not these start volumes.
        fadeVolumes = new HashMap<>(playing);
        fadeLength = ms;
        fadeElapsed = 0;

        // The first step runs FADE_STEP ms later, so the volumes hold for the first 500 ms.
        handler.postDelayed(fadeStep, FADE_STEP);
    }

    // true from startFadeOut until cancelFadeOut, also once the fade has reached 0
    public boolean isFadingOut() {
        return fadeVolumes != null;
    }

    /**
     * Stops the fade and puts back the volumes saved at its start. Called whenever the timer is
     * removed, so it does nothing when no fade runs.
     */
    public void cancelFadeOut() {
        if (fadeVolumes == null)
            return;

        handler.removeCallbacks(fadeStep);

        for (Map.Entry<Integer, Integer> entry : fadeVolumes.entrySet())
            setVolume(entry.getKey(), entry.getValue());

        // Cleared last, so isFadingOut turns false and changeSound stops scaling new sounds.
        fadeVolumes = null;
    }

    private void startStream(int sound) {
        // Called only for sounds in playing, which holds the volume to start at.
        float value = VolumeConverter.convert(playing.get(sound));

        // loops (-1) until stopped; 0 means the sample is not loaded yet
        int stream = pool.play(samples.get(sound), value, value, 1, -1, 1f);
        if (stream != 0) {
            streams.put(sound, stream);

            // autoPause pauses the new stream too; the paused ones stay as they are
            if (streamsPaused)
                pool.autoPause();
        }
    }

    // a volume lowered by the share of the fade that has run
    private int faded(int volume) {
        // Multiplies before dividing and rounds down: 50 with 700 of 1200 ms left gives 35000 /
        // 1200 = 29.
        return volume * (fadeLength - fadeElapsed) / fadeLength;
    }

    /**
     * Shows the notification and takes the wake lock while anything plays, otherwise removes both.
     */
    private void refresh() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (playing.isEmpty()) {
            manager.cancel(NOTIFICATION_ID);

            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            return;
        }

        // Posted again on every play or stop under the same id, so it replaces the notification
        // already shown instead of adding another.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_material_play)
                .setContentTitle(getString(R.string.notification_text))
                .setOngoing(true)
                .addAction(R.drawable.ic_menu_pause, getString(R.string.notification_pause_play),
                        broadcast("pausePlayCalmSounds"))
                .addAction(R.drawable.ic_material_stop, getString(R.string.notification_stop),
                        broadcast("stopCalmSounds"))
                .build());

        // with power saving off the sounds go on with the screen off
        if (wakeLock == null && !new AppSettings(this).isPowerSavingEnabled()) {
            // The power saving setting is read only when the lock is taken; a lock already held
            // stays until playing empties.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "deepsleep:sounds");
            wakeLock.acquire();
        }
    }

    // an action for MainActivity's MediaActionReceiver, sent to this app only
    private PendingIntent broadcast(String action) {
        // Both actions use request code 0 but different actions, so they remain separate
        // PendingIntents.
        return PendingIntent.getBroadcast(this, 0,
                new Intent(action).setPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE);
    }
}
