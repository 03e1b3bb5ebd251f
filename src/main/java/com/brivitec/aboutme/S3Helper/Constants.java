package com.brivitec.aboutme.S3Helper;

/**
 * Bucket and path prefix used by the S3 helper; STORAGEPATH includes its trailing '/'.
 */
public class Constants {

    /* The helper object uses the Constants bucket name to
       carry out operations.*/
    public static final String BUCKET_NAME = "aboutmeappbyrk";
    public static final String STORAGEPATH = "AboutMeApp/";

}
