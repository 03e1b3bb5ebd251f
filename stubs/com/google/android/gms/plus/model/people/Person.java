/*
 * Plain stand-in for the Google Play services type of the same name, because Play services
 * can't be had here (see README). It holds the profile that Plus.PeopleApi reads from the
 * device account. getImage() is never null; its URL is null when there is no picture.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    public static class Image {
        private final String mUrl;

        private Image(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private final String mDisplayName;
    private final Image mImage;
    private final String mId;
    private final String mCurrentLocation;

    public Person(String displayName, String imageUrl, String id, String currentLocation) {
        mDisplayName = displayName;
        mImage = new Image(imageUrl);
        mId = id;
        mCurrentLocation = currentLocation;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public Image getImage() {
        return mImage;
    }

    public String getId() {
        return mId;
    }

    public String getCurrentLocation() {
        return mCurrentLocation;
    }
}
