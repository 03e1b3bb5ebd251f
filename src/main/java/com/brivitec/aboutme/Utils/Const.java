/*
 * Holds the token type that LoginGoogleActivity passes to AccountManager.getAuthToken.
 */
package com.brivitec.aboutme.Utils;

public class Const {
    public static final String GOOGLE_SERVICE_ACCOUNT_AUTHTOKEN =
            "audience:server:client_id:YOUR_SERVER_CLIENT_ID" ;
}
