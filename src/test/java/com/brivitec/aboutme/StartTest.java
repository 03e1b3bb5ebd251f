/*
 * Drives MainActivity's splash on Robolectric's main looper, advancing time by hand. Without
 * credentials, the "logindialog" fragment must appear between 3.9 and 4.1 seconds, must still
 * appear if the activity was stopped in the meantime, and must have its buttons enabled once a
 * network check ends. With credentials, the bundled config values must land in preferences, and
 * the catalog must start exactly once instead of the dialog.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.Utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class StartTest extends AppTestCase {

    @Test
    public void withoutCredentialsTheLoginDialogShowsAfterFourSeconds() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 3900 ms the four-second splash has not yet ended, so there is no dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("logindialog"));

        // Another 200 ms brings the time to 4100 ms, past the four-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("logindialog"));
        // The buttons become enabled only after the network check, which can end after the dialog
        // shows, so the test polls for them.
        waitUntil("the buttons enabled by the network check", () -> main.findViewById(R.id.guest).isEnabled());
        assertTrue(main.findViewById(R.id.sign_in_button).isEnabled());

        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(main).getNextStartedActivity();
        HelpDialogActivity dialog = Robolectric.buildActivity(HelpDialogActivity.class, help).setup().get();
        // The help screen opened from the menu must explain how to enter as a guest.
        assertTrue(((TextView) dialog.findViewById(R.id.tvhelp)).getText().toString()
                .contains("Enter as guest"));
    }

    @Test
    public void leavingDuringTheSplashIsNoCrashAndTheDialogShowsOnReturn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // After its state is saved and it is stopped, the activity can no longer commit fragments
        // freely. The splash ends during the next 5 idle seconds, and the test fails if that
        // throws.
        main.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After the activity returns, the dialog shows within another 5 seconds.
        assertNotNull(main.get().getSupportFragmentManager().findFragmentByTag("logindialog"));
    }

    @Test
    public void withCredentialsTheConfigIsStoredAndTheCatalogOpens() throws Exception {
        signIn("reader@mail.example", "READER", "GLOBAL");
        assertTrue(AmazonClientManager.validateCredentials());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume(); // back from the help screen during the splash
        Preferences preferences = AboutMeApp.getPreferences();
        // The expected values come from the app's own config file, so the test follows edits to
        // it.
        JsonObject config = new Gson().fromJson(read("src/main/aws/AboutMeConfig.json"), JsonObject.class);
        waitUntil("the config file's values", () ->
                preferences.getConfigSearchfactorPages() == config.get("page_searchfactor").getAsInt());
        assertEquals(config.get("page_searchcycle").getAsInt(), preferences.getConfigSearchcyclesPages());
        assertEquals(config.get("book_searchcycle").getAsInt(), preferences.getConfigSearchcyclesBooks());
        assertEquals(config.get("book_searchfactor").getAsInt(), preferences.getConfigSearchfactorBooks());
        assertEquals(config.get("SEARCHLIMIT_BOOKS").getAsInt(), preferences.getConfigSearchlimitBooks());
        assertEquals(config.get("SEARCHLIMIT_PAGES").getAsInt(), preferences.getConfigSearchlimitPages());
        assertEquals(config.get("SEARCHLIMIT_CATAGORY").getAsInt(), preferences.getConfigSearchlimitCatagory());

        // Four seconds covers the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), next.getComponent().getClassName());
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("logindialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The pause and resume above must not lead to a second catalog start four seconds later.
        assertNull("the catalog opened once", shadowOf(main.get()).getNextStartedActivity());
    }
}
