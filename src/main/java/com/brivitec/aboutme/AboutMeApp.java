/*
 * Keeps process-wide state behind static accessors: onCreate stores the running instance, then
 * builds the Preferences and the AWS client manager from the application context. Every other
 * static helper reaches resources through that stored instance, so all of them work only after
 * onCreate has run; before that, getAboutMeContext dereferences a null sInstance.
 */
package com.brivitec.aboutme;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.Utils.Preferences;

/**
 * The application: holds the preferences, the AWS client manager the DynamoDB managers use, and
 * the side bar's animations and width.
 */
public class AboutMeApp extends Application {

    /**
     * Public and static so other classes reach the client manager directly; it stays null until
     * onCreate runs.
     */
    public static AmazonClientManager clientManager = null;

    private static AboutMeApp sInstance = null;
    private static Preferences sPreferences = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so the static accessors already work while the next two objects are
        // built.
        sInstance = this;
        sPreferences = new Preferences(this);
        clientManager = new AmazonClientManager(getApplicationContext());
    }

    public static Context getAboutMeContext() {
        return sInstance.getApplicationContext();
    }

    public static Preferences getPreferences() {
        return sPreferences;
    }

    /**
     * True only when an active network exists and is connected; with no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    public static boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getAboutMeContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Each call loads a new Animation. Slide-in-left and slide-out-right come from the platform's
     * resources, the other two from the app's own anim resources.
     */
    public static Animation getSlideInLeft() {
        return AnimationUtils.loadAnimation(getAboutMeContext(), android.R.anim.slide_in_left);
    }

    public static Animation getSlideOutLeft() {
        return AnimationUtils.loadAnimation(getAboutMeContext(), R.anim.slide_out_left);
    }

    public static Animation getSlideInRight() {
        return AnimationUtils.loadAnimation(getAboutMeContext(), R.anim.slide_in_right);
    }

    public static Animation getSlideOutRight() {
        return AnimationUtils.loadAnimation(getAboutMeContext(), android.R.anim.slide_out_right);
    }

    /**
     * The side bar's width in pixels: three quarters of the screen's width.
     */
    public static int getTransport() {
        // Multiplies before dividing in int arithmetic: a 1082-pixel width gives 3246 / 4 = 811,
        // where dividing first would give 270 * 3 = 810.
        return getAboutMeContext().getResources().getDisplayMetrics().widthPixels * 3 / 4;
    }
}
