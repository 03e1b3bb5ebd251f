/*
 * Posts categories and books through a screen's side bar and the creation form, then checks the
 * stored rows and the category's book count in the local tables. post opens Create, fills in the
 * title and description and taps Post; a finishing form means the post was accepted. The last test
 * calls the book manager directly for a category that has no row and expects a failure and nothing
 * stored.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.brivitec.aboutme.DynamoDB.DynamoDBManagerBooks;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Category;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class CreationTest extends AppTestCase {

    private static final String READER = "reader@mail.example";

    /** Opens Create from the screen's side bar and posts the form filled so; gives the form. */
    private static CreationPageActivity post(SideBarActivity screen, String title, String description) {
        // The side bar is opened before its Create entry is tapped.
        screen.findViewById(R.id.btnOpenSideBar).performClick();
        screen.findViewById(R.id.rlCreate).performClick();
        CreationPageActivity form = Robolectric.buildActivity(CreationPageActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) form.findViewById(R.id.TitleText)).setText(title);
        ((EditText) form.findViewById(R.id.descriptiontext)).setText(description);
        form.findViewById(R.id.Post).performClick();
        return form;
    }

    /**
     * Gives -1 for a missing category, which keeps it apart from one with 0 books.
     */
    private static int books(String category) {
        Category stored = mapper().load(Category.class, category);
        return stored == null ? -1 : stored.getM_noOfBooks();
    }

    @Test
    public void aCategoryFromTheCatalogThenBooksFromItsShelfAreStoredAndCounted() throws Exception {
        signIn(READER, "READER", "GLOBAL");
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        shownTitles(catalog.mlist);
        // The id is the cleaned, upper-cased title, a dash and the signed-in user: "Sci-fi#" is
        // expected as "SCI FI -" + READER, starting at 0 books.
        assertTrue(post(catalog, "Sci-fi#", "Stories of tomorrow").isFinishing());
        waitUntil("the category", () -> books("SCI FI -" + READER) == 0);
        assertEquals("Stories of tomorrow", mapper().load(Category.class, "SCI FI -" + READER).getM_description());

        catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        shownTitles(catalog.mlist);
        ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class, tap(catalog, 0)).setup().get();
        shownTitles(shelf.mlist);
        // An empty description keeps the form open; the same title with a description then posts.
        assertFalse(post(shelf, "Dune", "").isFinishing());
        assertTrue(post(shelf, "Dune", "Desert planet").isFinishing());
        post(shelf, "Emma", "A match maker");
        // Two posts raise the count from 0 to 2. Dune is stored under "DUNE-" + READER, dated
        // today and with the signed-in user's name as its author.
        waitUntil("both books counted", () -> books("SCI FI -" + READER) == 2);
        Books dune = mapper().load(Books.class, "SCI FI -" + READER, "DUNE-" + READER);
        assertEquals("Desert planet", dune.getM_description());
        assertEquals(daysAgo(0), dune.getM_dateCreated());
        assertEquals("READER", dune.getM_author());
    }

    @Test
    public void aBookForAMissingCategoryFailsAndIsNotStored() throws Exception {
        Books book = new Books();
        book.setMbookID("GONE-ann");
        book.setM_title("DUNE-ann");
        List<String> outcome = new ArrayList<>();
        DynamoDBManagerBooks.ThreadPost(book, new ResultListener<String>() {
            public void onResultsSucceded(String result) {
                outcome.add("succeeded " + result);
            }

            public void onResultsFail(String result) {
                outcome.add("failed " + result);
            }
        }, AboutMeApp.getAboutMeContext(), false);
        // The post completes asynchronously, so the main looper is driven until the listener has
        // been called.
        waitUntil("the outcome", () -> !outcome.isEmpty());
        assertEquals(List.of("failed null"), outcome);
        assertNull(mapper().load(Books.class, "GONE-ann", "DUNE-ann"));
    }
}
