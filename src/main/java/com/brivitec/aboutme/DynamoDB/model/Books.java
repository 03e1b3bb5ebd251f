/*
 * Maps a book item in the Book table, keyed by BookID with BookTitle as the range key, and sorts
 * books newest first by their datecreated string.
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

@DynamoDBTable(tableName = "Book")
public class Books implements Serializable,Comparable {

    @DynamoDBAttribute(attributeName = "description")
    private String m_description;

    @DynamoDBHashKey(attributeName = "BookID")
    private String mbookID;

    @DynamoDBAttribute(attributeName = "pagescount")
    private int m_noOfPages;

    @DynamoDBRangeKey(attributeName = "BookTitle")
    private String m_title;

    @DynamoDBAttribute(attributeName = "datecreated")
    private String m_dateCreated;

    @DynamoDBAttribute(attributeName = "Location")
    private String m_location;

    public String getM_location() {
        // A missing or empty location reads as "Global", so this getter never returns null; the
        // field itself keeps whatever was set.
        return m_location!=null && !m_location.isEmpty()?m_location:"Global";
    }

    public void setM_location(String m_location) {
        this.m_location = m_location;
    }

    @DynamoDBAttribute(attributeName = "coverphoto")
    private String m_coverphoto;

    public String getM_description() {
        return m_description;
    }

    public void setM_description(String m_description) {
        this.m_description = m_description;
    }

    public String getMbookID() {
        return mbookID;
    }

    public void setMbookID(String mbookID) {
        this.mbookID = mbookID;
    }

    public int getM_noOfPages() {
        return m_noOfPages;
    }

    public void setM_noOfPages(int m_noOfPages) {
        this.m_noOfPages = m_noOfPages;
    }

    public String getM_title() {
        return m_title;
    }

    public void setM_title(String m_title) {
        this.m_title = m_title;
    }

    public String getM_dateCreated() {
        return m_dateCreated;
    }

    public void setM_dateCreated(String m_dateCreated) {
        this.m_dateCreated = m_dateCreated;
    }

    /**
     * A second accessor pair for description, reading and writing the same field as
     * getM_description and setM_description.
     */
    public String getm_description() {
        return m_description;
    }



    @DynamoDBAttribute(attributeName = "author")
    private String m_author;

    public void setm_description(String m_description) {
        this.m_description = m_description;
    }

    public String getM_coverphoto() {
        return m_coverphoto;
    }

    public void setM_coverphoto(String m_coverphoto) {
        this.m_coverphoto = m_coverphoto;
    }

    public String getM_author() {
        return m_author;
    }

    public void setM_author(String m_author) {
        this.m_author = m_author;
    }

    @Override
    public int compareTo(Object another) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Books b = (Books) another;
        int compareTo = 0;
        try {
            Date d1 = df.parse(getM_dateCreated());
            Date d2 = df.parse(b.getM_dateCreated());
            compareTo = d2.compareTo(d1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return compareTo;
    }
}
