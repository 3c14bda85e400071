// Stand-in for com.google.ads.consent.ConsentInformation of the Google consent SDK. No consent
// server: the location is unknown (so "EEA or unknown"), and an update answers with the status
// the app stored, kept in SharedPreferences across runs, UNKNOWN until set.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    private static final String KEY_STATUS = "consent_status";

    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    /**
     * publisherIds is ignored and onFailedToUpdateConsentInfo is never called; the library asks
     * its server and reports failures there.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(prefs.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }
}
