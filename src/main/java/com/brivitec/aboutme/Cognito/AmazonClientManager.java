/*
 * Builds and holds the AWS objects the app shares: a Cognito caching credentials provider created
 * on first use, a DynamoDB client rebuilt from that provider, and a Cognito sync manager built
 * once. All of them live in static fields, so every instance works on the same provider and
 * clients. Logins are set on the provider, and a background refresh confirms them before the
 * DynamoDB client is rebuilt. The Cognito identity and STS clients inside the provider are pinned
 * to US_EAST_1 at endpoints read from string resources.
 */
package com.brivitec.aboutme.Cognito;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.AmazonWebServiceClient;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.brivitec.aboutme.AboutMeApp;
import com.brivitec.aboutme.DynamoDB.Constants;
import com.brivitec.aboutme.R;
import com.brivitec.aboutme.SideBarActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/*
 * AmazonClientManager
 * 
 * Handles the validation and management of credentials and the various clients used to interact with AWS.
 * 
 */
public class AmazonClientManager {
	private Context context = null;
	private static Context sContext;
	private static CognitoCachingCredentialsProvider provider = null;
	private static AmazonDynamoDBClient ddb  = null;
    private static CognitoSyncManager csm = null;

    public AmazonClientManager(Context context) {
        this.context=context;
        sContext=context;
    }
    
    /**
     * Each call runs initClients, so the caller gets a newly built client tied to the current
     * provider instead of a cached one.
     */
    public AmazonDynamoDBClient ddb() {
        initClients();    	
        return ddb;
    }

    public CognitoSyncManager csm() {
        // Built only on the first call, and initClients runs first so the DynamoDB client exists
        // too. Later calls return the same manager even after logins change.
        if (csm == null) {
            initClients();
            csm = new CognitoSyncManager(AboutMeApp.getAboutMeContext(), Regions.US_EAST_1, getProviderInstance());
        }

        return csm;
    }
    
    /**
     * True only when the provider has a cached identity id and its session credentials expire
     * after the current time. A null expiration counts as invalid.
     */
    public static boolean validateCredentials() {
    	boolean ret=false;
        String identityId = getProviderInstance().getCachedIdentityId();
        if(identityId != null) {
            if(getProviderInstance().getSessionCredentitalsExpiration() != null && getProviderInstance().getSessionCredentitalsExpiration().compareTo(new Date()) > 0) {
                ret = true;
            }    
        }
        return ret;
    }

    /*These are called to refresh credentials or to add the refreshed credentials for federated login to buffer*/
    public static boolean addLogins(String provider, String token) {
        boolean ret=false;
        Map<String, String> userlogins = getProviderInstance().getLogins();
        if (userlogins == null) {
            userlogins = new HashMap<String, String>();
        }
        // Clearing first leaves the provider with exactly one login, the given provider name
        // mapped to its token, which replaces any earlier login.
        userlogins.clear();
        userlogins.put(provider, token);
        getProviderInstance().withLogins(userlogins);
        try {
            // get() waits for the background refresh to finish, so this call blocks its thread
            // until then. The result is false when the refresh was rejected as not authorized.
            ret= new ForegroundCheckAsync().execute().get();
        } catch (InterruptedException e) {
            // If the wait is interrupted or the task fails, a logout broadcast is sent and false
            // is returned.
            e.printStackTrace();
            SideBarActivity.sendBroadcastLogout(SideBarActivity.mInstance);
        } catch (ExecutionException e) {
            e.printStackTrace();
            SideBarActivity.sendBroadcastLogout(SideBarActivity.mInstance);
        }
        // The DynamoDB client is rebuilt only after a successful refresh, so its requests use the
        // refreshed credentials.
        if(ret==true)
            initClients();
        return ret;
    }
    /**
     * Refreshes the provider away from the calling thread. Only NotAuthorizedException becomes
     * false.
     */
    public static class ForegroundCheckAsync extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                getProviderInstance().refresh();
                return true;
            } catch(NotAuthorizedException ex){
                return false;
            }
        }
    }
    
    public static void ClearAuth() {
    	if(getProviderInstance() !=null)
    	getProviderInstance().clear();
    }
    
    
    public static CognitoCachingCredentialsProvider getProviderInstance() {
    	
    	// Created once with the app context and the Constants pool and role values, then reused,
    	// so every client built here shares one identity.
    	if(provider == null)
    	  provider=new CognitoCachingCredentialsProvider(AboutMeApp.getAboutMeContext(),Constants.AWS_ACCOUNT_ID ,Constants.IDENTITY_POOL_ID,
                                Constants.UNAUTH_ROLE_ARN,Constants.AUTH_ROLE_ARN,
                                atEndpoint(new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration()), R.string.cognito_identity_endpoint),
                                atEndpoint(new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), new ClientConfiguration()), R.string.sts_endpoint));
    	
        return provider;

    }

    public static void initClients() {
    	
    	// Replaces the static client on every call, so references obtained earlier keep pointing
    	// at the previous instance.
    	ddb = new AmazonDynamoDBClient(getProviderInstance());
    	
    	ddb.setRegion(Region.getRegion(Regions.US_EAST_1));
    	ddb.setEndpoint(AboutMeApp.getAboutMeContext().getString(R.string.dynamodb_endpoint));
                
    }

    /**
     * Pins a client to US_EAST_1 and points it at the address of an endpoint setting
     * (res/values/endpoints.xml).
     */
    public static <T extends AmazonWebServiceClient> T atEndpoint(T client, int endpointSetting) {
        client.setRegion(Region.getRegion(Regions.US_EAST_1));
        client.setEndpoint(AboutMeApp.getAboutMeContext().getString(endpointSetting));
        return client;
    }

    /**
     * Returns true for any exception and takes no other action, so calls to it after failed
     * DynamoDB requests leave the credentials as they are.
     */
    public boolean wipeCredentialsOnAuthError(AmazonServiceException ex) {
    	return true;
    }
 

}
