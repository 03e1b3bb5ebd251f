/*
 * Signs the user in with Google through a Play services client that uses the Plus API and login
 * scope, then returns the user's profile to the caller. onCreate builds the client, onStart
 * connects it, and onStop disconnects it. When the client connects, onConnected requests a Google
 * auth token for the matching device account, puts the user's profile in the activity result, and
 * the token callback passes the token to AmazonClientManager and Preferences and then finishes.
 * Failed connections follow the mSignInProgress state (default, sign-in, in progress), which
 * decides whether a resolution is launched at once or waits for the sign-in button. An "ACTION"
 * extra of "logout" only connects, so that sign-out and revoke can act on the shared static
 * client.
 */
package com.brivitec.aboutme.Login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.brivitec.aboutme.AboutMeApp;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.LoginScreenFragment;
import com.brivitec.aboutme.R;
import com.brivitec.aboutme.SideBarActivity;
import com.brivitec.aboutme.Utils.Const;

public class LoginGoogleActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {

    /**
     * Request code shared by startIntentSenderForResult and the Play services error dialog, so
     * both results reach the RC_SIGN_IN case of onActivityResult.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * Bundle key that keeps mSignInProgress across recreation of the activity.
     */
    private static final String SAVED_PROGRESS = "sign_in_progress";
    private SignInButton mSignInButton;
    private Button mSignOutButton;
    private Button mRevokeButton;
    private TextView mStatus;
    private ProgressDialog m_progressDialog;
    /**
     * Either the "ACTION" extra as given or "login"; it is compared without regard to case against
     * "logout".
     */
    private String mAction;

    /**
     * Static, so other classes can reach it through GetGoogleClient; each onCreate replaces it,
     * and it is null until the first onCreate runs.
     */
    public static GoogleApiClient mGoogleApiClient;

    // Used to track different activities.
    private static final int
            STATE_DEFAULT = 0,
            STATE_SIGN_IN = 1,
            STATE_IN_PROGRESS = 2;

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int
            DIALOG_PLAY_SERVICES_ERROR = 0;

    // Keep track of the login state.
    private int mSignInProgress = STATE_SIGN_IN;

    // Used to store the PendingIntent most recently returned by Google Play services
    // until the user clicks 'sign in'.
    private PendingIntent mSignInIntent;

    // Used to store the error code most recently returned by Google Play Services
    // until the user clicks 'sign in'.
    private int mSignInError;

    /**
     * A fresh start keeps the field's initial STATE_SIGN_IN, so the first connection failure
     * launches its resolution at once; a recreated activity restores the saved state instead, or
     * STATE_DEFAULT if the key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_google);

        mAction = getIntent().getStringExtra("ACTION") != null ? getIntent().getStringExtra("ACTION") : "login";

        mSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        mSignOutButton = (Button) findViewById(R.id.sign_out_button);
        mRevokeButton = (Button) findViewById(R.id.revoke_access_button);
        mStatus = (TextView) findViewById(R.id.sign_in_status);

        mSignInButton.setOnClickListener(this);
        mSignOutButton.setOnClickListener(this);
        mRevokeButton.setOnClickListener(this);

        // Created here so that the null check in onStart passes; onStart then replaces it with the
        // dialog it shows.
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);

        if (savedInstanceState != null) {
            mSignInProgress = savedInstanceState
                    .getInt(SAVED_PROGRESS, STATE_DEFAULT);
        }

        // Built after every view and mAction are set, because the callbacks registered on it read
        // them.
        mGoogleApiClient = buildGoogleApiClient();
    }

    public static GoogleApiClient GetGoogleClient() { return mGoogleApiClient; }

    /* Creates a new Api client*/
    private GoogleApiClient buildGoogleApiClient() {
        // When we build the GoogleApiClient we specify where connected and
        // connection failed callbacks should be returned, which Google APIs our
        // app uses and which OAuth 2.0 scopes our app requests.
        return new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting is asynchronous: the result arrives later in onConnected or
        // onConnectionFailed, and both of them manage the progress dialog.
        mGoogleApiClient.connect();

        // ProgressDialog.show builds a new dialog, so a new one replaces m_progressDialog only
        // when the current one is not showing.
        if (m_progressDialog != null && !m_progressDialog.isShowing()) {
            m_progressDialog = ProgressDialog.show(this, "", "Signing in...");
        }

        // In logout mode sign-in is disabled, and the state is set to STATE_SIGN_IN so a failed
        // connection is resolved straight away and the sign-out and revoke buttons can become
        // usable.
        if (mAction.equalsIgnoreCase("logout")) {
            mSignInButton.setEnabled(false);
            mSignInProgress = STATE_SIGN_IN;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnects only a connected client; a client still connecting is left as it is.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving STATE_IN_PROGRESS stops a recreated activity from launching a second resolution
        // while the first is still on screen, because onConnectionFailed skips failures in that
        // state.
        outState.putInt(SAVED_PROGRESS, mSignInProgress);
    }

    @Override
    public void onClick(View view) {
        // Clicks made while a connection attempt is running are ignored.
        if (!mGoogleApiClient.isConnecting()) {
            switch (view.getId()) {
                case R.id.sign_in_button:
                    mStatus.setText(R.string.status_signing_in);
                    resolveSignInError();
                    break;
                case R.id.sign_out_button:
                    // Clears the default account and closes the activity; the disconnect itself
                    // happens in onStop.
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    finish();
                    break;
                case R.id.revoke_access_button:
                    Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                    // Revoke also withdraws the app's granted access before disconnecting.
                    Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
                    finish();
                    break;
            }
        }
    }

    /**
     * Looks for a "com.google" account whose name matches the Plus account name, ignoring case,
     * and asks AccountManager for a token of type Const.GOOGLE_SERVICE_ACCOUNT_AUTHTOKEN for the
     * first match only. If no account matches, no request is made and nothing here dismisses the
     * progress dialog or finishes. Because the handler is null, the callback runs on the main
     * thread after onConnected returns.
     */
    public void GetGoogleAuthToken()
    {
        final AccountManager accountManager = AccountManager.get(AboutMeApp.getAboutMeContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for(Account account: accounts)
        {
            if(account.name.equalsIgnoreCase(Plus.AccountApi.getAccountName(mGoogleApiClient)))
            {
                accountManager.getAuthToken(account, Const.GOOGLE_SERVICE_ACCOUNT_AUTHTOKEN, null, this, new OnTokenAcquired(), null);
                break;
            }
        }
    }

    // An AccountManagerCallback whose passed object is 'run' when an AccountManagerFuture is ready.
    // Passed to getAuthToken in GetGoogleAuthToken.
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                Bundle bundle = result.getResult();

                // A returned intent means the user must approve access first, so that screen is
                // started in place of using a token.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, 1);
                } else {
                    // The token is registered under the "accounts.google.com" login key and kept
                    // in preferences. Finishing here hands back the result that onConnected set
                    // earlier.
                    String tk = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    AmazonClientManager.addLogins("accounts.google.com", tk);
                    AboutMeApp.getPreferences().setUserGoogletoken(tk);
                    m_progressDialog.dismiss();
                    finish();
                }
            } catch (Exception e) {
                // On any failure the user sees "Network Error", the activity closes, and if a
                // SideBarActivity instance exists a logout broadcast is sent through it.
                Toast.makeText(AboutMeApp.getAboutMeContext(), "Network Error", Toast.LENGTH_LONG).show();
                m_progressDialog.dismiss();
                finish();
                if (SideBarActivity.mInstance != null)
                    SideBarActivity.sendBroadcastLogout(SideBarActivity.mInstance);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Logout mode fetches no token, so the token callback will never dismiss the dialog; it is
        // dismissed here instead.
        if(mAction.equalsIgnoreCase("logout"))
            m_progressDialog.dismiss();

        /* Set Buttons accordingly */
        if(mSignInButton !=null)
            mSignInButton.setEnabled(false);
        if(mSignOutButton !=null)
            mSignOutButton.setEnabled(true);
        if(mRevokeButton !=null)
            mRevokeButton.setEnabled(true);

        /* If in logout state, stop here */
        if(mAction == null || mAction.equalsIgnoreCase("logout"))
            return;

        /* Get the Auth token for Amazon Cognito */
        GetGoogleAuthToken();

        /* Get the user credentials*/
        Person currentUser = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);

        // If no Plus profile is available, no result is set, although the token request above
        // still runs.
        if (currentUser != null) {
            Person.Image img = currentUser.getImage();
            String userid = Plus.AccountApi.getAccountName(mGoogleApiClient);
            String location = currentUser.getCurrentLocation();

            Bundle b = new Bundle();
            b.putString("displayName", currentUser.getDisplayName());
            b.putString("profilePhoto", img.getUrl());
            b.putString("userID", userid);
            // A missing current location is sent as "GLOBAL".
            if(location == null)
                location = "GLOBAL";
            b.putString("Location", location);
            b.putString("UnqGplusID", currentUser.getId());

            mStatus.setText(String.format(getResources().getString(R.string.signed_in_as),
                    currentUser.getDisplayName()));

            // A completed sign-in resets the state, so later connection failures wait for a button
            // press before being resolved.
            mSignInProgress = STATE_DEFAULT;

            // The profile Bundle travels under the "UserData" extra and reaches the caller when
            // the token callback finishes the activity.
            Intent intent = new Intent(this, LoginScreenFragment.class);
            intent.putExtra("UserData", b);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Example: on a fresh start the state is STATE_SIGN_IN, so a failure that carries a
        // resolution is stored and launched at once. If the user cancels, onActivityResult sets
        // STATE_DEFAULT, and the next failure is only stored until the sign-in button calls
        // resolveSignInError. While STATE_IN_PROGRESS holds, failures are ignored because a
        // resolution is already showing.
        m_progressDialog.dismiss();

        if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            // The API is not available, so there is nothing to resolve.
        } else if (mSignInProgress != STATE_IN_PROGRESS) {

            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();

            if (mSignInProgress == STATE_SIGN_IN) {
                resolveSignInError();
            }
        }
    }

    /**
     * Launches the stored resolution and marks it as in progress. If the PendingIntent can no
     * longer be sent, the state goes back to STATE_SIGN_IN and the client reconnects, so a new
     * failure can supply a fresh resolution. With no stored resolution, the Play services error
     * dialog is built from mSignInError.
     */
    private void resolveSignInError() {
        if (mSignInIntent != null) {
            try {
                mSignInProgress = STATE_IN_PROGRESS;
                startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();

                if (m_progressDialog != null && !m_progressDialog.isShowing()) {
                    m_progressDialog = ProgressDialog.show(this, "", "Signing in...");
                }
            }
        } else {
            showDialog(DIALOG_PLAY_SERVICES_ERROR);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
        switch (requestCode) {
            case RC_SIGN_IN:
                // RESULT_OK sets STATE_SIGN_IN so that the next failure is resolved automatically;
                // any other response stops automatic resolution.
                if (responseCode == RESULT_OK) {
                    // If the error resolution was successful we should continue
                    // processing errors.
                    mSignInProgress = STATE_SIGN_IN;
                } else {
                    // If the error resolution was not successful or the user canceled,
                    // we should stop processing errors.
                    mSignInProgress = STATE_DEFAULT;
                }

                if (!mGoogleApiClient.isConnecting()) {
                    // If Google Play services resolved the issue with a dialog then
                    // onStart is not called so we need to re-attempt connection here.
                    mGoogleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Returns the buttons to the signed-out layout, shows the signed-out status, and closes the
     * activity.
     */
    private void onSignedOut() {
        // Update the UI to reflect that the user is signed out.
        mSignInButton.setEnabled(true);
        mSignOutButton.setEnabled(false);
        mRevokeButton.setEnabled(false);

        mStatus.setText(R.string.status_signed_out);
        finish();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects immediately whenever the connection is suspended, whatever the cause.
        mGoogleApiClient.connect();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PLAY_SERVICES_ERROR:
                // Errors the user can recover from get the Play services dialog, which reports
                // back through RC_SIGN_IN; cancelling it stops automatic resolution. Other errors
                // get a plain alert whose close button does the same. Each branch returns, so
                // neither reaches the default case.
                if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
                    return GooglePlayServicesUtil.getErrorDialog(
                            mSignInError,
                            this,
                            RC_SIGN_IN,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                    mSignInProgress = STATE_DEFAULT;
                                    mStatus.setText(R.string.status_signed_out);
                                }
                            });
                } else {

                    return new AlertDialog.Builder(this)
                            .setMessage(R.string.play_services_error)
                            .setPositiveButton(R.string.close,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            mSignInProgress = STATE_DEFAULT;
                                            mStatus.setText(R.string.status_signed_out);
                                        }
                                    }).create();

                }
            default:
                return super.onCreateDialog(id);
        }
    }
}
