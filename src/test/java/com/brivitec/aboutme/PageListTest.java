/*
 * Tests PageListActivity, the list of one book's pages. savePage stores Pages rows under BOOK with
 * a creation age in days. openPageList saves the matching book, opens its shelf and builds the
 * list from the intent of a tap on the shelf's first row. Upper-case titles are shown in title
 * case, so "ANN NEW" is listed as "Ann New". clickOk confirms whichever alert is showing, which
 * drives both the load-other-authors prompt and the delete confirmation.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brivitec.aboutme.DynamoDB.model.Pages;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PageListTest extends AppTestCase {

    /**
     * The book's category id and title joined by '#', the same two values openPageList passes to
     * saveBook.
     */
    private static final String BOOK = "FILMS-ann#METROPOLIS-ann";

    private static void savePage(String title, String author, int daysOld) {
        Pages page = new Pages();
        page.setM_pageID(BOOK);
        page.setM_title(title);
        page.setM_authorID(author);
        page.getM_likers().add(author); // as the app posts it: DynamoDB keeps no empty set
        page.setM_dateCreated(daysAgo(daysOld));
        mapper().save(page);
    }

    /** The book's page list, opened as a tap on the book in its shelf opens it. */
    private static ActivityController<PageListActivity> openPageList() throws InterruptedException {
        // Saved as FILMS-ann with title METROPOLIS-ann, so the list's screen title comes out as
        // "METROPOLIS".
        saveBook("FILMS-ann", "METROPOLIS-ann", "GLOBAL", 0);
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class,
                new Intent().putExtra("CATEGORY_ID", "FILMS-ann")).setup().get();
        shownTitles(shelf.mlist);
        return Robolectric.buildActivity(PageListActivity.class, tap(shelf, 0)).setup();
    }

    private static AlertDialog clickOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's posted work runs only when the main looper is idled, so assertions made
        // after this line see its effects. The dialog is returned so its message can still be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void followedAuthorsComeFirstThenOkLoadsEveryAuthorAndASearchNarrows() throws Exception {
        signIn("reader@mail.example", "READER", "GLOBAL");
        // Only ann is followed, so her pages are listed first. The 1100-day-old page is never
        // listed, while the 800-day-old one is.
        AboutMeApp.getPreferences().setFollowList("ann@mail.example");
        savePage("ANN NEW", "ann@mail.example", 0);
        savePage("ALSO NEW", "bob@mail.example", 0);
        savePage("ANN OLD", "ann@mail.example", 100);
        savePage("ANN OLDEST", "ann@mail.example", 800);
        savePage("ANN LOST", "ann@mail.example", 1100);
        ActivityController<PageListActivity> pages = openPageList();
        assertEquals("METROPOLIS", pages.get().getTitle());
        assertEquals(List.of("Ann New", "Ann Old", "Ann Oldest"), shownTitles(pages.get().mlist));

        assertEquals("Load Other Authors?", shadowOf(clickOk()).getMessage());
        // After OK, the other author's page is merged in between ann's pages, in the order shown
        // here.
        assertEquals(List.of("Ann New", "Ann Old", "Also New", "Ann Oldest"), shownTitles(pages.get().mlist));

        // Searching "new" narrows the list to titles that contain the word, regardless of case.
        search(pages, "new");
        assertEquals(List.of("Ann New", "Also New"), shownTitles(pages.get().mlist));
    }

    @Test
    public void aLongPressDeletesOnlyOnesOwnPage() throws Exception {
        signIn("reader@mail.example", "READER", "GLOBAL");
        savePage("ANNS", "ann@mail.example", 0);
        savePage("MINE", "reader@mail.example", 0);
        PageListActivity pages = openPageList().get();
        assertEquals(List.of("Anns", "Mine"), shownTitles(pages.mlist));
        // The tapped row's Pages object travels in the intent as a serializable extra. Two
        // different rows give objects that are not equal.
        Pages anns = (Pages) tap(pages, 0).getSerializableExtra("activity_pagefullview");
        AboutMeApp.getPreferences().setFollowList("reader@mail.example");
        assertNotEquals(anns, tap(pages, 1).getSerializableExtra("activity_pagefullview"));
        assertFalse(anns.equals(null));

        // Long-pressing the other author's page and confirming gives a toast and deletes nothing.
        // The reader's own page is removed from the table and then from the adapter.
        pages.mlist.getOnItemLongClickListener().onItemLongClick(pages.mlist, null, 0, 0);
        clickOk();
        assertEquals("Cannot Delete Other's Page", ShadowToast.getTextOfLatestToast());
        pages.mlist.getOnItemLongClickListener().onItemLongClick(pages.mlist, null, 1, 1);
        clickOk();
        waitUntil("the page deleted", () -> mapper().load(Pages.class, BOOK, "MINE") == null);
        assertNotNull(mapper().load(Pages.class, BOOK, "ANNS"));
        waitUntil("its row gone", () -> pages.mlist.getAdapter().getCount() == 1);
        assertEquals(List.of("Anns"), shownTitles(pages.mlist));
    }

    @Test
    public void aFailedScanEndsTheLoadsWithAnError() throws Exception {
        // With the Pages table gone the scan fails: a Network Error toast is shown, no rows
        // appear, and no progress dialog is left showing.
        AboutMeApp.clientManager.ddb().deleteTable("Pages");
        PageListActivity pages = openPageList().get();
        waitUntil("the error", () -> ShadowToast.showedToast("Network Error"));
        assertTrue(shownTitles(pages.mlist).isEmpty());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
