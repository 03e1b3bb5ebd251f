/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). It holds an error code and an optional resolution intent;
 * the constants have the values of the real API.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

    public static final int SIGN_IN_REQUIRED = 4;
    public static final int API_UNAVAILABLE = 16;

    private final int mErrorCode;
    private final PendingIntent mResolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public PendingIntent getResolution() {
        return mResolution;
    }
}
