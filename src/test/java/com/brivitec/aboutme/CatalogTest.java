/*
 * Drives the catalog screen against the local tables: paging by tens, searching, tapping through
 * to a shelf or to help, and how loads behave when the list is scrolled or the screen closed
 * mid-load. Categories are stored as upper-case ids with a "-x" suffix and are expected to show as
 * title-case names. Two tests block the serial AsyncTask executor with a latch, so that a load is
 * still pending while the screen is scrolled or destroyed.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CatalogTest extends AppTestCase {

    @Test
    public void aGuestPagesSearchesAndTapsCategoriesAndGetsHelp() throws Exception {
        // Expected titles are the ids without the suffix and in title case, e.g. "FILMS 3-x" shows
        // as "Films 3".
        List<String> films = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            films.add("Films " + i);
            saveCategory("FILMS " + i + "-x", 0);
            saveCategory("BOOKS " + i + "-x", 0);
        }
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
        List<String> shown = shownTitles(catalog.get().mlist);
        // Of the 24 stored categories, the first load shows only 10, the page size these tests
        // expect.
        assertEquals(10, shown.size());
        assertTrue(shown.stream().allMatch(t -> t.matches("(Films|Books) \\d+")));

        search(catalog, "FILMS");
        shown = shownTitles(catalog.get().mlist);
        // Checks for at least ten rows and no title outside the twelve films; how many rows come
        // beyond ten depends on how the search pages.
        assertTrue(shown.toString(), shown.size() >= 10 && films.containsAll(shown));

        Intent shelf = tap(catalog.get(), 0);
        assertEquals(ShelfActivity.class.getName(), shelf.getComponent().getClassName());
        // The tapped row maps back to the stored id: "Films 3" gives "FILMS 3-x".
        assertEquals(shown.get(0).toUpperCase() + "-x", shelf.getStringExtra("CATEGORY_ID"));

        shadowOf(catalog.get()).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(catalog.get()).getNextStartedActivity();
        // The help screen learns which screen opened it from the FROM extra and then shows the
        // catalog's help text.
        assertEquals("CATALOG", help.getStringExtra("FROM"));
        HelpDialogActivity dialog = Robolectric.buildActivity(HelpDialogActivity.class, help).setup().get();
        assertTrue(((TextView) dialog.findViewById(R.id.tvhelp)).getText().toString()
                .contains("Add Category"));
    }

    @Test
    public void aDragAtTheEndDuringALoadStartsNoSecondLoad() throws Exception {
        // 25 categories, so more remain to load after the first page of 10.
        for (int i = 10; i < 35; i++)
            saveCategory("FILMS " + i + "-x", 0);
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
        ListView list = catalog.get().mlist;
        assertEquals(10, shownTitles(list).size());

        // The screen's scroll listener is read by reflection so scroll events can be sent to it
        // directly.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
        CountDownLatch hold = holdTasks();
        try {
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            // Both events reach the end (1 + 9 = 10 and 2 + 8 = 10 of 10) while the first load is
            // held. Exactly 20 distinct titles afterwards mean one extra page and no duplicates.
            scroll.onScroll(list, 1, 9, 10);
            scroll.onScroll(list, 2, 8, 10);
        } finally {
            hold.countDown();
        }
        List<String> shown = shownTitles(list);
        assertEquals(20, shown.size());
        assertEquals(20, new HashSet<>(shown).size());
    }

    @Test
    public void aScreenClosedDuringALoadLeavesNoDialog() throws Exception {
        saveCategory("FILMS-x", 0);
        // Held before setup, so the first load is still pending, with its dialog up, when the
        // screen is destroyed.
        CountDownLatch hold = holdTasks();
        try {
            ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Destroying must dismiss the dialog at once, and the held load, once released, must
            // not leave a dialog showing.
            catalog.pause().stop().destroy();
            assertFalse(loading.isShowing());
        } finally {
            hold.countDown();
        }
        waitForTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Holds back the AsyncTasks started from now on until the latch is counted down. */
    private static CountDownLatch holdTasks() {
        // The blocking runnable is queued on the serial executor, so every AsyncTask queued after
        // it waits until countDown.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    @Test
    public void aSearchWhoseLastScanPageMatchedNothingStillTapsThrough() throws Exception {
        // Ten categories in all, and only one of them a film.
        saveCategory("FILMS-x", 0);
        for (int i = 1; i <= 9; i++)
            saveCategory("BOOKS " + i + "-x", 0);
        ActivityController<CatalogActivity> catalog = Robolectric.buildActivity(CatalogActivity.class).setup();
        shownTitles(catalog.get().mlist);
        // Lower case, a prefix and upper case must each find that one category.
        for (String term : List.of("films", "Fil", "FILMS")) {
            search(catalog, term);
            assertEquals(term, List.of("Films"), shownTitles(catalog.get().mlist));
        }
        // After the searches, the tapped row must still lead to the stored id.
        assertEquals("FILMS-x", tap(catalog.get(), 0).getStringExtra("CATEGORY_ID"));
    }
}
