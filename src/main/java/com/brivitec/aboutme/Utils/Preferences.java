/*
 * Reads and writes user profile fields, login state, tutorial flags, followed and reputation
 * user-id sets, and search tuning numbers, all in the app's default SharedPreferences. Each getter
 * returns a fixed default until its key has been written; most strings default to "undefined", but
 * the user id defaults to "" and the location to "Global". Each setter opens its own editor and
 * calls apply(), so the change is visible to later reads at once while the disk write happens in
 * the background. The two set-valued keys only ever grow through their setters, and only
 * ClearPreference removes entries.
 */
package com.brivitec.aboutme.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    // Preference keys.
    private static final String USER_ID = "userId";
    private static final String USER_DISPLAYNAME = "displayName";
    private static final String USER_PROFILEPHOTO = "profilephoto";
    private static final String USER_DATEJOINED = "datejoined";
    private static final String USER_BIRTHDAY = "birthday";
    private static final String USER_LOCATION = "location";
    private static final String USER_FAVCATAGORY = "favcatagory";
    private static final String USER_LOGINPREF = "loginpref";
    private static final String SHOW_TUTORIAL = "showtutorial";
    private static final String USER_FOLLOWLIST = "follows";
    private static final String USER_REPUTATION = "reputation";
    private static final String USER_GOOGLETOKEN = "googletoken";
    private static final String CONFIG_SEARCHCYCLES_BOOKS = "SearchCycles_Books";
    private static final String CONFIG_SEARCHFACTOR_BOOKS = "SearchFactor_Books";
    private static final String CONFIG_SEARCHCYCLES_PAGES = "SearchCycles_Pages";
    private static final String CONFIG_SEARCHFACTOR_PAGES = "SearchFactor_Pages";
    private static final String CONFIG_SEARCHLIMIT_BOOKS = "SearchLimit_Books";
    private static final String CONFIG_SEARCHLIMIT_PAGES = "SearchLimit_Pages";
    private static final String CONFIG_SEARCHLIMIT_CATAGORY = "SearchLimit_Catagory";
    private static final String USER_UNIQUEGPLUSID = "UnqGplusID";

    /**
     * The app's default SharedPreferences, taken from the Context given to the constructor; every
     * key in this class lives there.
     */
    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLoginPref(String val)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_LOGINPREF, val);
        editor.apply();
    }

    public String getUserGoogletoken()
    {
        // Before any token is stored this returns "undefined", not null.
        return sharedPreferences.getString(USER_GOOGLETOKEN, "undefined");
    }

    public void setUserGoogletoken(String val)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_GOOGLETOKEN, val);
        editor.apply();
    }

    public String getLoginPref() {
        return sharedPreferences.getString(USER_LOGINPREF, "undefined");
    }

    public String getUserId() {
        // Unlike most getters here, this one defaults to "", so an empty string means no user id
        // has been saved.
        return sharedPreferences.getString(USER_ID, "");
    }

    public void setUserId(String UserID) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_ID, UserID);
        editor.apply();
    }

    public String getUserDisplayname() {
        return sharedPreferences.getString(USER_DISPLAYNAME, "undefined");
    }

    public void setUserDisplayname(String DisplayName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_DISPLAYNAME, DisplayName);
        editor.apply();
    }

    public String getUserProfilephoto() {
        return sharedPreferences.getString(USER_PROFILEPHOTO, "undefined");
    }

    public Set<String> getUserReputation() {

        // Returns an empty new HashSet when the key is absent; a stored set comes back directly
        // from SharedPreferences.
        return sharedPreferences.getStringSet(USER_REPUTATION, new HashSet<String>());
    }

    public void setUserReputation(String userid) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copy the set: the one returned by getStringSet must not be modified
        Set<String> uniqeList = new HashSet<String>(getUserReputation());
        // Adding an id that is already present leaves the set unchanged, so repeated calls store
        // each id once.
        uniqeList.add(userid);
        editor.putStringSet(USER_REPUTATION, uniqeList);
        editor.apply();
    }

    public void setUserProfilephoto(String ProfilePhotoUri) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_PROFILEPHOTO, ProfilePhotoUri);
        editor.apply();
    }

    public String getUserDatejoined() {
        return sharedPreferences.getString(USER_DATEJOINED, "undefined");
    }

    public void setUserDatejoined(String DateJoined) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_DATEJOINED, DateJoined);
        editor.apply();
    }

    public String getUserBirthday() {
        return sharedPreferences.getString(USER_BIRTHDAY, "undefined");
    }

    public void setUserBirthday(String Bday) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_BIRTHDAY, Bday);
        editor.apply();
    }

    public String getUserLocation() {
        // Both stored values and the default are upper-cased, so an unset location reads as
        // "GLOBAL" and a stored "Paris" reads as "PARIS".
        return sharedPreferences.getString(USER_LOCATION, "Global").toUpperCase();
    }

    public void setUserLocation(String Location) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_LOCATION, Location);
        editor.apply();
    }

    public String getUserFavcatagory() {
        return sharedPreferences.getString(USER_FAVCATAGORY, "undefined");
    }

    public void setUserFavcatagory(String FavCatagory) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_FAVCATAGORY, FavCatagory);
        editor.apply();
    }

    public boolean getShowTutorial(String activityName) {
        // Each activity has its own key, made by appending its name to "showtutorial"; for example
        // "Shelf" gives "showtutorialShelf". An unset key returns true, so a tutorial shows until
        // it is turned off.
        return sharedPreferences.getBoolean(SHOW_TUTORIAL+activityName, true);
    }

    public void setShowTutorial(boolean showTutorial, String activityName) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SHOW_TUTORIAL+activityName, showTutorial);
        editor.apply();
    }

    //To remove duplicates, we must use HashSet<String>
    public Set<String> getFollowList() {

        // Absent key gives an empty new HashSet, as for reputation.
        return sharedPreferences.getStringSet(USER_FOLLOWLIST, new HashSet<String>());
    }

    public void setFollowList(String userid) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Copy the set: the one returned by getStringSet must not be modified
        Set<String> uniqeList = new HashSet<String>(getFollowList());
        // Same copy-add-store pattern as setUserReputation; ids that are already followed are kept
        // only once.
        uniqeList.add(userid);
        editor.putStringSet(USER_FOLLOWLIST, uniqeList);
        editor.apply();
    }

    public int getConfigSearchcyclesBooks() {
        // Returns 2 until a value is stored; the other search settings below likewise return 300,
        // 3, 100 and 10 for each of the three limits.
        return sharedPreferences.getInt(CONFIG_SEARCHCYCLES_BOOKS, 2);
    }

    public void setConfigSearchcyclesBooks(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHCYCLES_BOOKS, val);
        editor.apply();
    }

    public int getConfigSearchfactorBooks() {
        return sharedPreferences.getInt(CONFIG_SEARCHFACTOR_BOOKS, 300);
    }

    public void setConfigSearchfactorBooks(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHFACTOR_BOOKS, val);
        editor.apply();
    }

    public int getConfigSearchcyclesPages() {
        return sharedPreferences.getInt(CONFIG_SEARCHCYCLES_PAGES, 3);
    }

    public void setConfigSearchcyclesPages(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHCYCLES_PAGES, val);
        editor.apply();
    }

    public int getConfigSearchfactorPages() {
        return sharedPreferences.getInt(CONFIG_SEARCHFACTOR_PAGES, 100);
    }

    public void setConfigSearchfactorPages(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHFACTOR_PAGES, val);
        editor.apply();
    }

    public int getConfigSearchlimitBooks() {
        return sharedPreferences.getInt(CONFIG_SEARCHLIMIT_BOOKS, 10);
    }

    public void setConfigSearchlimitBooks(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHLIMIT_BOOKS, val);
        editor.apply();
    }

    public int getConfigSearchlimitPages() {
        return sharedPreferences.getInt(CONFIG_SEARCHLIMIT_PAGES, 10);
    }

    public void setConfigSearchlimitPages(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHLIMIT_PAGES, val);
        editor.apply();
    }

    public int getConfigSearchlimitCatagory() {
        return sharedPreferences.getInt(CONFIG_SEARCHLIMIT_CATAGORY, 10);
    }

    public void setConfigSearchlimitCatagory(int val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CONFIG_SEARCHLIMIT_CATAGORY, val);
        editor.apply();
    }

    public String getUserUniquegplusid() {
        // Returns "123456789" until an id is stored with setUserUniquegplusid.
        return sharedPreferences.getString(USER_UNIQUEGPLUSID, "123456789");
    }

    public void setUserUniquegplusid(String val) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(USER_UNIQUEGPLUSID, val);
        editor.apply();
    }

    public void ClearPreference()
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear() removes every entry in the default SharedPreferences, including keys that other
        // code stores there and not only the keys named in this class.
        editor.clear().apply();
    }
}
