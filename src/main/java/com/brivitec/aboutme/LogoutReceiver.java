/*
 * Handles logout by clearing saved preferences and Amazon auth, then finishing the receiving
 * context, which must be an Activity because it is cast to one.
 */
package com.brivitec.aboutme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivitec.aboutme.Cognito.AmazonClientManager;

public class LogoutReceiver extends BroadcastReceiver{

    public static final String LOGOUT = "finish_all_activities";

    @Override
    public void onReceive(Context context, Intent intent) {
        AboutMeApp.getPreferences().ClearPreference();
        AmazonClientManager.ClearAuth();
        ((Activity)context).finish();
    }
}
