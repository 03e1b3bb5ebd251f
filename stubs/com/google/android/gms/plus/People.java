/*
 * Plain stand-in for the Google Play services interface of the same name, because Play services
 * can't be had here (see README). It is the type of Plus.PeopleApi, which gives the profile of
 * the device account a GoogleApiClient is connected to.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    /** The connected account's profile, or null when not connected. */
    Person getCurrentPerson(GoogleApiClient client);
}
