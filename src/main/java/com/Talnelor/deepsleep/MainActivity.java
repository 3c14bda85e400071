/*
 * Runs the single screen of a sleep-sounds player. It binds to SoundsService and turns page
 * swipes, buttons, menu items and broadcasts into play, stop, pause, volume and fade-out calls on
 * that service. Static fields (settings, analytics, soundsService, the sleep timer and the reward
 * state) are set by onCreate and the ad setup, and are shared with the static showAlertDialog and
 * the rewarded-ad callbacks. Ads, consent and billing run alongside playback; premium, a saved
 * favorites reward or an Amazon user unlocks favorites and skips interstitials. The exit paths
 * (back, timer end, stop broadcast, onDestroy) all pass through releaseResources, which saves
 * state and tears everything down once.
 */
package com.Talnelor.deepsleep;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.Talnelor.deepsleep.audio.SoundsService;
import com.Talnelor.deepsleep.audio.VolumeConverter;
import com.Talnelor.deepsleep.billing.BillingManager;
import com.Talnelor.deepsleep.billing.PremiumManager;
import com.Talnelor.deepsleep.favorites.FavoritesManager;
import com.Talnelor.deepsleep.utils.AmazonChecker;
import com.Talnelor.deepsleep.utils.Analytics;
import com.Talnelor.deepsleep.viewpager.InfinitePagerAdapter;
import com.Talnelor.deepsleep.viewpager.InfiniteViewPager;
import com.Talnelor.deepsleep.viewpager.SoundPagesData;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.navigation.NavigationView;

import f.a.a.a.g_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Also receives drawer menu clicks: onCreate registers this activity on the NavigationView, and
 * onNavigationItemSelected dispatches them.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Analytics category for action-bar items; LEFT_MENU_CATEGORY below tags drawer items, so
     * events from the two menus can be told apart.
     */
    private static final String TOP_MENU_CATEGORY = "top_menu";
    private static final String LEFT_MENU_CATEGORY = "left_menu";

    // variables
    public static PremiumManager premiumManager;
    /**
     * Decides the store links, whether billing is set up in onCreate, and whether favorites are
     * unlocked and interstitials skipped.
     */
    public static AmazonChecker amazonChecker;
    public static Analytics analytics;
    /**
     * Created first in onCreate, before the theme is chosen, and read by the static
     * showAlertDialog, so that method must not run before an activity has been created.
     */
    public static AppSettings settings;
    /**
     * Static and shared by every instance; valid only while serviceBound is true, which
     * soundsConnection sets on connect and clears on disconnect, and which releaseResources also
     * clears.
     */
    public static SoundsService soundsService;
    public static boolean serviceBound = false;

    /**
     * Static, so a running countdown outlives the instance that started it; null means no timer,
     * which is how openCloseTimer chooses between opening the timer dialog and cancelling.
     */
    private static CountDownTimer sleepTimer;
    /**
     * Progress dialog shown while a rewarded video loads; dismissed by the load and failure
     * callbacks and by releaseResources.
     */
    private static Dialog loadingDialog;
    /**
     * Set when the user agrees to watch a video; onRewardedVideoAdLoaded subtracts it from the
     * current time to pick a load-time bucket.
     */
    private static long rewardStartMillis;

    private static ButtonAnimator buttonAnimator;

    /**
     * Static instance created by setupRewardedVideoAd and destroyed and nulled in
     * releaseResources; loadRewardedVideoAd and showRewardedVideo return when it is null.
     */
    private static RewardedVideoAd rewardedVideoAd;

    /**
     * Set by showAlertDialog: 1 makes onRewarded unlock a sound, 2 grants the favorites reward,
     * any other value only logs no_reward.
     */
    private static int rewardType;

    /**
     * Sound id handed to showAlertDialog; onRewarded uses it only when rewardType is 1, to record
     * the reward time and unlock that sound.
     */
    private static String rewardSoundId;

    /**
     * Null until requestConsentInfo runs, which is why the settings dialog checks it before
     * writing a new consent status.
     */
    private ConsentInformation consentInfo;

    private InfiniteViewPager viewPager;

    private TextView timerText;
    private TextView powerSavingMessage;
    private TextView audioFocusMessage;

    private View buttonsBackground;
    private View secondaryButtonsBackground;
    private View waterVolumeBackground;

    private ImageView timerButton;
    private ImageView musicButton;
    private ImageView waterButton;
    private ImageView waterVolumeIcon;
    private ImageView deviceVolumeIcon;

    private ImageView closeSecondaryButton;

    private SeekBar deviceVolumeSeekBar;

    /**
     * Last committed water volume on the 0 to 100 bar; changed only when a drag ends and used as
     * the starting volume by play, so a drag in progress changes the live volume but not this
     * value.
     */
    private int waterVolume = 50;

    private SeekBar waterVolumeSeekBar;

    private TextView deviceVolumeText;

    private TextView waterVolumeText;


    /**
     * True while the secondary buttons are shown; openCloseBtnMusic toggles it, closeButtons only
     * clears it.
     */
    private boolean buttonsOpen = false;

    /**
     * Replaced by each loadInterstitialAd call; null until the consent handling loads ads, so
     * showInterstitial checks it before asking isLoaded.
     */
    private InterstitialAd interstitialAd;

    /**
     * Limits the buttons_close interstitial to one per activity lifetime; releaseResources resets
     * it.
     */
    private boolean interstitialShownOnClose = false;

    /**
     * Logged as number_interstitial when resources are released.
     */
    int interstitialCount = 0;

    /**
     * Shared by both sound-list dialogs: only the first click across either one asks for an
     * interstitial, later clicks just keep counting.
     */
    private int listSoundsClicks = 0;

    /**
     * Counts page selections; the third asks for an interstitial and the total is logged on
     * release.
     */
    private int pagesSwiped = 0;

    int spareCounter = 0;

    /**
     * Lets releaseResources run its body once, since several exit paths call it and onDestroy
     * still follows.
     */
    private boolean resourcesReleased = false;

    /**
     * Set by a transient focus loss and cleared by a focus gain; while true, playStopWater refuses
     * both play and stop and shows the focus toast.
     */
    private boolean audioFocusLost = false;

    private Toast toast;


    /**
     * Empty means no error to show; setBillingErrorMessage fills it and the premium dialog shows
     * the error view only when it is non-empty.
     */
    private String billingError = "";

    private BillingManager billingManager;
    /**
     * Filled asynchronously by queryPremiumSku; while null the premium dialog shows a dash as the
     * price and its upgrade button reports that upgrade is not available.
     */
    private SkuDetails premiumSku;

    private FrameLayout adContainer;
    private AdView bannerAd;

    /**
     * Dialog style picked in onCreate from the night-mode setting; a night-mode change reaches it
     * only when the activity is recreated.
     */
    private int dialogTheme;

    private AudioManager audioManager;

    /**
     * Both receivers are registered in onCreate and unregistered together in releaseResources.
     */
    private NoisyAudioReceiver noisyReceiver;

    private MediaActionReceiver mediaActionReceiver;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection soundsConnection = new ServiceConnection() {

        // Binding is asynchronous: serviceBound becomes true only here, some time after onCreate's
        // bindService call, so callers check serviceBound before using soundsService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to SoundsService, cast the IBinder and get SoundsService instance
            SoundsService.SoundsBinder binder = (SoundsService.SoundsBinder) service;
            soundsService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection is lost; soundsService keeps its old reference,
            // so the flag is the guard callers rely on.
            serviceBound = false;
        }
    };

    private Runnable handlerRunnable;

    private Handler handler;

    /**
     * The same listener object is passed to requestAudioFocus and to both abandon calls, since the
     * platform matches focus requests by listener.
     */
    private OnAudioFocusChangeListener audioFocusListener;

    /**
     * Kept from onCreateOptionsMenu so the broadcast receivers can flip its icon; null until the
     * menu has been created.
     */
    private MenuItem pausePlayItem;

    private Dialog musicListDialog;

    private Dialog soundsListDialog;

    /**
     * Sound id, from SoundResources.getSoundIds, of the page on screen; previousSound keeps the id
     * that was current before a swipe so changeSound can swap one for the other.
     */
    private int currentSound;

    private int previousSound;

    /**
     * Opened in onCreate and closed and nulled in releaseResources; the favorite dialogs and the
     * start-position lookup read through it.
     */
    private FavoritesManager favoritesManagerRef;

    /**
     * Mode chosen in the timer dialog: true counts down a duration, false stops at a clock time;
     * read when the dialog's Close button calls applyTimer.
     */
    private boolean timerUsesDuration;

    /**
     * Music stream level saved by muteStream and written back by restoreVolume; 0 until muteStream
     * has run.
     */
    int savedVolume;

    /**
     * True once playStopWater has started the current sound; decides whether the next press stops
     * or plays and whether a page swipe swaps sounds in the service.
     */
    boolean playing = false;

    /**
     * Set only by the settings dialog's Close button; the dismiss listener rolls the settings back
     * while it is still false.
     */
    boolean settingsChanged = false;

    /**
     * Builds an ad request and loads the rewarded video into the static instance; the listener
     * from setupRewardedVideoAd receives the result and shows the video once it has loaded.
     * Returns without loading when the instance does not exist.
     */
    private static void loadRewardedVideoAd(boolean allowPersonalizedAds) {
        if (allowPersonalizedAds) {
            AdRequest adRequest = new AdRequest.Builder().build();

            if (rewardedVideoAd == null)
                return;

            rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", adRequest);
        } else {
            // Without consent the npa extra, set to 1, is attached for the AdMob adapter so that
            // non-personalized ads are requested; loadBannerAd and requestInterstitialAd build
            // their requests the same way.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

            if (rewardedVideoAd == null)
                return;

            rewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", adRequest);
        }

    }

    /**
     * Shows the video only when the ad reports it is loaded; reached from onRewardedVideoAdLoaded
     * after the loading dialog has been dismissed.
     */
    private void showRewardedVideo() {
        if (rewardedVideoAd == null)
            return;

        if (rewardedVideoAd.isLoaded())
            rewardedVideoAd.show();
    }

    /**
     * Counts down time ms with a tick each second, redrawing the timer text on every tick. Once
     * the remaining time falls to the fade-out length, the service starts fading, and isFadingOut
     * stops the fade from restarting on later ticks; e.g. with a 30 s fade-out the fade begins on
     * the first tick with 30,000 ms or less left. At zero everything is released and the activity
     * finishes. The timer is kept in the static sleepTimer so openCloseTimer can cancel it.
     */
    private void startTimer(int time) {
        timerText.setVisibility(View.VISIBLE);

        updateTimerText(timerText, time);

        sleepTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // check threshold
                if (millisUntilFinished <= settings.getFadeOut()) {
                    // check fade out not already started
                    if (!soundsService.isFadingOut())
                        // fade out sounds
                        soundsService.startFadeOut(settings.getFadeOut());
                }

                updateTimerText(timerText, millisUntilFinished);
            }

            @Override
            public void onFinish() {
                releaseResources();
                finish();
            }
        };
        sleepTimer.start();
    }

    /**
     * Turns the picker values into a delay and starts the countdown; 0 and 0 means no timer in
     * either mode and only switches the timer button off. In duration mode a is hours and b
     * minutes: 1 and 30 give 3,600,000 + 1,800,000 = 5,400,000 ms. The saved minutes mean elapsed
     * time in duration mode and time of day in clock mode, and setTimerDuration records which
     * applies.
     */
    private void applyTimer(boolean useDuration, int a, int b) {
        // set background
        if (a == 0 && b == 0) {
            buttonAnimator.setButtonOff(timerButton, null, null);
        }
        // apply timer
        else {
            // calculate delay in ms
            int ms = 0;

            // timer : a = hours and b = minutes
            if (useDuration) {
                // Each positive part is converted to ms and added to the sum.
                if (a > 0)
                    ms += (a * 60 * 60 * 1000);

                if (b > 0)
                    ms += (b * 60 * 1000);

                // Saved in whole minutes by dividing the sum back down, e.g. 5,400,000 ms gives
                // 90.
                int min = ms / 1000 / 60;
                settings.setTimerMinutes(min);
            }

            // clock time : a = time (0-24) and b = time (0-60)
            else {
                // Both calendars start at the current instant, so alarmTime keeps the current
                // seconds and milliseconds and only its hour and minute change.
                Calendar now = Calendar.getInstance();
                Calendar alarmTime = Calendar.getInstance();

                // apply new time
                alarmTime.set(Calendar.HOUR_OF_DAY, a);
                // A target earlier than now is moved to tomorrow below: at 23:10 a stop time of
                // 06:30 gives 7 h 20 min, i.e. 26,400,000 ms. The delay stays under one day, so
                // the cast to int cannot overflow.
                alarmTime.set(Calendar.MINUTE, b);

                // detect if alarm time is tomorrow
                if (alarmTime.before(now))
                    // increase day of month
                    alarmTime.add(Calendar.DATE, 1);

                // get delay between now and alarm time
                ms = (int) (alarmTime.getTimeInMillis() - now.getTimeInMillis());

                // save time
                int min = alarmTime.get(Calendar.HOUR_OF_DAY) * 60 + alarmTime.get(Calendar.MINUTE);
                // Stored as minutes after midnight of the target, e.g. 06:30 becomes 390.
                settings.setTimerMinutes(min);
            }

            // save pref
            settings.setTimerDuration(useDuration);

            // start timer
            startTimer(ms);
        }
    }

    /**
     * Formats a millisecond count as HH:MM:SS, e.g. 3,725,000 ms gives 01:02:05. Hours wrap at 24,
     * while the delays built by applyTimer stay under one day.
     */
    private static void updateTimerText(TextView tv, long t) {
        int h = (int) ((t / 1000 / 3600) % 24);
        int m = (int) ((t / 1000 / 60) % 60);
        int s = (int) (t / 1000) % 60;
        tv.setText(formatTwoDigits(h) + ":" + formatTwoDigits(m) + ":" + formatTwoDigits(s));
    }

    /**
     * Steps the device-volume bar by volume (+1 or -1 from onKeyDown) and lets the bar's listener
     * push the result to the music stream. The step is skipped when it would leave the range: at
     * max only a down step applies and at 0 only an up step, so with max 15 and progress 15 a +1
     * changes nothing, while progress 7 and -1 gives 6.
     */
    private void adjustDeviceVolume(int volume) {
        int max = deviceVolumeSeekBar.getMax();
        int value = deviceVolumeSeekBar.getProgress();

        // change value unless it would go past a limit
        if (value == max && volume < 0 || value == 0 && volume > 0 || value != max && value != 0) {
            value += volume;
        }

        // setProgress fires the bar's listener when the value changes, which updates the icon and
        // calls setStreamVolume, so key presses and drags share one path to the stream.
        deviceVolumeSeekBar.setMax(max);
        deviceVolumeSeekBar.setProgress(value);
        deviceVolumeText.setText(String.valueOf(value));
    }

    /**
     * Built once from onCreate and only shown later by listPreviewSounds: an icon list of every
     * title in music_title_array. The row index picked is passed straight to setCurrentItem as the
     * page to show.
     */
    private void createPreviewSoundsDialog() {
        String[] soundsTitle = getResources().getStringArray(R.array.music_title_array);
        Integer[] soundsIcon = SoundResources.getIcons();

        // dialog
        AlertDialog.Builder previewSoundsDialog = new AlertDialog.Builder(this, this.dialogTheme);

        // title and icon
        previewSoundsDialog.setIcon(R.drawable.ic_material_list_sounds);
        previewSoundsDialog.setTitle(R.string.alert_select_title);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_sounds, null);
        previewSoundsDialog.setView(dialogView);

        // create adapter
        final SoundsListAdapter previewAdapter = new SoundsListAdapter(this, soundsTitle, soundsIcon,
                settings.isNightMode());

        // assign adapter to list
        ListView listView = dialogView.findViewById(R.id.list_sounds);
        listView.setAdapter(previewAdapter);

        // set list item on click listener
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // increase interstitial counter
                listSoundsClicks += 1;

                // The counter is shared with the plain list dialog, so only the first pick across
                // both dialogs asks for an interstitial.
                if (listSoundsClicks == 1)
                    showInterstitial("list");

                // event
                analytics.logEvent("list_sounds", String.valueOf(position));

                // set selected page
                viewPager.setCurrentItem(position);

                // close dialog
                soundsListDialog.dismiss();
            }
        });

        soundsListDialog = previewSoundsDialog.create();
    }

    /**
     * Same picking behaviour as the preview dialog, but a plain text list with a Cancel button;
     * the drawer's sounds entry shows this one.
     */
    private void createSoundsListDialog() {
        String[] soundsTitle = getResources().getStringArray(R.array.music_title_array);

        // dialog
        AlertDialog.Builder listSoundsDialog = new AlertDialog.Builder(this, this.dialogTheme);

        // title
        listSoundsDialog.setTitle(R.string.alert_select_title);

        listSoundsDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_sounds, null);
        listSoundsDialog.setView(dialogView);

        // create adapter
        final ArrayAdapter<String> soundsListAdapter = new ArrayAdapter<>(this, R.layout.list_item, soundsTitle);

        // assign adapter to list
        ListView listView = dialogView.findViewById(R.id.list_sounds);
        listView.setAdapter(soundsListAdapter);

        // set list item on click listener
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // increase interstitial counter
                listSoundsClicks += 1;

                if (listSoundsClicks == 1)
                    showInterstitial("list");

                // event
                analytics.logEvent("list_sounds", String.valueOf(position));

                // set selected page
                viewPager.setCurrentItem(position);

                // close dialog
                musicListDialog.dismiss();
            }
        });

        musicListDialog = listSoundsDialog.create();
    }

    /**
     * Asks for confirmation before erasing. On confirm, deleteAll reports how many favorites were
     * removed: 0 gives the no-sounds toast, any other count the done toast, and an exception from
     * the manager becomes an error dialog.
     */
    private void confirmDeleteFavorites() {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this, this.dialogTheme);

        // title and icon
        confirmDialog.setTitle(R.string.alert_erase_title);
        confirmDialog.setIcon(R.drawable.ic_material_warning);

        confirmDialog.setMessage(R.string.alert_erase_message);

        confirmDialog.setPositiveButton(R.string.alert_erase,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // delete all
                            int count = favoritesManagerRef.deleteAll();

                            if (count != 0) {
                                // reset toast
                                if (toast != null)
                                    toast.cancel();

                                // set message
                                toast = Toast.makeText(MainActivity.this, R.string.toast_erase_done,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }

                            else {
                                // reset toast
                                if (toast != null)
                                    toast.cancel();

                                // set message
                                toast = Toast.makeText(MainActivity.this, R.string.toast_erase_no_sounds,
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }

                        } catch (Exception e) {
                            showMessage(null, getText(R.string.error_erase_favorite_sounds).toString());
                        }
                    }

                });

        confirmDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // show
        confirmDialog.show();
    }

    /**
     * Lists other apps in a dialog; each row opens the store page for a fixed package through
     * openStoreApp. The rows are looked up after show, which works because they belong to the
     * inflated view already given to the builder.
     */
    private void showMeditationApps() {
        AlertDialog.Builder otherApps = new AlertDialog.Builder(this, this.dialogTheme);

        // title
        otherApps.setTitle(R.string.meditation_apps_title);

        // icon
        otherApps.setIcon(R.drawable.ic_material_download);

        otherApps.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // custom layout
        LayoutInflater inflater = getLayoutInflater();
        // inflate and apply view
        View openAppsView = inflater.inflate(R.layout.meditation_apps, null);
        otherApps.setView(openAppsView);

        // show
        otherApps.create().show();

        // get app buttons
        TextView btnRainyDay = openAppsView.findViewById(R.id.btnRainyDay);
        TextView btnAmbience = openAppsView.findViewById(R.id.btnAmbience);
        TextView btnRelaxRain = openAppsView.findViewById(R.id.btnRelaxRain);
        TextView btnRelaxOcean = openAppsView.findViewById(R.id.btnRelaxOcean);
        TextView btnRelaxNight = openAppsView.findViewById(R.id.btnRelaxNight);
        TextView btnRelaxForest = openAppsView.findViewById(R.id.btnRelaxForest);
        TextView btnRelaxCountry = openAppsView.findViewById(R.id.btnRelaxCountry);
        TextView btnRelaxMountain = openAppsView.findViewById(R.id.btnRelaxMountain);
        TextView btnWhiteNoise = openAppsView.findViewById(R.id.btnWhiteNoise);

        btnRainyDay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam2");
            }
        });
        btnAmbience.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam1");
            }
        });
        btnRelaxRain.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam7");
            }
        });
        btnRelaxOcean.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam8");
            }
        });
        btnRelaxNight.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam6");
            }
        });
        btnRelaxForest.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam4");
            }
        });
        btnRelaxCountry.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam3");
            }
        });
        btnRelaxMountain.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam5");
            }
        });
        btnWhiteNoise.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openStoreApp("com.Talnelor.gam9");
            }
        });
    }

    /**
     * Lets the switches and the spinner write to settings live, then keeps or rolls back those
     * writes. The four values are captured first; any dismissal other than Close (Cancel, back or
     * a touch outside) leaves settingsChanged false, and the dismiss listener restores the
     * captured values.
     */
    private void showSettingsDialog() {
        // events
        settingsChanged = false;

        // save values (reverted in OnDismissListener in case cancel has been pressed)
        final boolean isAdPersonalized = settings.isAdPersonalized();
        final boolean isNightMode = settings.isNightMode();
        final boolean isPowerSavingEnabled = settings.isPowerSavingEnabled();
        final int fadeOut = settings.getFadeOut();

        AlertDialog.Builder settingsDialog = new AlertDialog.Builder(this, this.dialogTheme);

        // title
        settingsDialog.setTitle(R.string.menu_settings);

        // icon
        settingsDialog.setIcon(R.drawable.ic_material_settings);

        settingsDialog
                .setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // events
                        analytics.logEvent("anal_settings", "isAdPersonalized=" + settings.isAdPersonalized());
                        analytics.logEvent("anal_settings", "isNightMode=" + settings.isNightMode());
                        analytics.logEvent("anal_settings", "isPowerSavingEnabled=" + settings.isPowerSavingEnabled());
                        analytics.logEvent("anal_settings", "fadeOut=" + settings.getFadeOut());

                        // set
                        settingsChanged = true;

                        // ad personalization
                        if (settings.isAdPersonalized() != isAdPersonalized && consentInfo != null)
                            consentInfo.setConsentStatus(settings.isAdPersonalized() ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);

                        // check if power saving changes
                        if (settings.isPowerSavingEnabled() != isPowerSavingEnabled) {
                            // check if playing
                            if (playing)
                                // stop water
                                playStopWater(waterButton);

                            // animation
                            buttonAnimator.refreshButtons();

                            // closeButtons ignores its argument and acts only if the buttons are
                            // open; the music button is then switched off whichever state they
                            // were in.
                            closeButtons(null);

                            buttonAnimator.setButtonOff(musicButton, null, null);
                        }

                        // detect if need to recreate
                        boolean needToRecreate = settings.isNightMode() != isNightMode;

                        // settingsChanged is already true here, which matters because cancel runs
                        // the dismiss listener, and that listener would otherwise revert the
                        // settings just kept.
                        dialog.cancel();

                        // check if need to recreate
                        if (needToRecreate)
                            MainActivity.super.recreate();
                    }
                });

        settingsDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_settings, null);
        settingsDialog.setView(dialogView);

        Dialog dialogShowed = settingsDialog.create();
        dialogShowed.show();
        // Runs on every dismissal, including the one after Close, and restores the captured values
        // only when Close was not pressed.
        dialogShowed.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // revert to initial values
                if (!settingsChanged) {
                    settings.setAdPersonalized(isAdPersonalized);
                    settings.setNightMode(isNightMode);
                    settings.setPowerSavingEnabled(isPowerSavingEnabled);
                    settings.setFadeOut(fadeOut);
                }
            }

        });

        // The personalization switch is hidden outside the EEA, for Amazon users and for premium
        // users, so for them this dialog never changes the stored flag.
        Switch switchAdPersonalization = dialogView.findViewById(R.id.switch_ad_personalization);
        if (!settings.isInEea() || amazonChecker.isAmazonUser() ||
                (premiumManager != null && premiumManager.isPremium()))
            switchAdPersonalization.setVisibility(View.GONE);
        else {
            switchAdPersonalization.setChecked(settings.isAdPersonalized());
            switchAdPersonalization
                    .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            settings.setAdPersonalized(isChecked);
                        }
                    });
        }

        Switch switchNightMode = dialogView.findViewById(R.id.switch_nuit_mode);
        switchNightMode.setChecked(settings.isNightMode());
        switchNightMode
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        settings.setNightMode(isChecked);
                    }
                });

        Switch switchPowerSaving = dialogView.findViewById(R.id.switch_power_saving);
        switchPowerSaving.setChecked(settings.isPowerSavingEnabled());
        switchPowerSaving
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        settings.setPowerSavingEnabled(isChecked);

                        // show the power saving message again
                        if (isChecked)
                            settings.setPowerSavingMessageClosed(false);
                    }
                });

        String[] arraySpinner = getResources().getStringArray(R.array.settings_fade_out_values);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerFadeOut = dialogView.findViewById(R.id.spinner_fade_out);
        spinnerFadeOut.setAdapter(adapter);

        // set change listener
        spinnerFadeOut.setOnItemSelectedListener(new OnItemSelectedListener() {
            // Entries look like 30s: the trailing character is dropped and the number turned into
            // ms, so 30s is stored as 30000, and only a different value is written.
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // get element and remove sec
                String value = parent.getItemAtPosition(position).toString();
                value = value.substring(0, value.length() - 1);

                // save value in ms
                int fadeOut = Integer.parseInt(value) * 1000;
                if (fadeOut != settings.getFadeOut())
                    settings.setFadeOut(fadeOut);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // set fade out
        spinnerFadeOut.setSelection(adapter.getPosition(settings.getFadeOut() / 1000 + "s"));
    }

    /**
     * Logs the package, then opens its store page: Amazon users get the Amazon web store link in a
     * new task, others a market: link. With no app able to open it, a toast appears instead.
     */
    private void openStoreApp(String packageName) {
        // event
        analytics.logEvent("download", packageName);

        // open store app
        try {
            Intent intent;

            if (amazonChecker.isAmazonUser()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
            }

            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_app_store_not_found),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.625 gives 411 dp after truncation.
     */
    private AdSize getBannerAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * A fixed input of 50 goes through VolumeConverter; initAds passes the result to
     * MobileAds.setAppVolume.
     */
    private float getAdVolume() {
        return VolumeConverter.convert(50);
    }

    /**
     * Reads the platform's status_bar_height dimension by name; returns 0 when it is not found,
     * which leaves the drawer header without a top margin.
     */
    private int getStatusBarHeight() {
        int result = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Opens this app's own store page with the same Amazon and market split as openStoreApp, and
     * shows a toast when nothing can open it.
     */
    private void rateApp() {
        try {
            Intent intent;

            // If the app was downloaded from Amazon
            if (amazonChecker.isAmazonUser()) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName()));

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            }

            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            if (toast != null)
                toast.cancel();

            toast = Toast.makeText(this, R.string.error_app_store_not_found, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Pads to at least two digits: 5 gives 05, 12 stays 12, and 123 keeps all three digits.
     */
    private static String formatTwoDigits(int value) {
        DecimalFormat df = new DecimalFormat("00");

        return df.format(value);
    }

    /**
     * Only onCreate calls it, to log an online or offline event. A missing connectivity service,
     * no active network or any exception gives false.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;

            if (cm != null)
                activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork == null)
                return false;

            return activeNetwork.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Text list of favorite titles, opened from the drawer. A picked title is looked up in the
     * full title array to get its page index; indexOf returns -1 when the title is absent, and
     * that value goes to analytics and setCurrentItem as it is. An empty favorites list shows the
     * no-title message in place of the list.
     */
    private void showFavoriteSoundsDialog() {
        // get favorite sounds
        final List<String> favoriteSoundsTitle = favoritesManagerRef.getFavoriteTitles();

        // dialog
        AlertDialog.Builder favoriteDialog = new AlertDialog.Builder(this, this.dialogTheme);

        // title
        favoriteDialog.setTitle(R.string.alert_select_title);

        favoriteDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.list_sounds, null);
        favoriteDialog.setView(dialogView);

        // create adapter
        final ArrayAdapter<String> favoritesAdapter = new ArrayAdapter<>(this, R.layout.list_item, favoriteSoundsTitle);

        // assign adapter to list
        ListView listView = dialogView.findViewById(R.id.list_sounds);
        listView.setAdapter(favoritesAdapter);

        TextView message = dialogView.findViewById(R.id.list_message);
        if (favoriteSoundsTitle.size() == 0) {
            message.setVisibility(View.VISIBLE);
            message.setText(R.string.alert_select_no_title);
            listView.setVisibility(View.GONE);
        }

        // show dialog
        final Dialog dialog = favoriteDialog.show();

        // set list item on click listener
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                String currentItemValue = (String) parent.getItemAtPosition(position);

                // get page number from title
                String[] titleArray = getResources().getStringArray(R.array.music_title_array);
                List<String> titleList = Arrays.asList(titleArray);
                int p = titleList.indexOf(currentItemValue);

                // event
                analytics.logEvent("list_favorite_sounds", String.valueOf(p));

                // set selected page
                viewPager.setCurrentItem(p);

                dialog.dismiss();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(g_2.b(newBase));
    }

    /**
     * Starts the Mobile Ads SDK with an empty completion callback, then sets the app-wide ad
     * volume.
     */
    public void initAds() {
        try {
            // init admob sdk
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            // set app volume
            MobileAds.setAppVolume(getAdVolume());
        } catch (Exception e) {
            // ads are optional, ignore initialization errors
        }
    }

    /**
     * Does the same steps as the closing branch of openCloseBtnMusic, but only closes and never
     * opens: it may show the one-time interstitial when any button is on, hides the buttons, and
     * turns the music button off when none is on. The view argument is not read, so code can pass
     * null.
     */
    public void closeButtons(View view) {
        if (buttonsOpen) {
            if (buttonAnimator.isAnyButtonOn())
                // show interstitial
                showInterstitial("buttons_close");

            closeSecondaryButton.setVisibility(View.GONE);
            buttonAnimator.hideButtons();
            secondaryButtonsBackground.setVisibility(View.GONE);

            if (!buttonAnimator.isAnyButtonOn())
                buttonAnimator.setButtonOff(musicButton, null, null);

            buttonsOpen = false;
        }
    }

    /**
     * Hides whichever view was passed in, i.e. the tapped message.
     */
    public void closeMessageAudiofocus(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Also records the dismissal so playStopWater stops showing the power-saving message; turning
     * power saving back on in settings clears the record.
     */
    public void closeMessagePowerSaving(View view) {
        view.setVisibility(View.GONE);

        // set message closed
        settings.setPowerSavingMessageClosed(true);
    }

    /**
     * Dispatches drawer clicks, logging each under the left-menu category, then closes the drawer
     * and returns true for every id, including unknown ones. Favorites and erasing favorites need
     * premium, a favorites reward or an Amazon user; otherwise the reward offer of type 2 is
     * shown.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_music_sounds) {
            // Handle the music sounds action
            analytics.logEvent(LEFT_MENU_CATEGORY, "list_sounds");

            if (musicListDialog != null)
                musicListDialog.show();
        } else if (id == R.id.nav_favorite_music_sounds) {
            // Handle the favorite_music_sounds action
            analytics.logEvent(LEFT_MENU_CATEGORY, "list_favorite_sounds");

            if (premiumManager != null && premiumManager.isPremium() || settings.hasFavoritesReward() ||
                    amazonChecker.isAmazonUser())
                showFavoriteSoundsDialog();
            else
                showAlertDialog(this, getText(R.string.label_premium).toString(), 2, null);
        } else if (id == R.id.nav_delete_favorites) {

            analytics.logEvent(LEFT_MENU_CATEGORY, "delete_favorites");

            if (premiumManager != null && premiumManager.isPremium() || settings.hasFavoritesReward() ||
                    amazonChecker.isAmazonUser())
                confirmDeleteFavorites();
            else
                showAlertDialog(this, getText(R.string.label_premium).toString(), 2, null);
        } else if (id == R.id.nav_settings) {
            // Handle the settings action
            analytics.logEvent(LEFT_MENU_CATEGORY, "settings");

            // show dialog
            showSettingsDialog();
        } else if (id == R.id.nav_premium) {
            // Handle the premium action
            analytics.logEvent(LEFT_MENU_CATEGORY, "premium");

            // dialog builder
            AlertDialog.Builder upgradeDialog = new AlertDialog.Builder(this, this.dialogTheme);

            upgradeDialog.setTitle(R.string.alert_upgrade_title);

            upgradeDialog.setIcon(R.drawable.ic_material_premium);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.premium, null);
            upgradeDialog.setView(dialogView);

            TextView price = dialogView.findViewById(R.id.price);
            price.setTypeface(null, Typeface.BOLD);

            // The price comes from the store's product details; until queryPremiumSku has found
            // the product, or when the price is empty, a dash is shown.
            if (premiumSku != null && !premiumSku.getPrice().isEmpty())
                price.setText(premiumSku.getPrice());
            else
                price.setText("-");

            if (!billingError.equals("")) {
                TextView error = dialogView.findViewById(R.id.errorMessage);
                error.setText(billingError);
                error.setVisibility(View.VISIBLE);
            }

            upgradeDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // event
                    analytics.logEvent("billing", "premium_cancel");

                    dialog.cancel();
                }
            });

            upgradeDialog.setPositiveButton(R.string.alert_upgrade, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    // check billing client
                    if (premiumSku != null && billingManager != null && billingManager.getBillingClientResponseCode() > -1) {
                        // event
                        analytics.logEvent("billing", "premium_upgrade");

                        // open upgrade
                        billingManager.initiatePurchaseFlow(premiumSku);
                    }
                    // billing client not available
                    else {
                        // event
                        analytics.logEvent("billing", "premium_upgrade_error");

                        showMessage(null, getText(R.string.label_upgrade_not_available).toString());
                    }
                }
            });

            // show dialog
            upgradeDialog.show();
        } else if (id == R.id.nav_other_apps) {
            // Handle the other_apps action
            analytics.logEvent(LEFT_MENU_CATEGORY, "other_apps");

            try {
                Intent intent;

                // If the app was downloaded from Amazon
                if (amazonChecker.isAmazonUser()) {
                    // Amazon users get this package's listing with showAll set; everyone else gets
                    // a publisher search on the store.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName() + "&showAll=1"));

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("market://search?q=pub:Example Developer"));
                }

                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // reset toast
                if (toast != null)
                    toast.cancel();

                // set message
                toast = Toast.makeText(this, R.string.error_app_store_not_found,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (id == R.id.nav_rating) {
            // Handle the rating action
            analytics.logEvent(LEFT_MENU_CATEGORY, "rating");

            rateApp();
        } else if (id == R.id.nav_sharing) {
            // Handle the sharing action
            analytics.logEvent(LEFT_MENU_CATEGORY, "sharing");

            // The shared text is the label followed by a store link to this app: the Amazon link
            // for Amazon users and the Play Store link otherwise.
            String shareText = getString(R.string.label_share_text);

            // If the app was downloaded from Amazon
            if (amazonChecker.isAmazonUser())
                shareText += " http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
            else
                shareText += " https://play.google.com/store/apps/details?id=" + getPackageName();

            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
                    .from(this);
            builder.setType("text/plain")
                    .setChooserTitle(R.string.label_menu_share)
                    .setText(shareText)
                    .startChooser();
        } else if (id == R.id.nav_contact) {
            // Handle the contact action
            analytics.logEvent(LEFT_MENU_CATEGORY, "contact");

            // dialog builder
            AlertDialog.Builder contactDialog = new AlertDialog.Builder(this, this.dialogTheme);
            contactDialog.setIcon(R.drawable.ic_material_mail);
            contactDialog.setTitle(R.string.alert_mail_title);
            contactDialog.setMessage(R.string.alert_mail_message);
            contactDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            contactDialog.setPositiveButton(R.string.alert_send, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PackageManager pm = getPackageManager();

                    // get version
                    String version = "Not available";

                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
                        version = packageInfo.versionName;
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        // keep default version text
                    }

                    // The mail body carries OS release, API level, CPU architecture, model, app
                    // version and the power-saving flag; the version keeps its default text when
                    // the package lookup fails.
                    String deviceInfo = "*** DO NOT REMOVE ***"
                            + "\nAndroid Version: " + Build.VERSION.RELEASE
                            + "\nAPI Level: " + Build.VERSION.SDK_INT
                            + "\nCPU Architecture: " + System.getProperty("os.arch")
                            + "\nDevice: " + Build.MODEL + " " + Build.PRODUCT
                            + "\nApp Version: " + version
                            + "\nPower Saving: " + settings.isPowerSavingEnabled()
                            + "\n\n";

                    // create subject
                    String subjectText = MainActivity.this.getText(R.string.label_object_mail).toString();

                    // append version
                    if (amazonChecker.isAmazonUser())
                        subjectText += " - Amazon version";
                    else if (premiumManager != null && premiumManager.isPremium())
                        subjectText += " - Premium version";

                    // show email clients
                    ShareCompat.IntentBuilder shareIntent = ShareCompat.IntentBuilder
                            .from(MainActivity.this);
                    shareIntent.setType("text/plain")
                            .setChooserTitle(R.string.label_menu_send)
                            .setEmailTo(new String[]{"support@sleepsounds.example"})
                            .setSubject(subjectText)
                            .setText(deviceInfo);

                    // The chooser intent is resolved before launching, so with no app able to take
                    // it a toast appears instead of an exception.
                    Intent toLaunch = shareIntent.createChooserIntent();

                    // check if any app is installed
                    if (toLaunch.resolveActivity(pm) != null)
                        startActivity(toLaunch);
                    else {
                        // reset toast
                        if (toast != null)
                            toast.cancel();

                        // set message
                        toast = Toast.makeText(MainActivity.this, R.string.error_no_client_email, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
            contactDialog.show();
        } else if (id == R.id.nav_info) {
            // Handle the confirmation action
            analytics.logEvent(LEFT_MENU_CATEGORY, "confirmation");

            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this, this.dialogTheme);
            confirmDialog.setTitle(R.string.menu_info);
            confirmDialog.setIcon(R.drawable.ic_material_cc);
            confirmDialog.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.confirmation, null);
            confirmDialog.setView(dialogView);

            confirmDialog.show();
        } else {
            analytics.logEvent(LEFT_MENU_CATEGORY, "not_identified");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Gets the shared rewarded-video instance and attaches the listener that drives the reward
     * flow: load-time analytics, dismissing the loading dialog, showing the video, granting the
     * reward, and pausing then resuming the sounds around playback. It must run before
     * loadRewardedVideoAd, which does nothing while the instance is null.
     */
    public void setupRewardedVideoAd() {
        // set
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);

        // set listener
        rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Load time is bucketed in 5 s steps for analytics, e.g. 12,300 ms logs
                // loading_time_10_15_secs and anything over 30,000 ms the last bucket.
                long now = System.currentTimeMillis();
                long timeToLoad = now - rewardStartMillis;

                String timeToLoadStr;

                // check time
                if (timeToLoad <= 5000)
                    timeToLoadStr = "loading_time_less_5_secs";
                else if (timeToLoad <= 10000)
                    timeToLoadStr = "loading_time_5_10_secs";
                else if (timeToLoad <= 15000)
                    timeToLoadStr = "loading_time_10_15_secs";
                else if (timeToLoad <= 20000)
                    timeToLoadStr = "loading_time_15_20_secs";
                else if (timeToLoad <= 25000)
                    timeToLoadStr = "loading_time_20_25_secs";
                else if (timeToLoad <= 30000)
                    timeToLoadStr = "loading_time_25_30_secs";
                else
                    timeToLoadStr = "loading_time_more_30_secs";

                // event
                analytics.logEvent("rewarded_video", timeToLoadStr);

                // check window leaked
                if (isDestroyed())
                    return;

                // dismiss progress dialog
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                showRewardedVideo();
            }

            @Override
            public void onRewardedVideoCompleted() {

            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Grants what showAlertDialog recorded: type 1 stores the reward time for
                // rewardSoundId and unlocks that sound, type 2 stores the favorites reward time;
                // every type then shows the success message.
                switch (rewardType) {
                    // sounds reward
                    case 1:
                        // event
                        analytics.logEvent("rewarded_video", "reward_sound_" + rewardSoundId);

                        // save reward time
                        settings.setSoundRewardTime(rewardSoundId, System.currentTimeMillis());

                        buttonAnimator.unlockSound(rewardSoundId);

                        break;

                    // reward favorites
                    case 2:
                        // event
                        analytics.logEvent("rewarded_video", "reward_favorites");

                        // save reward time
                        settings.setFavoritesRewardTime(System.currentTimeMillis());

                        break;

                    default:
                        // event
                        analytics.logEvent("rewarded_video", "no_reward");

                        break;
                }

                // show message
                showMessage(null, getText(R.string.label_reward_success).toString());
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // event
                analytics.logEvent("rewarded_video", "left_app");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Resumes what onRewardedVideoStarted paused; both calls pass false, while the
                // user-driven pause and resume in the menu and receivers pass true.
                if (serviceBound)
                    soundsService.resume(false);
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // event
                analytics.logEvent("rewarded_video", "load_failure_error_code_" + errorCode);

                // check window leaked
                if (isDestroyed())
                    return;

                // dismiss progress dialog
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                // show message
                showMessage(null, getText(R.string.label_reward_error).toString());
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {
                if (serviceBound)
                    soundsService.pause(false);
            }
        });
    }

    public boolean isAudioFocusLost() {
        return audioFocusLost;
    }

    /**
     * Public entry to queryPremiumSku, which needs billingManager to exist and returns early while
     * the activity is finishing.
     */
    public void refreshPremiumSku() {
        queryPremiumSku();
    }

    /**
     * Icon list of favorites. It opens when premiumManager is null (onCreate leaves it null for
     * Amazon users), when premium, with a favorites reward or for an Amazon user; otherwise the
     * type 2 reward offer appears. Favorite ids index the full icon array, so each id must be a
     * valid index there and the id and title lists must be in the same order.
     */
    public void listPreviewFavoriteSounds(View view) {
        // event
        analytics.logEvent("buttons", "btnListPreviewFavoriteSounds");

        if (premiumManager == null || premiumManager.isPremium() || settings.hasFavoritesReward() ||
                amazonChecker.isAmazonUser()) {
            // get favorite sounds
            final List<String> favoriteSoundsTitle = favoritesManagerRef.getFavoriteTitles();
            final List<Integer> favoriteSoundsId = favoritesManagerRef.getFavoriteIds();

            // get all icons
            Integer[] soundsIconsLocal = SoundResources.getIcons();

            // get favorite icons
            List<Integer> favoriteIcons = new ArrayList<>();
            for (Integer id : favoriteSoundsId)
                favoriteIcons.add(soundsIconsLocal[id]);

            // dialog
            AlertDialog.Builder previewFavoriteDialog = new AlertDialog.Builder(this, dialogTheme);

            // icon and title
            previewFavoriteDialog.setIcon(R.drawable.ic_nav_favorite_music_sounds);
            previewFavoriteDialog.setTitle(R.string.alert_select_favorite_title);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.list_sounds,
                    null);
            previewFavoriteDialog.setView(dialogView);

            // create adapter
            final ListAdapter adapter = new SoundsListAdapter(this, favoriteSoundsTitle.toArray(
                    new String[favoriteSoundsTitle.size()]), favoriteIcons.toArray(new Integer[favoriteIcons.size()]),
                    settings.isNightMode());

            // assign adapter to list
            ListView listView = dialogView.findViewById(R.id.list_sounds);
            listView.setAdapter(adapter);

            TextView message = dialogView.findViewById(R.id.list_message);
            if (favoriteSoundsTitle.size() == 0) {
                message.setVisibility(View.VISIBLE);
                message.setText(R.string.alert_select_no_title);
                listView.setVisibility(View.GONE);
            }

            // show dialog
            final Dialog dialog = previewFavoriteDialog.show();

            // set list item on click listener
            listView.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // get position
                    String currentItemValue = (String) parent.getItemAtPosition(position);

                    // get page number from title
                    String[] titleArray = getResources().getStringArray(R.array.music_title_array);
                    List<String> titleList = Arrays.asList(titleArray);
                    int p = titleList.indexOf(currentItemValue);

                    // event
                    analytics.logEvent("list_favorite_sounds", String.valueOf(p));

                    // set selected page
                    viewPager.setCurrentItem(p);

                    dialog.dismiss();
                }
            });
        } else
            showAlertDialog(this, getText(R.string.label_premium).toString(), 2, null);
    }

    /**
     * Shows the preview dialog built once in onCreate rather than building a new one per tap.
     */
    public void listPreviewSounds(View view) {
        // event
        analytics.logEvent("buttons", "btnListPreviewSounds");

        // check dialog
        if (soundsListDialog != null)
            soundsListDialog.show();
    }

    /**
     * Gives up the focus requested by requestAudioFocus, matched through the same listener object.
     */
    public void abandonAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Back first closes an open drawer. Otherwise, when settings asks for a rating, a dialog
     * offers never, later and rate: all three release resources and finish, but only never and
     * rate clear the request, so later asks again on the next exit. With no rating due, resources
     * are released before the normal back handling.
     */
    @Override
    public void onBackPressed() {
        // check if drawer layout is open
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);

            // check if need to rate
        else if (settings.shouldAskRating()) {
            // show rating dialog
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this, dialogTheme);

            // icon and title
            confirmDialog.setIcon(R.drawable.ic_material_info);
            confirmDialog.setTitle(R.string.label_rating_title);

            confirmDialog.setMessage(R.string.label_rating_message);

            // never
            confirmDialog.setNeutralButton(R.string.label_rating_never, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // event
                    analytics.logEvent("exit", "rating_never");

                    // set false
                    settings.setAskRating(false);

                    dialog.cancel();

                    // release resources
                    releaseResources();

                    // close app
                    finish();
                }
            });

            // later
            confirmDialog.setNegativeButton(R.string.label_rating_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // event
                    analytics.logEvent("exit", "rating_later");

                    dialog.cancel();

                    // release resources
                    releaseResources();

                    // close app
                    finish();
                }
            });

            // ok
            confirmDialog.setPositiveButton(R.string.label_rating_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // event
                    analytics.logEvent("exit", "rating_confirm");

                    rateApp();

                    // set false
                    settings.setAskRating(false);

                    // release resources
                    releaseResources();

                    // close app
                    finish();
                }
            });

            // show dialog
            confirmDialog.show();
        }

        // no rating request needed
        else {
            // release resources
            releaseResources();

            // close app
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are read before super.onCreate so the night theme can be set with setTheme
        // before any view is inflated.
        settings = new AppSettings(this);

        // check if night mode is enabled
        boolean isNightModeEnabled = settings.isNightMode();

        // set theme
        if (isNightModeEnabled) {
            // set theme
            setTheme(R.style.AppThemeNightMode);

            dialogTheme = R.style.CustomAlertDialogNightMode;
        } else
            dialogTheme = R.style.CustomAlertDialog;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        timerText = findViewById(R.id.tvTimer);
        powerSavingMessage = findViewById(R.id.tvMsgPowerSaving);
        audioFocusMessage = findViewById(R.id.tvMsgAudiofocus);

        buttonsBackground = findViewById(R.id.backgroundButtons);
        secondaryButtonsBackground = findViewById(R.id.backgroundSecondaryButtons);
        waterVolumeBackground = findViewById(R.id.backgroundWaterVolume);

        // check night mode
        if (isNightModeEnabled) {
            powerSavingMessage.setBackgroundResource(R.color.nm_msgBackground);
            audioFocusMessage.setBackgroundResource(R.color.nm_msgBackground);
            timerText.setBackgroundResource(R.color.nm_timerBackground);

            buttonsBackground.setBackgroundResource(R.color.nm_buttonsBackground);
            secondaryButtonsBackground.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
            waterVolumeBackground.setBackgroundResource(R.color.nm_secondaryButtonsBackground);
        }

        closeSecondaryButton = findViewById(R.id.ivCloseSecondaryButtons);

        waterVolumeIcon = findViewById(R.id.imgVolumeWater);
        waterVolumeSeekBar = findViewById(R.id.sbVolumeWater);
        waterVolumeText = findViewById(R.id.txtVolumeWater);

        deviceVolumeIcon = findViewById(R.id.imgVolumeDevice);
        deviceVolumeSeekBar = findViewById(R.id.sbVolumeDevice);
        deviceVolumeText = findViewById(R.id.txtVolumeDevice);

        timerButton = findViewById(R.id.btnTimer);

        musicButton = findViewById(R.id.btnMusic);

        // init analytics
        analytics = new Analytics(this);

        // init amazon checker
        amazonChecker = new AmazonChecker(this);

        // premiumManager and billingManager are created only for non-Amazon users, which is why
        // the premium checks throughout test premiumManager for null.
        buttonAnimator = new ButtonAnimator(this);

        // if not amazon user
        if (!amazonChecker.isAmazonUser()) {
            premiumManager = new PremiumManager(this);

            // start billing
            billingManager = new BillingManager(this, premiumManager.getPurchaseListener());
        }
        // amazon user
        else {
            analytics.logEvent("user_status", "amazon_user");
        }

        // create favorite manager
        favoritesManagerRef = new FavoritesManager(this);
        // Opened before SoundPagesData receives it and before getStartPosition is read below.
        favoritesManagerRef.open();

        // set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // init hamburger and open menu
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // init navigation listener
        NavigationView navigationView = findViewById(R.id.nav_view);
        View navigationHeader = navigationView.getHeaderView(0);

        // move the header below the status bar
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) navigationHeader.getLayoutParams();
        // Pushes the drawer header below the status bar by the height read from the platform; the
        // cast requires the header's layout parameters to be LinearLayout ones.
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        navigationHeader.setLayoutParams(params);

        // check night mode
        if (isNightModeEnabled)
            navigationView.setBackgroundResource(R.color.nm_navigationViewBackground);

        navigationView.setNavigationItemSelectedListener(this);

        // check if it works on landscape mode
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int pageSounds[];

        // Only a tablet that is already in landscape stays landscape, with the landscape page set;
        // any other device is locked to portrait with the portrait pages. pageSounds is final so
        // the page listener below can use its length.
        if (isTablet && isLandscape) {
            // analytics
            analytics.logEvent("events", "landscape_usage");

            // set orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // get list integer sounds
            pageSounds = SoundResources.getLandscapePages();
        } else {
            // analytics
            analytics.logEvent("events", "portrait_usage");

            // set orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // get list integer sounds
            pageSounds = SoundResources.getPortraitPages();
        }

        SoundPagesData data = new SoundPagesData(this, pageSounds,
                getResources().getStringArray(R.array.music_title_array),
                favoritesManagerRef);

        InfinitePagerAdapter adapter = new InfinitePagerAdapter(data);

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }

            // Maps the adapter position to a page with a modulo, e.g. 12 pages and position 25
            // give page 1. While playing, the service swaps the previous sound for the new one at
            // the bar's current volume, so playback carries across swipes. Only the third
            // selection asks for an interstitial.
            public void onPageSelected(int position) {
                // set current sound
                currentSound = SoundResources.getSoundIds()[(position % pageSounds.length)];

                pagesSwiped += 1;

                // show interstitial
                if (pagesSwiped == 3)
                    showInterstitial("swipe");

                // check service
                if (serviceBound && playing)
                    // change sound without stop and play water
                    soundsService.changeSound(previousSound, currentSound,
                            waterVolumeSeekBar.getProgress());

                // set new sound
                previousSound = currentSound;
            }
        });

        // start from the right position
        int first = favoritesManagerRef.getStartPosition();
        // The saved start position is used only with premium saved, a favorites reward or an
        // Amazon user, and only when it is not -1; otherwise first is the pager's current item
        // reduced to a page index and the pager stays where it is.
        if ((!settings.isPremiumSaved() && !settings.hasFavoritesReward() &&
                !amazonChecker.isAmazonUser()) || first == -1)
            first = viewPager.getCurrentItem() % pageSounds.length;
        else
            // set item
            viewPager.setCurrentItem(first);

        // it sets the current sound as the same of the first page
        currentSound = previousSound = SoundResources.getSoundIds()[first];

        // set water volume progress
        waterVolume = settings.getWaterVolume();
        waterVolumeSeekBar.setProgress(waterVolume);

        // water volume SeekBar
        waterVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Volume changes reach the service only once it is bound; before that the bar moves
            // but nothing is sent and the text is not updated.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (serviceBound) {
                    // set new volume
                    soundsService.setVolume(currentSound, progress);

                    // update progress text
                    waterVolumeText.setText(String.valueOf(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // set water volume
                waterVolume = seekBar.getProgress();
            }
        });

        // device volume
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // set listener
        deviceVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Writes the bar value straight to the music stream with no flags, so the system shows
            // no volume panel of its own.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // set image
                deviceVolumeIcon.setImageResource((progress == 0) ? R.drawable.ic_material_volume_off :
                        R.drawable.ic_material_volume_on);

                // update progress text
                deviceVolumeText.setText(String.valueOf(progress));

                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } catch (Exception e) {
                    // volume change may be refused by the system
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                // isVolumeFixed needs API 21, hence the version check; older devices never get
                // this warning.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (audioManager.isVolumeFixed()) {
                        // event
                        analytics.logEvent("errors", "volume_modification_not_allowed");

                        // reset toast
                        if (toast != null)
                            toast.cancel();

                        // set message
                        toast = Toast.makeText(MainActivity.this, R.string.error_volume_device, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // create listener for audiofocus
        audioFocusListener = new OnAudioFocusChangeListener() {

            // The outer if has the whole if/else-if chain as its single statement, so all three
            // branches act only while the service is bound, has playing sounds and is not paused.
            // A permanent loss only shows the message; it neither pauses nor sets audioFocusLost.
            public void onAudioFocusChange(int focusChange) {
                try {
                    // only while sounds are playing
                    if (serviceBound && soundsService.getPlayingSounds().size() > 0 &&
                            !soundsService.isPaused())
                        // gain focus again
                        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            // analytics
                            analytics.logEvent("events", "audiofocus_gain");

                            // set audio focus
                            audioFocusLost = false;

                            // unpause
                            soundsService.resume(false);
                        }

                        // loss focus for short time
                        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            // analytics
                            analytics.logEvent("events", "audiofocus_loss_transient");

                            // set audio focus
                            audioFocusLost = true;

                            // pause
                            soundsService.pause(false);
                        }

                        // loss focus permanently (another app started playing audio)
                        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            // analytics
                            analytics.logEvent("events", "audiofocus_loss_permanent");

                            // show audiofocus message
                            audioFocusMessage.setVisibility(View.VISIBLE);
                        }
                } catch (Exception e) {
                    analytics.logEvent("errors", "OnAudioFocusChangeListener: " + e.getMessage());
                }
            }
        };

        // SERVICE BOUND
        // start sound service
        Intent playIntent = new Intent(this, SoundsService.class);

        // bind activity with service
        bindService(playIntent, soundsConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        // NOISY AUDIO RECEIVER
        // create noisy audio receiver
        noisyReceiver = new NoisyAudioReceiver();

        // set filter
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        // register receiver
        registerReceiver(noisyReceiver, noisyFilter);

        // MEDIA ACTION RECEIVER
        // create notification action receiver
        mediaActionReceiver = new MediaActionReceiver();

        // register receiver
        IntentFilter mediaActionFilter = new IntentFilter();
        // These action names must match those MediaActionReceiver compares against.
        mediaActionFilter.addAction("pausePlayCalmSounds");
        mediaActionFilter.addAction("stopCalmSounds");
        registerReceiver(mediaActionReceiver, mediaActionFilter);

        // create sounds dialogs
        createPreviewSoundsDialog();
        // Both list dialogs are built once here, after the pager exists, since their click
        // handlers move it.
        createSoundsListDialog();

        // analytics
        if (isNetworkConnected())
            analytics.logEvent("events", "device_online");
        else
            analytics.logEvent("events", "device_offline");
    }

    /**
     * Shows the pause/play item only while the service has sounds: the play icon when paused, the
     * pause icon otherwise. With nothing playing it is hidden and the service's paused flag is
     * reset. playStopWater invalidates the menu so this runs again after each play or stop. Any
     * exception in here is logged to analytics instead of propagating.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // handle menu item
        try {
            // pause play item
            pausePlayItem = menu.findItem(R.id.action_pause_play);

            if (pausePlayItem != null) {
                // if it is on
                if (serviceBound && soundsService.getPlayingSounds().size() > 0) {
                    // if it is on pause
                    if (soundsService.isPaused())
                        // set play icon
                        pausePlayItem.setIcon(R.drawable.ic_menu_play);

                    // if it is on play
                    else
                        // set pause icon
                        pausePlayItem.setIcon(R.drawable.ic_menu_pause);

                    pausePlayItem.setVisible(true);
                }

                // if it is off
                else {
                    pausePlayItem.setVisible(false);

                    // reset playing pause
                    soundsService.setPaused(false);
                }
            }
        } catch (Exception e) {
            analytics.logEvent("errors", "menu_error: " + e.getMessage());
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // releaseResources returns at once when an earlier exit path has already completed it.
        releaseResources();

        super.onDestroy();
    }

    /**
     * Volume keys are consumed and routed through adjustDeviceVolume, so the on-screen bar and
     * text follow each press; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustDeviceVolume(-1);
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustDeviceVolume(1);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The pause/play item resumes only when bound, with sounds playing and paused, and pauses when
     * bound, playing and not paused; with nothing playing it changes nothing but still consumes
     * the click. The icon always shows the next action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_pause_play) {
            // If is playing
            if (!serviceBound || soundsService.getPlayingSounds().size() <= 0 ||
                    soundsService.isPaused()) {
                // If it was paused
                if (serviceBound && soundsService.getPlayingSounds().size() > 0 &&
                        soundsService.isPaused()) {
                    analytics.logEvent(TOP_MENU_CATEGORY, "play");
                    soundsService.resume(true);
                    item.setIcon(R.drawable.ic_menu_pause);
                }

                // It is not playing
                else {
                    return true;
                }
            } else {
                analytics.logEvent(TOP_MENU_CATEGORY, "pause");
                soundsService.pause(true);
                item.setIcon(R.drawable.ic_menu_play);
            }

            return true;
        }

        // meditation apps
        else if (id == R.id.action_meditation_apps) {
            analytics.logEvent(TOP_MENU_CATEGORY, "meditation_apps");

            showMeditationApps();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Forwards the lifecycle to the banner and the rewarded ad so they pause; onResume resumes
        // them.
        super.onPause();

        if (bannerAd != null)
            bannerAd.pause();

        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // resume ads
        if (bannerAd != null)
            bannerAd.resume();

        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(this);

        // update device progress
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The stream may change while the activity is away, so the bar is re-read; setMax comes
        // before setProgress so the value is not clamped to an older maximum.
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        deviceVolumeSeekBar.setMax(maxVolume);
        deviceVolumeSeekBar.setProgress(currentVolume);
        deviceVolumeText.setText(String.valueOf(currentVolume));
    }

    /**
     * Toggles the secondary buttons. Closing may show the one-time interstitial when any button is
     * on, and turns the music button off only when none is on; opening highlights the music
     * button.
     */
    public void openCloseBtnMusic(View view) {
        if (buttonsOpen) {
            // if need to show interstitial
            if (buttonAnimator.isAnyButtonOn())
                // show interstitial
                showInterstitial("buttons_close");

            closeSecondaryButton.setVisibility(View.GONE);
            buttonAnimator.hideButtons();
            secondaryButtonsBackground.setVisibility(View.GONE);

            // music button
            if (!buttonAnimator.isAnyButtonOn())
                buttonAnimator.setButtonOff(musicButton, null, null);
        } else {
            closeSecondaryButton.setVisibility(View.VISIBLE);
            buttonAnimator.showButtons();
            secondaryButtonsBackground.setVisibility(View.VISIBLE);

            // music button
            buttonAnimator.setButtonOn(musicButton, null, null, 0);
        }

        buttonsOpen = !buttonsOpen;
    }

    /**
     * With no timer, shows the timer dialog preset from the saved mode and time and highlights the
     * timer button; Close hands the picker values to applyTimer and Cancel turns the button off.
     * With a timer running, the press cancels the fade-out and the countdown, hides the timer text
     * and turns the button off.
     */
    public void openCloseTimer(View view) {
        if (sleepTimer == null) {
            analytics.logEvent("buttons", "timer_set");

            AlertDialog.Builder timerDialog = new AlertDialog.Builder(this, this.dialogTheme);

            // title
            timerDialog.setTitle(R.string.action_timer);

            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.timer_clock, null);
            timerDialog.setView(dialogView);

            final TextView durationText = dialogView.findViewById(R.id.tvDuration);
            final TextView stopTimeText = dialogView.findViewById(R.id.tvStopTime);

            // highlight the saved timer mode
            if (settings.isTimerDuration()) {
                timerUsesDuration = true;

                durationText.setBackground(ContextCompat
                        .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                durationText.setTextColor(ContextCompat.getColor(MainActivity.this,
                        R.color.btnOn));
            } else {
                timerUsesDuration = false;

                stopTimeText.setBackground(ContextCompat
                        .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                stopTimeText.setTextColor(ContextCompat.getColor(MainActivity.this,
                        R.color.btnOn));
            }

            // The two labels act as a toggle that sets timerUsesDuration and swaps the on and off
            // styles; pressing the label that is already active does nothing.
            durationText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!timerUsesDuration) {
                        timerUsesDuration = true;

                        stopTimeText.setBackground(ContextCompat
                                .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
                        stopTimeText.setTextColor(ContextCompat.getColor(MainActivity.this,
                                R.color.btnOff));
                        durationText.setBackground(ContextCompat
                                .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                        durationText.setTextColor(ContextCompat.getColor(MainActivity.this,
                                R.color.btnOn));
                    }
                }
            });
            stopTimeText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (timerUsesDuration) {
                        timerUsesDuration = false;

                        durationText.setBackground(ContextCompat
                                .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_off));
                        durationText.setTextColor(ContextCompat.getColor(MainActivity.this,
                                R.color.btnOff));
                        stopTimeText.setBackground(ContextCompat
                                .getDrawable(MainActivity.this, R.drawable.shape_btn_timer_on));
                        stopTimeText.setTextColor(ContextCompat.getColor(MainActivity.this,
                                R.color.btnOn));
                    }
                }
            });

            // Index 0 is used as the hour and index 1 as the minute for the 24-hour picker.
            int[] time = settings.getTimerTime();
            final TimePicker picker = dialogView.findViewById(R.id.timerPicker);
            picker.setIs24HourView(true);
            picker.setCurrentHour(time[0]);
            picker.setCurrentMinute(time[1]);

            timerDialog
                    .setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            applyTimer(timerUsesDuration, picker.getCurrentHour(), picker.getCurrentMinute());
                        }
                    });

            timerDialog.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    buttonAnimator.setButtonOff(timerButton, null, null);
                }
            });
            timerDialog.show();

            // highlight timer button
            buttonAnimator.setButtonOn(timerButton, null, null, 0);
        } else {
            analytics.logEvent("buttons", "timer_remove");

            soundsService.cancelFadeOut();

            sleepTimer.cancel();
            sleepTimer = null;
            timerText.setVisibility(View.GONE);

            buttonAnimator.setButtonOff(timerButton, null, null);
        }
    }

    /**
     * Destroys the banner and hides its container; with no banner it does nothing, so a second
     * call has no effect.
     */
    public void destroyBannerAd() {
        if (bannerAd != null) {
            // set
            adContainer = findViewById(R.id.adContainerView);

            // destroy
            bannerAd.destroy();
            bannerAd = null;

            // hide ad container
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the current sound. It needs the bound service and refuses while audioFocusLost is
     * set. Stopping hides the volume controls and gives up focus when nothing else is playing;
     * playing asks for focus only when nothing is playing yet, starts the sound at waterVolume and
     * shows the controls. invalidateOptionsMenu after either one reruns onCreateOptionsMenu so the
     * pause item appears or hides.
     */
    public void playStopWater(View view) {
        // set button
        waterButton = (ImageView) view;

        if (serviceBound) {
            // another app holds the audio focus
            if (audioFocusLost) {
                if (toast != null)
                    toast.cancel();

                toast = Toast.makeText(this, R.string.error_focus, Toast.LENGTH_SHORT);
                toast.show();

                return;
            }
            // check if it is already playing
            else if (playing) {
                // stop
                analytics.logEvent("buttons", "stop");
                // Stops only the current page's sound; focus is kept while the service still plays
                // others.
                soundsService.stop(currentSound);
                waterButton.setImageResource(R.drawable.ic_material_play);

                // hide waterVolumeBackground
                waterVolumeBackground.setVisibility(View.GONE);
                waterVolumeIcon.setVisibility(View.GONE);
                waterVolumeSeekBar.setVisibility(View.GONE);
                waterVolumeText.setVisibility(View.GONE);

                // update pause menu item
                invalidateOptionsMenu();

                // check audio focus
                if (soundsService.getPlayingSounds().size() == 0)
                    // give audio focus to other apps
                    abandonAudioFocus();
            }
            // play
            else {
                // check if request focus doesn't fail
                boolean requestFocus = true;

                // if nothing is playing
                if (soundsService.getPlayingSounds().size() == 0)
                    requestFocus = requestAudioFocus();

                // check audio focus
                if (requestFocus) {
                    // play
                    analytics.logEvent("buttons", "play");
                    // Starts at waterVolume, the last committed value, and the bar is then set to
                    // match it.
                    soundsService.play(currentSound, waterVolume);
                    waterButton.setImageResource(R.drawable.ic_material_stop);

                    // show waterVolumeBackground and set values
                    waterVolumeSeekBar.setMax(100);
                    waterVolumeSeekBar.setProgress(waterVolume);
                    waterVolumeText.setText(String.valueOf(waterVolume));
                    waterVolumeBackground.setVisibility(View.VISIBLE);
                    waterVolumeIcon.setVisibility(View.VISIBLE);
                    waterVolumeSeekBar.setVisibility(View.VISIBLE);
                    waterVolumeText.setVisibility(View.VISIBLE);

                    // show pause menu item
                    invalidateOptionsMenu();

                    // check if power saving is active
                    if (settings.isPowerSavingEnabled() && !settings.isPowerSavingMessageClosed())
                        // show min volume message
                        powerSavingMessage.setVisibility(View.VISIBLE);
                }
                // error
                else {
                    if (toast != null)
                        toast.cancel();

                    toast = Toast.makeText(this, R.string.error_focus, Toast.LENGTH_SHORT);
                    toast.show();

                    return;
                }
            }

            // Flips for both the stop and the play path; the early returns above leave it as it
            // was.
            playing = !playing;
        } else {
            // analytics
            analytics.logEvent("errors", "no_service_running");

            // show error
            if (toast != null)
                toast.cancel();

            toast = Toast.makeText(this, R.string.error_no_service, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Shows the drawer's premium entry; hidePremiumMenuItem below hides it again.
     */
    public void showPremiumMenuItem() {
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium).setVisible(true);
    }

    public void hidePremiumMenuItem() {
        ((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_premium).setVisible(false);
    }

    /**
     * Uses the stream-based focus request with a lasting gain; only a granted result counts, and
     * any other result returns false.
     */
    public boolean requestAudioFocus() {
        // request audio focus
        int focus = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // if focus is granted
        return focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Asks the consent SDK for the user's status. In the EEA or an unknown region, a stored choice
     * loads the banner and interstitial with matching personalization and saves it, while an
     * unknown choice opens the consent dialog. Outside the EEA, or when the update fails, ads load
     * personalized and the user is recorded as outside the EEA.
     */
    public void requestConsentInfo() {
        consentInfo = ConsentInformation.getInstance(this);
        String[] publisherIds = {"YOUR_PUBLISHER_ID"};
        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // check consent info
                if (consentInfo.isRequestLocationInEeaOrUnknown()) {
                    settings.setInEea(true);

                    switch (consentStatus) {
                        case PERSONALIZED:
                            analytics.logEvent("gdpr", "europe_yes_consent_yes");

                            // set ad request
                            loadBannerAd(true);

                            // init interstitial
                            loadInterstitialAd(true);

                            settings.setAdPersonalized(true);

                            break;

                        case NON_PERSONALIZED:
                            analytics.logEvent("gdpr", "europe_yes_consent_no");

                            // set ad request
                            loadBannerAd(false);

                            // init interstitial
                            loadInterstitialAd(false);

                            settings.setAdPersonalized(false);
                            break;

                        case UNKNOWN:
                            analytics.logEvent("gdpr", "europe_yes_consent_unknown");

                            showConsentDialog();
                            break;
                    }
                } else {
                    analytics.logEvent("gdpr", "europe_no");

                    // show ad
                    loadBannerAd(true);

                    // init interstitial
                    loadInterstitialAd(true);

                    settings.setAdPersonalized(true);
                    settings.setInEea(false);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                analytics.logEvent("gdpr", "error: " + errorDescription);

                // show ad
                loadBannerAd(true);

                // init interstitial
                loadInterstitialAd(true);

                settings.setAdPersonalized(true);
                settings.setInEea(false);
            }
        });
    }

    /**
     * Shows an interstitial only if one has already loaded; it does not load one itself. Premium
     * and Amazon users never see one, and the buttons_close type appears at most once until
     * releaseResources resets the flag.
     */
    public void showInterstitial(String type) {
        // no ads for premium and amazon users
        if (premiumManager != null && premiumManager.isPremium() || amazonChecker.isAmazonUser())
            return;

        // show the close interstitial only once
        if ("buttons_close".equals(type) && interstitialShownOnClose)
            return;

        // check interstitial is loaded
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            analytics.logEvent("interstitial", "type_" + type);

            interstitialAd.show();

            if ("buttons_close".equals(type))
                interstitialShownOnClose = true;
        }
    }

    /**
     * Close-only dialog, skipped while the activity is finishing so a late callback does not open
     * a dialog on a closing window; a null title or message is left out.
     */
    public void showMessage(String title, String message) {
        if (isFinishing())
            return;

        AlertDialog.Builder messageDialog = new AlertDialog.Builder(this, dialogTheme);

        if (title != null)
            messageDialog.setTitle(title);

        if (message != null)
            messageDialog.setMessage(message);

        messageDialog.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        messageDialog.show();
    }

    /**
     * Replaces the interstitial on each call, attaches an InterstitialListener that carries the
     * same personalization choice, and requests the first ad.
     */
    private void loadInterstitialAd(boolean allowPersonalizedAds) {
        // create interstitial
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new InterstitialListener(this, allowPersonalizedAds));

        requestInterstitialAd(allowPersonalizedAds);
    }

    /**
     * Creates a new AdView sized for the screen, starts loading it, adds it to the container and
     * shows the container; bannerAd then refers to the newest view.
     */
    private void loadBannerAd(boolean allowPersonalizedAds) {
        AdRequest adRequest;

        if (allowPersonalizedAds)
            adRequest = new AdRequest
                    .Builder()
                    .build();
        else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        // get ad view
        adContainer = findViewById(R.id.adContainerView);
        bannerAd = new AdView(MainActivity.this);
        bannerAd.setAdUnitId(getString(R.string.banner_ad_unit_id));

        AdSize adSize = getBannerAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);

        // add ad to container
        adContainer.addView(bannerAd);

        // show ad container
        adContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Saves the current music volume and sets the music stream to a fixed low level.
     */
    final void muteStream(Context context) {
        // The saved level comes from the field set in onCreate, while the write goes through the
        // context's AudioManager. Level 4 is an absolute stream index, so how loud it is depends
        // on the stream's maximum, e.g. 4 of 15.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
    }

    /**
     * Writes savedVolume back with no flags, which is 0 unless muteStream ran first; the volume
     * bar is not touched here, and onResume re-reads the stream.
     */
    final void restoreVolume(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
    }

    /**
     * Loads the next ad into the current interstitialAd, with the npa extra when personalization
     * is off; loadInterstitialAd must have created the object first.
     */
    final void requestInterstitialAd(boolean allowPersonalizedAds) {
        AdRequest adRequest;

        // user doesn't block personalized ads
        if (allowPersonalizedAds)
            adRequest = new AdRequest
                    .Builder()
                    .build();
            // user blocks personalized ads
        else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest
                    .Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Not cancelable, so it closes only through Yes or No. Each choice stores the consent status
     * and the setting, then loads the banner and the interstitial to match; No also shows a
     * message. Skipped while finishing, since it is reached from an asynchronous consent callback.
     */
    private void showConsentDialog() {
        if (isFinishing())
            return;

        AlertDialog.Builder consentAlert = new AlertDialog.Builder(this, this.dialogTheme);
        consentAlert.setTitle(R.string.label_gdpr_title);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.consent, null);
        consentAlert.setView(v);
        consentAlert.setCancelable(false);

        final Dialog consent = consentAlert.create();

        TextView labelPrivacyPolicy = v.findViewById(R.id.label_privacy_policy);
        labelPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // event
                analytics.logEvent("gdpr_dialog", "privacy");

                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://policy.example/privacy"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    // event
                    analytics.logEvent("gdpr_dialog", "error: " + e.getMessage());

                    if (toast != null)
                        toast.cancel();

                    toast = Toast.makeText(MainActivity.this, R.string.error_label_privacy_policy,
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        Button buttonYes = v.findViewById(R.id.btnYes);
        buttonYes.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // event
                analytics.logEvent("gdpr_dialog", "yes");

                // set actual status
                consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED);

                // set shared pref
                settings.setAdPersonalized(true);

                // load personalized banner
                loadBannerAd(true);

                // init interstitial
                loadInterstitialAd(true);

                consent.dismiss();
            }
        });

        TextView buttonNo = v.findViewById(R.id.btnNo);
        buttonNo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // event
                analytics.logEvent("gdpr_dialog", "no");

                // set actual status
                consentInfo.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

                // set shared pref
                settings.setAdPersonalized(false);

                // load non personalized banner
                loadBannerAd(false);

                // init interstitial
                loadInterstitialAd(false);

                consent.dismiss();

                showMessage(null, getText(R.string.btn_consent_no_msg).toString());
            }
        });

        consent.show();
    }

    /**
     * Static so it can be shown over any activity; it reads MainActivity.settings and analytics,
     * which onCreate sets. Types 1 and 2 store rewardType and rewardSoundId in statics for
     * onRewarded, append the reward text and offer a video. Watch records the start time, shows a
     * cancelable loading dialog and starts the load. Any other type shows alertText with only a
     * Close button.
     */
    public static void showAlertDialog(Activity context, String alertText, int rewarded, String soundId) {
        // check dark mode
        int alertTheme;
        if (MainActivity.settings.isNightMode())
            alertTheme = R.style.CustomAlertDialogNightMode;
        else
            alertTheme = R.style.CustomAlertDialog;

        // build alert dialog
        AlertDialog.Builder alertBox = new AlertDialog.Builder(context, alertTheme);

        // rewarded alert
        if (rewarded == 2 || rewarded == 1) {
            // save reward type
            rewardType = rewarded;

            // save sound id in case of reward
            rewardSoundId = soundId;

            alertBox.setMessage(alertText + context.getText(R.string.label_reward));

            // btn cancel
            alertBox.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // event
                    analytics.logEvent("rewarded_video_proposal", "cancel");

                    dialog.cancel();
                }
            });

            alertBox.setPositiveButton(R.string.label_watch_video, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    rewardStartMillis = System.currentTimeMillis();

                    // event
                    analytics.logEvent("rewarded_video_proposal", "watch");

                    // set progress dialog
                    AlertDialog.Builder builderDialog = new AlertDialog.Builder(context, alertTheme);
                    builderDialog.setTitle(R.string.label_reward_loading);

                    ProgressBar progressBar = new ProgressBar(context);
                    progressBar.setPadding(50, 50, 50, 50);
                    builderDialog.setView(progressBar);

                    loadingDialog = builderDialog.create();
                    loadingDialog.setCancelable(true);
                    loadingDialog.show();

                    // load reward video
                    loadRewardedVideoAd(settings.isAdPersonalized());
                }
            });
        } else {
            // show message
            alertBox.setMessage(alertText);

            alertBox.setPositiveButton(R.string.alert_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // close dialog
                    dialog.cancel();
                }
            });
        }

        // show dialog
        alertBox.show();
    }

    /**
     * Groups billing response codes into two messages: -3, 2 and 6 give the connection message, -2
     * and 3 the setup message, and any other code clears billingError so the premium dialog shows
     * no error.
     */
    public void setBillingErrorMessage(int billingResponseCode) {
        // set error message
        switch (billingResponseCode) {
            case -3:
            case 2:
            case 6:
                billingError = getText(R.string.label_error_conn_title) + ": " +
                        getText(R.string.label_error_conn_msg);
                break;

            case -2:
            case 3:
                billingError = getString(R.string.label_error_billing_setup);
                break;

            default:
                billingError = "";
        }
    }

    /**
     * Handles the two custom actions registered in onCreate. Pause/play acts only when the service
     * is bound with sounds playing and the menu item exists, flipping the service state and the
     * icon together; stop releases everything and finishes whatever the playback state.
     */
    private class MediaActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // pause or resume from the notification
                if ("pausePlayCalmSounds".equals(intent.getAction()) && serviceBound &&
                        soundsService.getPlayingSounds().size() != 0) {
                    if (pausePlayItem != null) {
                        // if it is on pause
                        if (soundsService.isPaused()) {
                            // unpause
                            soundsService.resume(true);

                            // set pause icon
                            pausePlayItem.setIcon(R.drawable.ic_menu_pause);
                        }

                        // it is on playing
                        else {
                            // pause
                            soundsService.pause(true);

                            // set play icon
                            pausePlayItem.setIcon(R.drawable.ic_menu_play);
                        }
                    }
                }

                // stop
                if ("stopCalmSounds".equals(intent.getAction())) {
                    // close app
                    releaseResources();
                    finish();
                }
            } catch (Exception e) {
                // events
                analytics.logEvent("errors", "NotificationReceiver => " + e.getMessage());
            }
        }

    }

    /**
     * Pauses playing, unpaused sounds when audio output is about to become noisy, as when
     * headphones are unplugged, and sets the menu icon to play. Exceptions are swallowed, so a
     * pause already issued stays in effect even if the icon update throws.
     */
    private class NoisyAudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // check if headset is being disconnected
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    // events
                    analytics.logEvent("events", "cuffie_staccate");

                    if (serviceBound && soundsService.getPlayingSounds().size() > 0 &&
                            !soundsService.isPaused()) {

                        // pause
                        soundsService.pause(true);

                        // set menu item to play
                        pausePlayItem.setIcon(R.drawable.ic_menu_play);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

    }

    /**
     * Asks billing for the single in-app premium product. A non-zero response code is logged and
     * turned into billingError; on success the product with the matching id is kept in premiumSku,
     * and a null or empty list leaves it unchanged.
     */
    private void queryPremiumSku() {
        // check activity is finishing
        if (isFinishing())
            return;

        // init sku
        final List<String> skus = Arrays.asList("com.Talnelor.deepsleep.premium");

        // in-app products
        String type = "inapp";

        billingManager.querySkuDetailsAsync(type, skus, new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // query failed
                if (responseCode != 0) {
                    analytics.logEvent("billing", "query_sku_error: " + responseCode);

                    setBillingErrorMessage(responseCode);
                }
                // if $skuDetailsList contains elements
                else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    // assign skuDetails equal to searched sku
                    for (SkuDetails details : skuDetailsList) {
                        // set sku
                        if ("com.Talnelor.deepsleep.premium".equals(details.getSku())) {
                            premiumSku = details;
                        }
                    }
                }
            }
        });
    }

    /**
     * Tears down in order: logs the counters, saves the water volume and button state while the
     * views and animator still exist, stops callbacks and the loading dialog, drops focus,
     * unregisters receivers, closes billing and favorites, cancels the timer, unbinds the service
     * and destroys ads. resourcesReleased is set last, so if a step throws, the error is logged
     * and a later call starts again from the top.
     */
    private void releaseResources() {
        if (resourcesReleased)
            return;

        try {
            analytics.logEvent("number_pages", String.valueOf(pagesSwiped));
            analytics.logEvent("number_interstitial", String.valueOf(interstitialCount));

            // save state
            settings.setWaterVolume(waterVolumeSeekBar.getProgress());
            settings.setButtonsState(buttonAnimator.getButtonsState());

            // remove call backs
            if (handler != null && handlerRunnable != null)
                handler.removeCallbacks(handlerRunnable);

            // dismiss progress dialog
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            // abandon audio focus
            if (audioManager != null)
                audioManager.abandonAudioFocus(audioFocusListener);

            // Both receivers share one try, so if the first unregister throws the second is
            // skipped.
            try {
                // Both unregister calls share one try, so if the first throws, the second receiver
                // stays registered.
                unregisterReceiver(noisyReceiver);
                unregisterReceiver(mediaActionReceiver);
            } catch (Exception e) {
                // receiver may not be registered
            }

            if (billingManager != null)
                billingManager.destroy();

            // release favorite manager
            if (favoritesManagerRef != null) {
                favoritesManagerRef.close();
                favoritesManagerRef = null;
            }

            // stop and kill sleep timer
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }

            // unbind service: bound in onCreate, even if not yet connected or the connection was lost
            if (soundsConnection != null) {
                // Nulling the connection makes later calls skip unbinding, and serviceBound is
                // cleared here because onServiceDisconnected is not called for a deliberate
                // unbind.
                unbindService(soundsConnection);
                soundsConnection = null;
                serviceBound = false;
            }

            // destroy ads
            if (bannerAd != null) {
                bannerAd.destroy();
                bannerAd = null;
            }

            if (rewardedVideoAd != null) {
                // The rewarded instance is static, so after this every instance sees null until
                // setupRewardedVideoAd runs again.
                rewardedVideoAd.destroy(this);
                rewardedVideoAd = null;
            }

            // Only the listener is detached; the interstitial object itself stays in the field.
            if (interstitialAd != null)
                interstitialAd.setAdListener(null);

            interstitialShownOnClose = false;

            resourcesReleased = true;
        } catch (Exception e) {
            analytics.logEvent("errors", "releaseResources: " + e.getMessage());
        }
    }

}
