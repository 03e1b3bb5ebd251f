/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). connect() posts to the main Looper; there the client connects
 * to a Google account (type "com.google") known to AccountManager and calls onConnected(null),
 * or, when the device has no such account, reports SIGN_IN_REQUIRED to onConnectionFailed.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> mFailedListeners =
                new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        // APIs and scopes are accepted and ignored: the stand-in has only the device account.
        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mCallbacks, mFailedListeners);
        }
    }

    private static final String ACCOUNT_TYPE = "com.google";

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            finishConnect();
        }
    };

    private boolean mConnecting;
    private Account mChosenAccount;
    private Account mConnectedAccount;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        // The accounts are looked up through the application context, as the rest of the app does.
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        mFailedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    /** Does nothing while connecting or connected, like the real client. */
    public void connect() {
        if (mConnecting || mConnectedAccount != null) {
            return;
        }
        mConnecting = true;
        mHandler.post(mConnectTask);
    }

    /** Drops the connection (and a pending connect); the chosen account is kept. */
    public void disconnect() {
        mHandler.removeCallbacks(mConnectTask);
        mConnecting = false;
        mConnectedAccount = null;
    }

    public boolean isConnected() {
        return mConnectedAccount != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    // Not in the real API: used by the Plus stand-in to read and forget the account.

    public Context getContext() {
        return mContext;
    }

    /** The account this client is connected to, or null when not connected. */
    public Account getConnectedAccount() {
        return mConnectedAccount;
    }

    /** Forgets the chosen account, so the next connect picks one again. */
    public void clearChosenAccount() {
        mChosenAccount = null;
    }

    private void finishConnect() {
        mConnecting = false;
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null);
            for (OnConnectionFailedListener listener : mFailedListeners) {
                listener.onConnectionFailed(result);
            }
            return;
        }
        // Keep the account chosen before if the device still has it; otherwise take the first.
        if (mChosenAccount == null || !Arrays.asList(accounts).contains(mChosenAccount)) {
            mChosenAccount = accounts[0];
        }
        mConnectedAccount = mChosenAccount;
        for (ConnectionCallbacks callbacks : mCallbacks) {
            callbacks.onConnected(null);
        }
    }
}
