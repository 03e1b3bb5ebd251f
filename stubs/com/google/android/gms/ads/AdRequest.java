/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). An ad request carries nothing, since AdView loads no ads.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
