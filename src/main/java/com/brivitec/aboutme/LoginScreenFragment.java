/*
 * Login dialog offering Google sign-in or guest entry, with both buttons disabled until a
 * background network check enables them. Google sign-in launches LoginGoogleActivity for a result,
 * either from the button or automatically in onStart when the "LoginPref" argument is
 * "GooglePlus". The returned "UserData" bundle becomes a User that is saved through
 * DynamoDBManagerUsers.ThreadUpdateUser. Guest entry clears stored auth and preferences, then
 * opens CatalogActivity.
 */
package com.brivitec.aboutme;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.common.SignInButton;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.Login.LoginGoogleActivity;

public class LoginScreenFragment extends DialogFragment implements View.OnClickListener {

    private SignInButton m_googleSignInButton;
    private Button m_guestSignInButton;
    private Button m_facebookSignInButton;
    /**
     * Set to "GooglePlus" when sign-in starts; a non-null value keeps onStart from launching
     * sign-in again.
     */
    String mAccount;
    private int REQUESTCODE_GOOGLE = 1;
    private int REQUESTCODE_FACEBOOK = 2;
    private Dialog mDialog;
    private User m_CurrentUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_login, container, false);

        m_googleSignInButton = (SignInButton) v.findViewById(R.id.sign_in_button);
        m_guestSignInButton = (Button) v.findViewById(R.id.guest);
        m_googleSignInButton.setOnClickListener(this);
        m_googleSignInButton.setEnabled(false);
        m_guestSignInButton.setOnClickListener(this);
        m_guestSignInButton.setEnabled(false);

        // The network check runs in doInBackground, off the UI thread; its Boolean result enables
        // or leaves disabled both buttons together.
        new AsyncTask<Object, Object, Object>(){
            @Override
            protected Object doInBackground(Object... params) {
                return AboutMeApp.hasNetworkConnection();
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                m_guestSignInButton.setEnabled((Boolean)o);
                m_googleSignInButton.setEnabled((Boolean)o);
            }
        }.execute();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments must be set. "LoginPref" of "GooglePlus" starts Google sign-in without a click,
        // once: mAccount records it, so the start on the way back from sign-in starts no other.
        String publicprovider = this.getArguments().getString("LoginPref");
        if(mAccount == null && publicprovider != null && publicprovider.equalsIgnoreCase("GooglePlus")) {
            mAccount = "GooglePlus";
            Intent signInIntent = new Intent(getActivity(), LoginGoogleActivity.class);
            startActivityForResult(signInIntent, REQUESTCODE_GOOGLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_button:
                mAccount = "GooglePlus";
                Intent signInIntent = new Intent(getActivity(), LoginGoogleActivity.class);
                // onActivityResult does not check the request code.
                startActivityForResult(signInIntent, REQUESTCODE_GOOGLE);
                // Both buttons are hidden while sign-in is under way.
                m_googleSignInButton.setVisibility(View.GONE);
                m_guestSignInButton.setVisibility(View.GONE);
                break;

            case R.id.guest:
                // Clears auth and saved preferences before entering as a guest, then finishes the
                // host activity so the login screen is left behind.
                AmazonClientManager.ClearAuth();
                AboutMeApp.getPreferences().ClearPreference();
                Intent i = new Intent(getActivity(), CatalogActivity.class);
                startActivity(i);
                getActivity().finish();
                break;

            default:
                break;
        }
    }

    /*
   This method sets the Google token received after the authentication in the Amazon SDK
    */
    public static void setGoogleSession(String token) throws InterruptedException {
        // Registers the token in AmazonClientManager under the "accounts.google.com" provider key.
        AmazonClientManager.addLogins("accounts.google.com", token);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without extras ends the host activity instead of saving a user.
        if(data == null || data.getExtras() == null){
            getActivity().finish();
            return;
        }
        Bundle b = data.getExtras().getBundle("UserData");
        User user = new User();
        if(b != null){
            // When the bundle exists it must hold "displayName" and "Location", since both are
            // upper-cased; names and locations are stored in upper case.
            user.setM_name(b.getString("displayName").toUpperCase());
            user.setM_profilePhoto(b.getString("profilePhoto"));
            user.setM_id(b.getString("userID"));
            user.setM_location(b.getString("Location").toUpperCase());
            user.setM_unqGplusID(b.getString("UnqGplusID"));
        }
        // Runs even when no bundle arrived, saving the User as freshly constructed.
        DynamoDBManagerUsers.ThreadUpdateUser(user, null, AboutMeApp.getAboutMeContext(), false);
    }
}
