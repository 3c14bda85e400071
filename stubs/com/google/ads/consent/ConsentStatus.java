// Stand-in for com.google.ads.consent.ConsentStatus of the Google consent SDK.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED, NON_PERSONALIZED, UNKNOWN
}
