/*
 * Reads and writes the app's preferences through one private SharedPreferences file named
 * "settings", so every AppSettings made from any Context sees the same values. Each setter writes
 * its key at once, and each getter falls back to a fixed default when the key was never written.
 * Rewards are stored as the time they were earned and are checked against REWARD_DURATION each
 * time they are asked for.
 */
package com.Talnelor.deepsleep;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences and saved state, all kept in one SharedPreferences file.
 */
public class AppSettings {

    // A reward (a sound or the favorites) runs for this long from when it was earned: 24 h.
    static final long REWARD_DURATION = 24 * 60 * 60 * 1000L;

    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private void put(String key, boolean value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // getter called right after already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    // 0 (the default) means never earned
    private boolean isRewardRunning(String key) {
        long earned = prefs.getLong(key, 0);
        // Worked: a reward earned 1,000 ms ago gives 1,000 < 86,400,000, so it is running; at
        // exactly 86,400,000 ms it has ended. Writing 0 as the earned time ends a reward at once.
        return earned > 0 && System.currentTimeMillis() - earned < REWARD_DURATION;
    }

    // fade out length in ms; 15000 is one of settings_fade_out_values ("15s")
    public int getFadeOut() {
        return prefs.getInt("fade_out", 15000);
    }

    public void setFadeOut(int ms) {
        put("fade_out", ms);
    }

    // minutes of the timer: a duration, or the stop time counted from midnight
    public void setTimerMinutes(int minutes) {
        put("timer_minutes", minutes);
    }

    // {hours, minutes} of the saved timer minutes
    public int[] getTimerTime() {
        // Hours and minutes are stored as one total: 90 gives {1, 30}, and the default 30 gives
        // {0, 30}. As a stop time, 1410 gives {23, 30}.
        int minutes = prefs.getInt("timer_minutes", 30);
        return new int[]{minutes / 60, minutes % 60};
    }

    public boolean isTimerDuration() {
        // Defaults to true, so the saved minutes are read as a duration unless set otherwise.
        return prefs.getBoolean("timer_duration", true);
    }

    public void setTimerDuration(boolean duration) {
        put("timer_duration", duration);
    }

    public int getWaterVolume() {
        return prefs.getInt("water_volume", 50);
    }

    public void setWaterVolume(int volume) {
        put("water_volume", volume);
    }

    // volumes of the extra sound rows, comma separated
    public String getButtonsState() {
        // The default holds one 50 for each of four rows; a reader splits on commas and expects
        // one integer per row.
        return prefs.getString("buttons_state", "50,50,50,50");
    }

    public void setButtonsState(String state) {
        prefs.edit().putString("buttons_state", state).apply();
    }

    public boolean isNightMode() {
        return prefs.getBoolean("night_mode", false);
    }

    public void setNightMode(boolean enabled) {
        put("night_mode", enabled);
    }

    public boolean isPowerSavingEnabled() {
        return prefs.getBoolean("power_saving", false);
    }

    public void setPowerSavingEnabled(boolean enabled) {
        put("power_saving", enabled);
    }

    public boolean isPowerSavingMessageClosed() {
        return prefs.getBoolean("power_saving_message_closed", false);
    }

    public void setPowerSavingMessageClosed(boolean closed) {
        put("power_saving_message_closed", closed);
    }

    public boolean isAdPersonalized() {
        return prefs.getBoolean("ad_personalized", true);
    }

    public void setAdPersonalized(boolean personalized) {
        put("ad_personalized", personalized);
    }

    public boolean isInEea() {
        return prefs.getBoolean("in_eea", false);
    }

    public void setInEea(boolean inEea) {
        put("in_eea", inEea);
    }

    // true until the rating prompt is answered with "never" or "ok"
    public boolean shouldAskRating() {
        return prefs.getBoolean("ask_rating", true);
    }

    public void setAskRating(boolean ask) {
        put("ask_rating", ask);
    }

    public boolean isPremiumSaved() {
        return prefs.getBoolean("premium", false);
    }

    public void setPremiumSaved(boolean premium) {
        put("premium", premium);
    }

    public void setFavoritesRewardTime(long millis) {
        // Stores the earn time; hasFavoritesReward counts 24 h from it, so passing
        // System.currentTimeMillis() starts a full period.
        prefs.edit().putLong("favorites_reward", millis).apply();
    }

    public boolean hasFavoritesReward() {
        return isRewardRunning("favorites_reward");
    }

    public void setSoundRewardTime(String soundId, long millis) {
        // One key per sound, e.g. "sound_reward_" + "harp", so each sound's reward runs out on its
        // own.
        prefs.edit().putLong("sound_reward_" + soundId, millis).apply();
    }

    public boolean hasSoundReward(String soundId) {
        return isRewardRunning("sound_reward_" + soundId);
    }
}
