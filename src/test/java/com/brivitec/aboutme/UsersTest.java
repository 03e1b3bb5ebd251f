/*
 * Checks the user screens that work on the User table. The follow-list picker filters users by a
 * search and shows each picture or a 96-pixel default. The picked user is handed back to the
 * catalog, which records the follow on both users and in preferences. Searching again restarts the
 * scan from its first rows. The profile screen shows the signed-in user's details and saves an
 * edited name and location in upper case. The helpers seed users and read rows straight from a
 * list's adapter.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitec.aboutme.DynamoDB.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UsersTest extends AppTestCase {

    /**
     * Saves a GLOBAL user whose reputation set, added to through its getter, holds one address.
     * The photo may be null or a file URI.
     */
    private static void saveUser(String id, String name, String photo) {
        User user = new User();
        user.setM_id(id);
        user.setM_name(name);
        user.setM_location("GLOBAL");
        user.setM_profilePhoto(photo);
        user.getM_reputation().add("admin@mail.example");
        mapper().save(user);
    }

    private static ImageView picture(ListView list, int position) {
        // Builds a fresh row view with no view to reuse, so it shows the adapter's current picture
        // for that row.
        return (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.userPicture);
    }

    private static int width(ImageView picture) {
        // Gives the width of the shown bitmap; the cast expects a BitmapDrawable.
        return ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void theFollowListSearchListsMatchingUsersWithPicturesAndAddsThePickedOne() throws Exception {
        File photo = File.createTempFile("alice", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is 7x5, so a width of 7 tells it apart from the 96-pixel default.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        saveUser("alice@mail.example", "ALICE BROWN", photo.toURI().toString());
        saveUser("alina@mail.example", "ALINA", null);
        // alim's photo URI names a file that is never written, so fetching it fails.
        saveUser("alim@mail.example", "ALIM", new File(photo.getPath() + ".gone").toURI().toString());
        saveUser("bob@mail.example", "BOB", null);
        signIn("ann@mail.example", "ANN", "GLOBAL");
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        catalog.findViewById(R.id.btnOpenSideBar).performClick();
        catalog.findViewById(R.id.rlAddToFollowList).performClick();
        // The catalog starts the picker for a result, and the same intent is used both to build
        // the picker and to deliver its answer.
        ShadowActivity.IntentForResult pick = shadowOf(catalog).getNextStartedActivityForResult();

        ActivityController<ListUsers> users = Robolectric.buildActivity(ListUsers.class, pick.intent).setup();
        search(users, "ali");
        ListView list = (ListView) users.get().findViewById(R.id.userlist);
        // alice, alina and alim match "ali"; bob does not.
        waitUntil("the three matches", () -> list.getAdapter().getCount() == 3);
        ListAdapter rows = list.getAdapter();
        int alice = row(rows, "alice");
        assertEquals("ALICE BROWN", ((TextView) rows.getView(alice, null, list).findViewById(R.id.userName)).getText().toString());
        // The picture arrives after the row first shows, so the test polls until the 7-pixel one
        // appears.
        waitUntil("alice's picture", () -> width(picture(list, alice)) == 7);
        // the default picture for no photo and for one that can't be fetched
        assertEquals(96, width(picture(list, row(rows, "alina"))));
        assertEquals(96, width(picture(list, row(rows, "alim"))));

        list.performItemClick(null, alice, alice);
        // Hands the picker's result code and data to the catalog, as if the picker had returned
        // them.
        shadowOf(catalog).receiveResult(pick.intent, shadowOf(users.get()).getResultCode(), shadowOf(users.get()).getResultIntent());
        waitUntil("the follow saved", () -> "Added successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A follow is stored on both sides, with ann in alice's reputation and alice in ann's
        // follow list, and also in preferences.
        assertTrue(mapper().load(User.class, "alice@mail.example").getM_reputation().contains("ann@mail.example"));
        assertTrue(mapper().load(User.class, "ann@mail.example").getM_follow().contains("alice@mail.example"));
        assertTrue(AboutMeApp.getPreferences().getFollowList().contains("alice@mail.example"));

        // Delivering the same pick again is refused, since ann already follows alice.
        shadowOf(catalog).receiveResult(pick.intent, shadowOf(users.get()).getResultCode(), shadowOf(users.get()).getResultIntent());
        waitUntil("the second follow refused", () ->
                "User Not Found or You already follow".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSearchAgainStartsTheScanOver() throws Exception {
        for (int i = 0; i < 60; i++)
            saveUser("bob" + i + "@mail.example", "BOB " + i, null);
        ActivityController<ListUsers> users = Robolectric.buildActivity(ListUsers.class,
                new Intent().putExtra("FROM", "USERS")).setup();
        ListView list = (ListView) users.get().findViewById(R.id.userlist);
        search(users, "bob");
        List<String> first = shownIds(list);
        // One search shows at least 10 users but fewer than all 60, so the scan stops after a
        // partial batch.
        assertTrue(first.size() >= 10 && first.size() < 60);

        search(users, "bob");
        // Searching the same term again shows the same rows rather than continuing past them.
        assertEquals(first, shownIds(list));
    }

    /**
     * Returns the index of the first row whose id starts with the prefix, or -1 when none does;
     * each prefix used in this class matches one user.
     */
    private static int row(ListAdapter rows, String id) {
        for (int i = 0; i < rows.getCount(); i++)
            if (((User) rows.getItem(i)).getM_id().startsWith(id))
                return i;
        return -1;
    }

    private static List<String> shownIds(ListView list) throws InterruptedException {
        // Pending loads are allowed to end first, so the ids reflect the last search.
        waitForLoads();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((User) list.getAdapter().getItem(i)).getM_id());
        return ids;
    }

    @Test
    public void theProfileShowsTheUserListsFollowersAndSavesNameAndLocation() throws Exception {
        signIn("ann@mail.example", "ANN", "GLOBAL");
        InformationActivity profile = Robolectric.buildActivity(InformationActivity.class).setup().get();

        EditText name = (EditText) profile.findViewById(R.id.etname);
        EditText location = (EditText) profile.findViewById(R.id.etLocation);
        assertEquals("ANN", name.getText().toString());
        assertEquals("GLOBAL", location.getText().toString());
        // The join date is compared with today's date in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) profile.findViewById(R.id.tvDOJ)).getText().toString());
        TextView followers = (TextView) profile.findViewById(R.id.tvfollowers);
        assertEquals("1", followers.getText().toString());
        // Clicking the followers count opens the user list in FOLLOWERS mode.
        followers.performClick();
        Intent list = shadowOf(profile).getNextStartedActivity();
        assertEquals("FOLLOWERS", list.getStringExtra("FROM"));
        // The first follower passed on is the first entry of the reputation kept in preferences.
        assertEquals(AboutMeApp.getPreferences().getUserReputation().iterator().next(),
                list.getStringArrayListExtra("FOLLOWERS").get(0));

        name.setText("Ann Smith");
        location.setText("india");
        // The name and location are typed in mixed and lower case and are expected back in upper
        // case.
        profile.findViewById(R.id.btnUpdate).performClick();
        // The screen closes on the click, before the save finishes, so the test waits on the
        // stored location.
        assertTrue(profile.isFinishing());
        waitUntil("the profile saved", () -> "INDIA".equals(AboutMeApp.getPreferences().getUserLocation()));
        User stored = mapper().load(User.class, "ann@mail.example");
        assertEquals("ANN SMITH", stored.getM_name());
        assertEquals("INDIA", stored.getM_location());
        assertEquals("ANN SMITH", AboutMeApp.getPreferences().getUserDisplayname());
    }
}
