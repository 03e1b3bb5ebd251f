/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). It only holds an OAuth 2.0 scope address.
 */
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
