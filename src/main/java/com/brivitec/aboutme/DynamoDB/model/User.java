/*
 * Maps a user item in the Users table, keyed by UserID, holding profile fields and the id
 * collections for following, reputation, personal books and liked or disliked pages. Follow and
 * reputation are created empty on first read, so callers can add to them directly; the other
 * collections can be null.
 */
package com.brivitec.aboutme.DynamoDB.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DynamoDBTable(tableName = "Users")
public class User implements Serializable {
    //region Member Variables
    @DynamoDBHashKey(attributeName = "UserID")
    private String m_id;

    @DynamoDBAttribute(attributeName = "Displayname")
    private String m_name;

    @DynamoDBAttribute(attributeName = "unqGplusID")
    private String m_unqGplusID;

    @DynamoDBAttribute(attributeName = "Photo")
    private String m_profilePhoto;

    @DynamoDBAttribute(attributeName = "DOB")
    private String m_dob;

    @DynamoDBAttribute(attributeName = "Location")
    private String m_location;

    @DynamoDBAttribute(attributeName = "Datejoined")
    private String m_dateJoined;

    /**
     * Ids of users this user follows; it is a list, so order is kept and nothing here blocks
     * duplicates.
     */
    @DynamoDBAttribute(attributeName = "Follow")
    private List<String> m_follow;

    /**
     * Ids of users who follow this user, added by the follow operation; as a set, each id counts
     * once.
     */
    @DynamoDBAttribute(attributeName = "Reputation")
    private Set<String> m_reputation;

    @DynamoDBAttribute(attributeName = "Personalbook")
    private List<String> m_personalBook;

    @DynamoDBAttribute(attributeName = "Likedpages")
    private Set<String> m_likedPageIDs;

    @DynamoDBAttribute(attributeName = "Dislikedpages")
    private Set<String> m_disLikedPageIDs;

    //Getter and Setters
    public String getM_id() {
        return m_id;
    }

    public void setM_id(String id) {
        this.m_id = id;
    }

    public String getM_profilePhoto() {
        return m_profilePhoto;
    }

    public void setM_profilePhoto(String profilePhoto) {
        this.m_profilePhoto = profilePhoto;
    }

    public Set<String> getM_reputation() {
        // Creates the set on first read, so this getter never returns null and additions through
        // it reach the stored field.
        if (m_reputation == null)
            m_reputation = new HashSet<String>();
        return m_reputation;
    }

    public void setM_reputation(Set<String> m_reputation) {
        this.m_reputation = m_reputation;
    }

    public String getM_name() {
        return m_name;
    }

    public void setM_name(String name) {
        this.m_name = name;
    }

    public String getM_dob() {
        return m_dob;
    }

    public void setM_dob(String dob) {
        this.m_dob = dob;
    }

    public String getM_location() {
        // A null location reads as "GLOBAL".
        return m_location==null?"GLOBAL":m_location;
    }

    public void setM_location(String location) {
        // Null or empty input is ignored and the previous location stays, so a location cannot be
        // cleared through this setter.
        if (location != null && !location.isEmpty())
            this.m_location = location;
    }

    public String getM_dateJoined() {
        return m_dateJoined;
    }

    public void setM_dateJoined(String dateJoined) {
        this.m_dateJoined = dateJoined;
    }

    public List<String> getM_follow() {
        // Like reputation, an empty list replaces null on first read, so the follow operation can
        // add to it directly.
        if (m_follow == null)
            m_follow = new ArrayList<String>();
        return m_follow;
    }

    public void setM_follow(List<String> follow) {
        this.m_follow = follow;
    }

    public List<String> getM_personalBook() {
        return m_personalBook;
    }

    public void setM_personalBook(List<String> personalBook) {
        this.m_personalBook = personalBook;
    }

    /**
     * Unlike follow and reputation, the page id sets and the personal book list are returned as
     * stored and can be null.
     */
    public Set<String> getM_likedPageIDs() {

        return m_likedPageIDs;
    }

    public void setM_likedPageIDs(Set<String> likedPageIDs) {
        this.m_likedPageIDs = likedPageIDs;
    }

    public Set<String> getM_disLikedPageIDs() {
        return m_disLikedPageIDs;
    }

    public void setM_disLikedPageIDs(Set<String> disLikedPageIDs) {
        this.m_disLikedPageIDs = disLikedPageIDs;
    }

    public String getM_unqGplusID() {
        return m_unqGplusID;
    }

    public void setM_unqGplusID(String m_unqGplusID) {
        this.m_unqGplusID = m_unqGplusID;
    }

    //endregion

}
