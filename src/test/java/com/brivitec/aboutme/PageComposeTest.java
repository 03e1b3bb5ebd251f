/*
 * Tests composing a page in PageFullViewActivity: adding texts, pictures and videos, removing
 * media by swiping them, and posting the result. openDraft seeds a book, signs in, opens a new
 * draft from the page list and presses insert. Media come from MediaProvider, a content provider
 * that serves temporary file copies; pick answers the picker the activity starts with such a Uri.
 * A post stores a Pages record whose message lists the items in board order, and it uploads each
 * medium to the bucket under a name built around the names field. object reads those uploads back
 * for comparison.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.S3Helper.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageComposeTest extends AppTestCase {

    private static final String MEDIA = "com.brivitec.aboutme.test.media";
    private static final String PNG_A = "src/main/res/drawable/user.png";
    private static final String PNG_B = "src/main/res/drawable/emptyimage.png";
    private static final String MP4 = "src/main/res/raw/loading_animation.mp4";

    /** A gallery: content://MEDIA/<file path>, typed by the file's extension. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The type comes from the extension alone: ".mp4" gives video/mp4 and anything else gives
         * image/png.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file named by the Uri path is opened read-only. A missing or renamed file throws
            // FileNotFoundException, and the failure tests rely on that.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    /** Unique per run, so the names of the media in the shared bucket are new. */
    private final String title = "TRIP" + System.nanoTime();
    /**
     * The part shared by every medium name in a test, for example TRIP123#<today>#<unique id>,
     * prefixed with p or v plus a number and followed by .jpg or .mp4.
     */
    private String names;
    private PageFullViewActivity page;
    /**
     * The draft's item views. Child 0 comes before the media, and each picked medium or added text
     * box is appended after it.
     */
    private LinearLayout board;

    @Before
    public void openDraft() throws Exception {
        // Registers the gallery for this test, so content Uris under MEDIA resolve to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MEDIA);
        Books book = new Books();
        book.setMbookID("TRAVEL");
        book.setM_title("ROADS-" + AUTHOR);
        mapper().save(book);
        signIn(AUTHOR, "JANE AUTHOR", "GLOBAL");

        PageListActivity list = pageList();
        list.findViewById(R.id.rlCreate).performClick();
        Intent draft = shadowOf(list).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(PageFullViewActivity.class, draft).setup().get();
        board = page.findViewById(R.id.messageboard);
        // Insert is pressed here, so the picker and text buttons work in every test.
        page.findViewById(R.id.insertbutton).performClick();
        // a medium's name: its tag, the page's title up to its last '#', the user's id, the type
        names = title + "#" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "#"
                + AboutMeApp.getPreferences().getUserUniquegplusid();
    }

    @Test
    public void postsTextsPicturesAndVideosButNotSwipedOnes() throws Exception {
        // Board children after the four picks are 1 p1, 2 p2, 3 v1 and 4 v2.
        pick(R.id.addimage, media(PNG_B, ".png"));
        Uri second = pick(R.id.addimage, media(PNG_A, ".png"));
        pick(R.id.addvideo, media(MP4, ".mp4"));
        Uri video = pick(R.id.addvideo, media(MP4, ".mp4"));
        waitUntil("the draft laid out", () -> board.getChildAt(1).getWidth() > 0);

        View photo = board.getChildAt(2);
        // Moves of 0 and 40 pixels leave the view in place.
        touch(photo, 0);
        touch(photo, 40);
        // A swipe of three quarters of the width removes p1, so v1 moves to index 2; the next
        // swipe removes v1. That leaves p2 and v2, three children with the photo at index 1.
        touch(board.getChildAt(1), photo.getWidth() * 3 / 4);
        touch(board.getChildAt(2), photo.getWidth() * 3 / 4);
        assertEquals(3, board.getChildCount());
        assertEquals(photo, board.getChildAt(1));
        // what is added after a swipe takes a name of its own
        Uri gallery = pick(R.id.addimage, media(PNG_B, ".png"));
        Uri film = pick(R.id.addvideo, media(MP4, ".mp4"));
        page.findViewById(R.id.addtext).performClick();
        ((EditText) board.getChildAt(5)).setText("second");

        post(title, "first");
        waitUntil("the post done", () -> page.isFinishing() && ShadowToast.showedToast("Page Posted Successfully"));
        String message = mapper().scan(Pages.class, new DynamoDBScanExpression()).get(0).getM_message();
        // The post text is item textbox:1, and the board items follow in board order joined by
        // "#;". Pictures are named .jpg even though PNG bytes were picked.
        assertEquals("textbox:1:first#;pictureurl:p2_" + names + ".jpg#;videourl:v2_" + names
                + ".mp4#;pictureurl:p3_" + names + ".jpg#;videourl:v3_" + names + ".mp4#;textbox:2:second", message);
        assertArrayEquals(bytes(second), object("p2_" + names + ".jpg"));
        assertArrayEquals(bytes(gallery), object("p3_" + names + ".jpg"));
        assertArrayEquals(bytes(video), object("v2_" + names + ".mp4"));
        assertArrayEquals(bytes(film), object("v3_" + names + ".mp4"));
        // Swiped media are never uploaded, so the bucket answers 404 for them.
        assertNull(object("p1_" + names + ".jpg"));
        assertNull(object("v1_" + names + ".mp4"));
        // A successful post raises the book's page count to 1.
        assertEquals(1, mapper().load(Books.class, "TRAVEL", "ROADS-" + AUTHOR).getM_noOfPages());
    }

    @Test
    public void aDraftTakesThreePicturesTwoVideosAndNeedsATitle() throws Exception {
        for (int i = 0; i < 3; i++)
            pick(R.id.addimage, media(PNG_A, ".png"));
        // A fourth picture is refused with a toast and no picker is started; the same happens
        // below for a third video.
        page.findViewById(R.id.addimage).performClick();
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertEquals("Cannot Added more than 3 Images", ShadowToast.getTextOfLatestToast());
        pick(R.id.addvideo, media(MP4, ".mp4"));
        pick(R.id.addvideo, media(MP4, ".mp4"));
        page.findViewById(R.id.addvideo).performClick();
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertEquals("Cannot Added more than 2 Videos", ShadowToast.getTextOfLatestToast());

        waitUntil("the draft laid out", () -> board.getChildAt(1).getWidth() > 0);
        // A full-width swipe removes the first picture, which frees a slot, so the picker starts
        // again.
        touch(board.getChildAt(1), board.getChildAt(1).getWidth());
        page.findViewById(R.id.addimage).performClick();
        assertNotNull(shadowOf(page).getNextStartedActivityForResult());

        // An empty title is refused before anything is stored: the post button stays visible and
        // no Pages record exists.
        post("", "text");
        assertEquals("Title or Content cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnPost).getVisibility());
        assertTrue(mapper().scan(Pages.class, new DynamoDBScanExpression()).isEmpty());
    }

    @Test
    public void aFailedPostAndUploadLeaveTheDraftOpen() throws Exception {
        Uri picture = pick(R.id.addimage, media(PNG_A, ".png"));
        // Deleting the picked file makes the p1 upload fail. Deleting the book makes the page post
        // fail, and both failures are reported with toasts.
        new File(picture.getPath()).delete();
        mapper().delete(mapper().load(Books.class, "TRAVEL", "ROADS-" + AUTHOR));

        post(title, "text");
        waitUntil("the failures", () -> ShadowToast.showedToast("Page Post UnSuccessful")
                && ShadowToast.showedToast("Failed to upload Image(s)"));
        assertTrue(ShadowToast.showedToast("Upload failed for p1_" + names + ".jpg"));
        assertFalse(page.isFinishing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnPost).getVisibility());
        assertTrue(mapper().scan(Pages.class, new DynamoDBScanExpression()).isEmpty());
    }

    @Test
    public void aFailedVideoUploadKeepsTheDraftUntilItIsPostedAgain() throws Exception {
        pick(R.id.addimage, media(PNG_A, ".png"));
        Uri video = pick(R.id.addvideo, media(MP4, ".mp4"));
        File file = new File(video.getPath());
        // Moving the video file away makes only its upload fail. Moving it back lets a second
        // click on post finish the page, with the video as the message's last item.
        file.renameTo(new File(file.getPath() + ".away"));

        post(title, "text");
        waitUntil("the video's failure", () -> ShadowToast.showedToast("Upload failed for v1_" + names + ".mp4"));
        assertFalse(page.isFinishing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnPost).getVisibility());

        new File(file.getPath() + ".away").renameTo(file);
        page.findViewById(R.id.btnPost).performClick();
        waitUntil("the post done", page::isFinishing);
        assertArrayEquals(bytes(video), object("v1_" + names + ".mp4"));
        assertTrue(mapper().scan(Pages.class, new DynamoDBScanExpression()).get(0).getM_message()
                .endsWith("videourl:v1_" + names + ".mp4"));
    }

    /** Copies a file to a new one the gallery serves. */
    private static Uri media(String source, String extension) throws IOException {
        // The extension on the temporary file is what makes getType report a video or a picture.
        // REPLACE_EXISTING is needed because createTempFile has already created the empty target.
        File file = File.createTempFile("media", extension);
        Files.copy(Paths.get(source), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.parse("content://" + MEDIA + file.getAbsolutePath());
    }

    /** Taps a picker button and answers the picker it starts with the Uri. */
    private Uri pick(int button, Uri uri) {
        page.findViewById(button).performClick();
        // The click must have started an activity for a result, otherwise this line throws a
        // NullPointerException. The picker is answered with RESULT_OK and the Uri as data.
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** A finger down on the view, moved right by dx, then up. */
    private static void touch(View view, float dx) {
        // All three events share one timestamp and keep y at 10. Only x moves, from 10 to 10 + dx.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
    }

    private void post(String title, String text) {
        ((EditText) page.findViewById(R.id.title)).setText(title);
        ((EditText) page.findViewById(R.id.message)).setText(text);
        page.findViewById(R.id.btnPost).performClick();
    }

    private static byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(Paths.get(uri.getPath()));
    }

    /** The object's bytes in the bucket, or null when it is not there. */
    private static byte[] object(String name) throws IOException {
        try {
            return s3().getObject(Constants.BUCKET_NAME, Constants.STORAGEPATH + name).getObjectContent().readAllBytes();
        } catch (AmazonS3Exception e) {
            // Only a 404 counts as absent. Any other S3 error fails the test instead of reading as
            // a missing object.
            assertEquals(404, e.getStatusCode());
            return null;
        }
    }
}
