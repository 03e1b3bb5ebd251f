/*
 * Tests voting and following from PageFullViewActivity. The setup signs in three users; READER
 * signs in last and acts as the reader. The page comes from newPage, and its like count starts at
 * 1 with AUTHOR among the likers. Each test clicks a button, waits for the count or toast it
 * updates, then checks the stored Pages and User records and the preferences.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.DynamoDB.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class PageVoteTest extends AppTestCase {

    private static final String READER = "reader@mail.example";
    private Pages stored;
    private PageFullViewActivity page;

    @Before
    public void openThePageAsAReader() throws Exception {
        signIn("other@mail.example", "OTHER", "GLOBAL"); // likes nothing
        signIn(AUTHOR, "JANE AUTHOR", "GLOBAL");
        // Signing in READER last makes READER the current user for every click.
        signIn(READER, "READER", "GLOBAL");
        stored = newPage("SEA VIEW", "textbox:1:Hello");
        mapper().save(stored);
        page = openPage();
        // The page's opening tasks finish before any click, so the counts start from the stored
        // values.
        waitForTasks();
    }

    @Test
    public void aReaderLikesAndDislikesAPageOnce() throws Exception {
        page.findViewById(R.id.likebutton).performClick();
        // The single existing like plus the reader's like gives "2".
        waitUntil("the like counted", () -> count(R.id.tvlikecount).equals("2"));
        page.findViewById(R.id.likebutton).performClick();
        waitUntil("the second like refused", () -> ShadowToast.showedToast("You liked this page before"));
        page.findViewById(R.id.dislikebutton).performClick();
        waitUntil("the dislike counted", () -> count(R.id.tvdislikecount).equals("1"));
        page.findViewById(R.id.dislikebutton).performClick();
        waitUntil("the second dislike refused", () -> ShadowToast.showedToast("You disLiked the page before"));

        assertEquals("2", count(R.id.tvlikecount));
        assertEquals("1", count(R.id.tvdislikecount));
        Pages voted = mapper().load(Pages.class, stored.getM_pageID(), stored.getM_title());
        assertEquals("2", voted.getM_likes());
        assertEquals("1", voted.getM_dislike());
        assertEquals(new HashSet<>(Arrays.asList(AUTHOR, READER)), voted.getM_likers());
        User reader = mapper().load(User.class, READER);
        // Each vote is also stored on the reader as the page id and title joined by '#'.
        assertTrue(reader.getM_likedPageIDs().contains(stored.getM_pageID() + "#" + stored.getM_title()));
        assertTrue(reader.getM_disLikedPageIDs().contains(stored.getM_pageID() + "#" + stored.getM_title()));
    }

    @Test
    public void aReaderFollowsTheAuthorOnce() throws Exception {
        page.findViewById(R.id.followauthor).performClick();
        waitUntil("the follow", () -> ShadowToast.showedToast("Added successfully"));

        User author = mapper().load(User.class, AUTHOR);
        assertTrue(author.getM_reputation().contains(READER));
        // A follow updates three places: the author's reputation, the reader's follow list and the
        // follow list in the preferences.
        assertEquals(Arrays.asList(AUTHOR), mapper().load(User.class, READER).getM_follow());
        assertTrue(AboutMeApp.getPreferences().getFollowList().contains(AUTHOR));
        // The expected count is taken from the stored set, so it holds whatever the set already
        // contained.
        String followers = String.valueOf(author.getM_reputation().size());
        waitUntil("the follow count", () -> count(R.id.tvfollowcount).equals(followers));

        page.findViewById(R.id.followauthor).performClick();
        waitUntil("the second follow refused", () -> ShadowToast.showedToast("User not found or you already follow"));
    }

    @Test
    public void theLikeCountListsTheLikers() throws Exception {
        page.findViewById(R.id.likebutton).performClick();
        waitUntil("the like counted", () -> count(R.id.tvlikecount).equals("2"));
        // Tapping the like count starts ListUsers with FROM set to LIKERS.
        page.findViewById(R.id.tvlikecount).performClick();

        Intent likers = shadowOf(page).getNextStartedActivity();
        assertEquals(ListUsers.class.getName(), likers.getComponent().getClassName());
        assertEquals("LIKERS", likers.getStringExtra("FROM"));
        ListUsers list = Robolectric.buildActivity(ListUsers.class, likers).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.userlist);
        waitUntil("the likers listed", () -> rows.getAdapter().getCount() > 0);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.userName)).getText().toString());
        // Sorted before comparison, so the order of the list rows does not matter.
        names.sort(null);
        assertEquals(Arrays.asList("JANE AUTHOR", "READER"), names);
    }

    private String count(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
