/*
 * Robolectric tests drive sign-in and sign-out end to end: MainActivity's login dialog, the Google
 * sign-in screen LoginGoogleActivity, and logout from a shelf screen. Each test builds activities
 * with Robolectric, clicks their views, and then checks the intents they started, the shared
 * Preferences, AmazonClientManager's credential state and User records read through the mapper.
 * Work that finishes later is awaited with the inherited waitUntil, which polls a condition, so
 * assertions come only after it returns. Started intents are taken from an activity's shadow
 * queue, so each read consumes one intent.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.Login.LoginGoogleActivity;
import com.brivitec.aboutme.Utils.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class LoginTest extends AppTestCase {

    /**
     * The app-wide Preferences. Tests write to it before an activity starts and read back what the
     * activities stored.
     */
    private final Preferences preferences = AboutMeApp.getPreferences();

    /**
     * The guest button being present and enabled is what marks the dialog as ready for clicks. The
     * controller is returned, not the activity, so callers can drive the lifecycle.
     */
    private static ActivityController<MainActivity> loginDialog() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("the login dialog", () -> main.get().findViewById(R.id.guest) != null
                && main.get().findViewById(R.id.guest).isEnabled());
        return main;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so intents for other screens that come
     * first are dropped while polling.
     */
    private static void waitForStart(Activity from, Class<?> screen) throws InterruptedException {
        waitUntil(screen.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(screen.getName());
        });
    }

    @Test
    public void guestEntryClearsTheLastSessionAndOpensTheCatalog() throws Exception {
        // A stale user id, so the test can show that guest entry resets it to the empty string.
        preferences.setUserId("former@mail.example");
        MainActivity main = loginDialog().get();

        main.findViewById(R.id.guest).performClick();

        assertEquals(CatalogActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", preferences.getUserId());
    }

    @Test
    public void googleSignInStoresTheProfileAndOpensTheCatalog() throws Exception {
        // The expected values below are these profile fields upper-cased: "Ann Reader" becomes
        // "ANN READER" and "India" becomes "INDIA".
        Account account = addGoogleAccount("ann@mail.example", "google-token-ann");
        AccountManager.get(AboutMeApp.getAboutMeContext()).setUserData(account, "displayName", "Ann Reader");
        AccountManager.get(AboutMeApp.getAboutMeContext()).setUserData(account, "location", "India");
        ActivityController<MainActivity> main = loginDialog();

        main.get().findViewById(R.id.sign_in_button).performClick();
        // Robolectric does not launch started activities itself, so the test builds
        // LoginGoogleActivity from the intent that was started for a result.
        ShadowActivity.IntentForResult signIn = shadowOf(main.get()).getNextStartedActivityForResult();
        LoginGoogleActivity google = Robolectric.buildActivity(LoginGoogleActivity.class, signIn.intent).setup().get();
        waitUntil("the token handed to Cognito", google::isFinishing);
        assertEquals("google-token-ann", preferences.getUserGoogletoken());
        assertTrue(AmazonClientManager.validateCredentials());

        // Hands the sign-in screen's result code and intent back to MainActivity as the result of
        // the request it made. Only then are the profile values stored in the preferences and in
        // the User record keyed by the e-mail.
        shadowOf(main.get()).receiveResult(signIn.intent, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        waitUntil("the profile in the preferences", () -> "INDIA".equals(preferences.getUserLocation()));
        User stored = mapper().load(User.class, "ann@mail.example");
        assertEquals("ANN READER", stored.getM_name());
        assertEquals("INDIA", stored.getM_location());
        assertEquals("ANN READER", preferences.getUserDisplayname());

        // Once the profile is stored, a pause and resume is enough to move MainActivity on to the
        // catalog.
        main.pause().resume();
        waitForStart(main.get(), CatalogActivity.class);
    }

    @Test
    public void aGoogleLoginPreferenceStartsTheSignInOnce() throws Exception {
        // With this preference, MainActivity starts Google sign-in without a click. Idling the
        // main looper for four seconds lets its delayed tasks run.
        preferences.setLoginPref("GooglePlus");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowActivity.IntentForResult signIn = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(LoginGoogleActivity.class.getName(), signIn.intent.getComponent().getClassName());

        main.pause().stop().restart().resume(); // back from the sign-in screen
        // Coming back from the sign-in screen must not start a second sign-in. The first one was
        // already taken from the queue, so the queue must now be empty.
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAGoogleAccountTheSignInScreenShowsItsError() throws Exception {
        // No Google account is added, so the sign-in screen shows its error dialog. Confirming the
        // dialog leaves the screen open with the signed-out status.
        LoginGoogleActivity google = Robolectric.buildActivity(LoginGoogleActivity.class).setup().get();
        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(google.getString(R.string.play_services_error), shadowOf(error).getMessage());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(google.getString(R.string.status_signed_out),
                ((TextView) google.findViewById(R.id.sign_in_status)).getText().toString());
        assertFalse(google.isFinishing());
        assertFalse(AmazonClientManager.addLogins("accounts.google.com", ""));
    }

    @Test
    public void logoutFinishesEveryScreenClearsTheSessionAndOffersSignOutAndRevoke() throws Exception {
        addGoogleAccount("ann@mail.example", "google-token-ann");
        // Both the catalog and the shelf are open, so a logout from the shelf must finish both of
        // them.
        signIn("ann@mail.example", "ANN", "GLOBAL");
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class,
                new Intent().putExtra("CATEGORY_ID", "FILMS-ann@mail.example")).setup().get();

        // The logout row is inside the sidebar, so the sidebar is opened first.
        shelf.findViewById(R.id.btnOpenSideBar).performClick();
        shelf.findViewById(R.id.rlLogout).performClick();
        waitUntil("every screen finished", () -> catalog.isFinishing() && shelf.isFinishing());
        assertEquals("", preferences.getUserId());
        assertFalse(AmazonClientManager.validateCredentials());

        Intent logout = shadowOf(shelf).getNextStartedActivity();
        assertEquals("Logout", logout.getStringExtra("ACTION"));
        // Each button click finishes its LoginGoogleActivity, so a new instance is built from the
        // same logout intent for each of the two buttons.
        for (int button : new int[] {R.id.sign_out_button, R.id.revoke_access_button}) {
            LoginGoogleActivity google = Robolectric.buildActivity(LoginGoogleActivity.class, logout).setup().get();
            // The buttons become enabled only once the sign-in screen is connected.
            waitUntil("connected", () -> google.findViewById(button).isEnabled());
            google.findViewById(button).performClick();
            assertTrue(google.isFinishing());
        }
    }
}
