/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). With no Play services app no error can be resolved by the
 * user, and the error dialog only says that Play services are unavailable.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    // requestCode is unused: there is no Play services screen to start for a result.
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (error code " + errorCode + ").")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
