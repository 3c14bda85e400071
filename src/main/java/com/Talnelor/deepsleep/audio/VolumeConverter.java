/*
 * Maps the app's 0-100 volume scale linearly onto the 0-1 float range that the player volume calls
 * take.
 */
package com.Talnelor.deepsleep.audio;

/**
 * Turns the app's 0-100 volumes into the 0-1 float that Android's players take.
 */
public class VolumeConverter {

    // linear: 50 becomes 0.5
    public static float convert(int volume) {
        return volume / 100f;
    }
}
