/*
 * Checks the catalog's side bar in three cases. A guest can open and close it, but every row only
 * asks them to log in. Without a network the list is disabled and the bar won't open. A login
 * preference chosen in settings makes the next start launch Google sign-in.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.view.View;

import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.Login.LoginGoogleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SideBarTest extends AppTestCase {

    private static CatalogActivity catalog() {
        return Robolectric.buildActivity(CatalogActivity.class).setup().get();
    }

    @Test
    public void aGuestOpensAndClosesTheSideBarAndIsAskedToLogin() {
        CatalogActivity catalog = catalog();
        View sideBar = catalog.findViewById(R.id.rlSideBarHolder);

        catalog.findViewById(R.id.btnOpenSideBar).performClick();
        assertEquals(View.VISIBLE, sideBar.getVisibility());
        // For a guest, each of these four rows only toasts "Please login", and none of them starts
        // an activity.
        for (int row : new int[] {R.id.rlInformation, R.id.rlAddToFollowList, R.id.rlCreate, R.id.rlSettings}) {
            catalog.findViewById(row).performClick();
            assertEquals("Please login", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(null, shadowOf(catalog).getNextStartedActivity());

        catalog.findViewById(R.id.rlTitle).performClick();
        // The title row closes the bar, leaving it INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, sideBar.getVisibility());
    }

    @Test
    public void withoutNetworkTheListIsDisabledAndTheSideBarStaysShut() {
        ConnectivityManager network = (ConnectivityManager) AboutMeApp.getAboutMeContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is set before the catalog is built, so the catalog finds no data
        // connection during setup.
        shadowOf(network).setActiveNetworkInfo(null);
        CatalogActivity catalog = catalog();

        assertEquals("No Data Network Available", ShadowToast.getTextOfLatestToast());
        // The list is disabled while offline.
        assertFalse(catalog.findViewById(R.id.CatalogList).isEnabled());
        catalog.findViewById(R.id.btnOpenSideBar).performClick();
        // While offline, the open button leaves the bar shut.
        assertEquals(View.INVISIBLE, catalog.findViewById(R.id.rlSideBarHolder).getVisibility());
    }

    @Test
    public void theLoginPreferenceSetInSettingsStartsGoogleSignInAtTheNextStart() throws Exception {
        signIn("ann@mail.example", "ANN", "GLOBAL");
        CatalogActivity catalog = catalog();
        catalog.findViewById(R.id.btnOpenSideBar).performClick();
        catalog.findViewById(R.id.rlSettings).performClick();
        Intent settings = shadowOf(catalog).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        ((ListPreference) screen.findPreference("loginpref")).setValue("GooglePlus");
        // Clearing the credentials means the next MainActivity has to show the login dialog
        // instead of opening the catalog.
        AmazonClientManager.ClearAuth();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the login dialog", () -> main.getSupportFragmentManager().findFragmentByTag("logindialog") != null);
        // Because of the GooglePlus preference, the dialog leads on to LoginGoogleActivity,
        // started for a result.
        assertEquals(LoginGoogleActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
