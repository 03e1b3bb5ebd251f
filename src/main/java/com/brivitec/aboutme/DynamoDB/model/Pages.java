/*
 * Maps a page item in the Pages table, keyed by PageID with title as the range key, holding
 * author, message, like and dislike data. Author ids live in a set stored under the Email
 * attribute but are read back as a single id, and that id also drives hashCode. equals compares
 * key and author set, and pages sort newest first by datecreated.
 */
package com.brivitec.aboutme.DynamoDB.model;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@DynamoDBTable(tableName = "Pages")
public class Pages implements Serializable, Comparable {

    public String getM_pageID() {
        return m_pageID;
    }

    public void setM_pageID(String m_pageID) {
        this.m_pageID = m_pageID;
    }

    @DynamoDBHashKey(attributeName = "PageID")
    private String m_pageID;

    public String getM_title() {
        return m_title;
    }

    public void setM_title(String m_title) {
        this.m_title = m_title;
    }

    @DynamoDBRangeKey(attributeName = "title")
    private String m_title;

    @DynamoDBAttribute(attributeName = "datecreated")
    private String m_dateCreated;

    public String getM_message() {
        return m_message;
    }

    public void setM_message(String m_message) {
        this.m_message = m_message;
    }

    @DynamoDBAttribute(attributeName = "message")
    private String m_message;

    public String getM_authorPhoto() {
        return m_authorPhoto;
    }

    public void setM_authorPhoto(String m_authorPhoto) {
        this.m_authorPhoto = m_authorPhoto;
    }

    @DynamoDBAttribute(attributeName = "authorphoto")
    private String m_authorPhoto;

    public String getM_authorName() {
        return m_authorName;
    }

    public void setM_authorName(String m_authorName) {
        this.m_authorName = m_authorName;
    }

    @DynamoDBAttribute(attributeName = "authorname")
    private String m_authorName;

    public String getM_dateCreated() {
        return m_dateCreated;
    }

    public void setM_dateCreated(String m_dateCreated) {
        this.m_dateCreated = m_dateCreated;
    }

    /**
     * Returns whichever id the HashSet yields first, which is that id when the set holds one. With
     * an empty set, next() throws NoSuchElementException.
     */
    public String getM_authorID() {
        Iterator<String> iterator = m_authorID.iterator();
        return iterator.next();
    }

    /**
     * Adds to the set rather than replacing it, so a second call leaves two author ids.
     */
    public void setM_authorID(String m_authorID) {
        this.m_authorID.add(m_authorID);
    }

    @DynamoDBAttribute(attributeName = "Email")
    private Set<String> m_authorID = new HashSet<String>();


    /**
     * Like and dislike counts are stored as strings that start at "0", and their getters turn null
     * or empty back into "0".
     */
    @DynamoDBAttribute(attributeName = "likes")
    private String m_likes = "0";

    public String getM_likes() {
        return (m_likes != null && !m_likes.isEmpty())? m_likes : "0";
    }

    public void setM_likes(String m_likes) {
        this.m_likes = m_likes;
    }

    public Set<String> getM_likers() {
        return m_likers;
    }

    public void setM_likers(Set<String> m_likers) {
        this.m_likers = m_likers;
    }

    /**
     * Starts as an empty set, so callers can add likers without a null check until a setter
     * replaces it.
     */
    @DynamoDBAttribute(attributeName = "Likers")
    private Set<String> m_likers = new HashSet<String>();

    @DynamoDBAttribute(attributeName = "dislike")
    private String m_dislike = "0";

    public String getM_dislike() {
        return (m_dislike!=null && !m_dislike.isEmpty())?m_dislike:"0";
    }

    public void setM_dislike(String m_dislike) {
        this.m_dislike = m_dislike;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 31).
                append(this.getM_authorID()).
                toHashCode();
    }

    /**
     * The same page: the same key (PageID and title) and author.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pages))
            return false;
        Pages temp = (Pages) o;
        return new EqualsBuilder().append(m_pageID, temp.m_pageID).append(m_title, temp.m_title)
                .append(m_authorID, temp.m_authorID).isEquals();
    }

    @Override
    public int compareTo(Object another) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Pages p = (Pages) another;
        int compareTo = 0;
        try {
            Date d1 = df.parse(getM_dateCreated());
            Date d2 = df.parse(p.getM_dateCreated());
            compareTo = d2.compareTo(d1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return compareTo;
    }
}
