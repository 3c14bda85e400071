/*
 * Supplies parallel per-page tables of raw sounds, list icons, and portrait and landscape page
 * images; index i of every array is the same page.
 */
package com.Talnelor.deepsleep;

/**
 * The sound table, in page order: every array has one entry per title of music_title_array.
 */
public class SoundResources {

    // raw water sound of each page
    public static int[] getSoundIds() {
        // Each call builds a new array, so a caller may change its copy without affecting later
        // calls.
        return new int[]{R.raw.water_rain, R.raw.water_ocean, R.raw.water_river, R.raw.water_waterfall};
    }

    // list icon of each page
    public static Integer[] getIcons() {
        return new Integer[]{R.drawable.icon_rain, R.drawable.icon_ocean, R.drawable.icon_river,
                R.drawable.icon_waterfall};
    }

    public static int[] getPortraitPages() {
        return new int[]{R.drawable.page_rain, R.drawable.page_ocean, R.drawable.page_river,
                R.drawable.page_waterfall};
    }

    public static int[] getLandscapePages() {
        return new int[]{R.drawable.page_rain_land, R.drawable.page_ocean_land, R.drawable.page_river_land,
                R.drawable.page_waterfall_land};
    }
}
