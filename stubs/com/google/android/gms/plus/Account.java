/*
 * Plain stand-in for the Google Play services interface of the same name, because Play services
 * can't be had here (see README). It is the type of Plus.AccountApi, which works on the device
 * account a GoogleApiClient is connected to.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {

    /** The connected account's name (its email address), or null when not connected. */
    String getAccountName(GoogleApiClient client);

    /** Forgets the chosen account, so the next connect picks one again. */
    void clearDefaultAccount(GoogleApiClient client);

    /** Forgets the chosen account and disconnects. */
    void revokeAccessAndDisconnect(GoogleApiClient client);
}
