/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). It only names an API that a GoogleApiClient.Builder is given;
 * O is the type of that API's options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
