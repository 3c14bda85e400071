/*
 * Compares the installer recorded for this app's own package with one fixed package name; a null
 * installer gives false, because equals is called on the literal.
 */
package com.Talnelor.deepsleep.utils;

import android.content.Context;

/**
 * Tells whether the app was installed by the Amazon Appstore.
 */
public class AmazonChecker {

    private final Context context;

    public AmazonChecker(Context context) {
        this.context = context;
    }

    public boolean isAmazonUser() {
        return "com.amazon.venezia".equals(
                context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
