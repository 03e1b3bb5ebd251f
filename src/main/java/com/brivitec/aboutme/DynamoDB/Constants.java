package com.brivitec.aboutme.DynamoDB;

/**
 * Constants. Gets the AWS ID and Role ARNs from AWS Console and updates the values
 */
public class Constants {

    /**
     * "Book" and "Category" are also hard-coded in the PostBook and PostCategory inserts, so
     * renaming a table means updating both places.
     */
    public static final String TABLE_NAME_PAGES = "Pages";

    public static final String TABLE_NAME_USERS = "Users";

    public static final String TABLE_NAME_BOOKS = "Book";

    public static final String TABLE_NAME_CATEGORY = "Category";

    /**
     * These four values are passed to the Cognito provider in
     * AmazonClientManager.getProviderInstance().
     */
    public static final String AWS_ACCOUNT_ID = "YOUR_AWS_ACCOUNT_ID";

    public static final String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";

    public static final String UNAUTH_ROLE_ARN = "YOUR_UNAUTH_ROLE_ARN";

    public static final String AUTH_ROLE_ARN =  "YOUR_AUTH_ROLE_ARN";



}
