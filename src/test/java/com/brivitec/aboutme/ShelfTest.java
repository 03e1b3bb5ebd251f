/*
 * Checks the book list that a category opens: which books the reader's country and the category
 * let through, how titles are shown and ordered, the search filter and the id handed to the page
 * list. It also covers the fallback to GLOBAL books and the loading dialog after a failed query.
 * Each test seeds tables, then opens the catalog and the shelf through openShelf.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class ShelfTest extends AppTestCase {

    /** The shelf of the catalog's first category, opened as a tap on it opens it. */
    private static ActivityController<ShelfActivity> openShelf() throws InterruptedException {
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // The titles are not used here; the call only has to come before tapping row 0 of the
        // catalog's list.
        shownTitles(catalog.mlist);
        return Robolectric.buildActivity(ShelfActivity.class, tap(catalog, 0)).setup();
    }

    @Test
    public void aReaderSeesTheBooksOfTheirCountrySearchesAndTapsToThePages() throws Exception {
        signIn("reader@mail.example", "READER", "India");
        saveCategory("FILMS-ann", 3);
        saveBook("FILMS-ann", "CASABLANCA-ann", "INDIA", 0);
        saveBook("FILMS-ann", "METROPOLIS-ann", "INDIA", 40);
        saveBook("FILMS-ann", "VERTIGO-ann", "GLOBAL", 0);
        saveBook("NOVELS-ann", "EMMA-ann", "INDIA", 0);
        ActivityController<ShelfActivity> shelf = openShelf();
        // Ids are saved with a "-ann" suffix, and the shown titles drop it: the category title
        // stays in capitals, while book titles show as "Casablanca".
        assertEquals("FILMS", shelf.get().getTitle());
        // The GLOBAL book of FILMS and the INDIA book of NOVELS are left out, because an India
        // reader with India books in this category sees only those.
        assertEquals(List.of("Casablanca", "Metropolis"), shownTitles(shelf.get().mlist));

        search(shelf, "metro");
        assertEquals(List.of("Metropolis"), shownTitles(shelf.get().mlist));

        Intent pages = tap(shelf.get(), 0);
        assertEquals(PageListActivity.class.getName(), pages.getComponent().getClassName());
        // The page list gets the category id and the book id joined by '#'.
        assertEquals("FILMS-ann#METROPOLIS-ann", pages.getStringExtra("PAGE_ID"));
    }

    @Test
    public void theDateWindowsReachFurtherBackEachCycleAndBooksComeNewestFirst() throws Exception {
        saveCategory("FILMS-ann", 6);
        saveBook("FILMS-ann", "ALPHA-ann", "GLOBAL", 300);
        saveBook("FILMS-ann", "BRAVO-ann", "GLOBAL", 50);
        saveBook("FILMS-ann", "CHARLIE-ann", "GLOBAL", 0);
        saveBook("FILMS-ann", "DELTA-ann", "GLOBAL", 500);
        saveBook("FILMS-ann", "ECHO-ann", "GLOBAL", 1500);
        saveBook("FILMS-ann", "FOXTROT-ann", "GLOBAL", 2000);
        // The order follows the last saveBook argument from smallest up (0, 50, 300, 500, 1500),
        // which the test name reads as newest first. FOXTROT, at 2000, is never reached by the
        // widening windows.
        assertEquals(List.of("Charlie", "Bravo", "Alpha", "Delta", "Echo"), shownTitles(openShelf().get().mlist));
    }

    @Test
    public void aFailedQueryClosesTheLoadingDialog() throws Exception {
        saveCategory("FILMS-ann", 1);
        // Dropping the Book table makes the shelf's query fail.
        AboutMeApp.clientManager.ddb().deleteTable("Book");
        openShelf();
        waitUntil("the error", () -> ShadowToast.showedToast("Network Error:Please login again:"));
        // Since no dialog is left showing, the loading dialog must have been dismissed on the
        // error path.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void withoutBooksForTheirCountryAReaderGetsTheGlobalOnes() throws Exception {
        signIn("reader@mail.example", "READER", "France");
        saveCategory("FILMS-ann", 2);
        for (int i = 0; i < 4; i++)
            saveBook("FILMS-ann", "A" + i + "-ann", "GLOBAL", 10);
        saveBook("FILMS-ann", "B-ann", "GLOBAL", 400);
        for (int i = 0; i < 5; i++)
            saveBook("FILMS-ann", "C" + i + "-ann", "GLOBAL", 2000);
        // With no France books, the GLOBAL ones are shown: the five at 10 and 400, but none of
        // those at 2000.
        assertEquals(List.of("A0", "A1", "A2", "A3", "B"), shownTitles(openShelf().get().mlist));
        assertEquals("Update Current User's Country for Country Specific Book", ShadowToast.getTextOfLatestToast());
        // The fallback also stores GLOBAL as the user's location.
        assertEquals("GLOBAL", AboutMeApp.getPreferences().getUserLocation());
    }
}
