/*
 * Inflates one page view per sound index, filling the picture and title from parallel arrays and a
 * star that reflects the favourites store. A click on the star checks premium, reward or installer
 * access through MainActivity's static fields. With access it toggles the stored favourite and the
 * icon together; without access it shows the premium dialog. The count comes from titles, so
 * pagePictures must be at least as long, and context must be an Activity because the no-access
 * branch casts it.
 */
package com.Talnelor.deepsleep.viewpager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Talnelor.deepsleep.MainActivity;
import com.Talnelor.deepsleep.R;
import com.Talnelor.deepsleep.favorites.FavoritesManager;

/**
 * Builds the sound pages: picture, title and a favourite star.
 */
public class SoundPagesData {

    private final Context context;
    private final int[] pagePictures;
    private final String[] titles;
    private final FavoritesManager favoritesManager;

    public SoundPagesData(Context context, int[] pagePictures, String[] titles, FavoritesManager favoritesManager) {
        this.context = context;
        this.pagePictures = pagePictures;
        this.titles = titles;
        this.favoritesManager = favoritesManager;
    }

    public int getCount() {
        return titles.length;
    }

    /**
     * page must lie in 0..getCount()-1. Inflating with attachToRoot false leaves adding the view
     * to the caller, which InfinitePagerAdapter does.
     */
    public View getView(ViewGroup container, final int page) {
        View view = LayoutInflater.from(context).inflate(R.layout.page_sound, container, false);

        ((ImageView) view.findViewById(R.id.page_picture)).setImageResource(pagePictures[page]);
        ((TextView) view.findViewById(R.id.page_title)).setText(titles[page]);

        final ImageView star = view.findViewById(R.id.page_favorite);
        // The star is read from the store on every inflation, so a page rebuilt after being
        // destroyed shows the current state.
        setStar(star, favoritesManager.isFavorite(page));

        star.setOnClickListener(new View.OnClickListener() {
            // Evaluated as (premiumManager non-null and premium) or reward or installer. Only
            // premiumManager is null-checked, so settings and amazonChecker must already be set
            // when the star is tapped.
            public void onClick(View v) {
                // same access rule as the drawer favourites
                if (MainActivity.premiumManager != null && MainActivity.premiumManager.isPremium() ||
                        MainActivity.settings.hasFavoritesReward() || MainActivity.amazonChecker.isAmazonUser()) {
                    // toggle from the stored state
                    if (favoritesManager.isFavorite(page)) {
                        // The store and the icon change together, so the star matches what
                        // isFavorite returns when the page is rebuilt.
                        favoritesManager.remove(page);
                        setStar(star, false);
                    } else {
                        // The title is stored with the index.
                        favoritesManager.add(page, titles[page]);
                        setStar(star, true);
                    }
                } else
                    MainActivity.showAlertDialog((Activity) context, context.getString(R.string.label_premium), 2, null);
            }
        });

        return view;
    }

    private static void setStar(ImageView star, boolean on) {
        star.setImageResource(on ? R.drawable.ic_star_on : R.drawable.ic_star_off);
    }
}
