/*
 * Opens, without any sign-in, a page whose message mixes a text, a picture and a video stored in
 * the bucket, a picture missing from the bucket, and a path that leaves the app's media folder. It
 * then checks what PageFullViewActivity shows. Fetched media are copied into the folder returned
 * by local, and the test compares those copies byte for byte with the uploads. The picture sizes
 * are chosen so that a bitmap width identifies which file was shown.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.S3Helper.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.imageio.ImageIO;

public class PageReadTest extends AppTestCase {

    @Test
    public void aGuestOnAFreshDeviceSeesTheTextsPicturesVideoAndCountsOfAPage() throws Exception {
        User author = new User();
        author.setM_id(AUTHOR);
        author.setM_reputation(new HashSet<>(Arrays.asList("fan1@mail.example", "fan2@mail.example")));
        mapper().save(author);
        // nanoTime makes the bucket names new on each run.
        String id = "SEA VIEW#2024-05-01#" + System.nanoTime();
        // A width of 7 identifies the page picture and a width of 9 the author photo, because the
        // two files differ in width.
        File picture = png(7, 5), photo = png(9, 9), video = new File("src/main/res/raw/loading_animation.mp4");
        s3().putObject(Constants.BUCKET_NAME, Constants.STORAGEPATH + "p1_" + id + ".jpg", picture);
        s3().putObject(Constants.BUCKET_NAME, Constants.STORAGEPATH + "v1_" + id + ".mp4", video);
        // p2 is not in the bucket; ../outside.png names a device file outside the app's folder
        local("").mkdirs();
        Files.copy(picture.toPath(), local("../outside.png").toPath());
        Pages page = newPage("SEA VIEW", "textbox:1:Hello: world#;pictureurl:p1_" + id + ".jpg#;videourl:v1_" + id
                + ".mp4#;pictureurl:p2_" + id + ".jpg#;pictureurl:../outside.png");
        page.setM_authorPhoto(Uri.fromFile(photo).toString());
        page.setM_dislike("2");
        mapper().save(page);
        // No local copy exists beforehand, so the copy found later must come from the fetch.
        assertFalse(local("p1_" + id + ".jpg").exists());

        PageFullViewActivity view = openPage();
        LinearLayout board = view.findViewById(R.id.messageboard);
        ImageView shown = (ImageView) board.getChildAt(2);
        ShadowVideoView played = shadowOf((VideoView) board.getChildAt(3));
        // Waits for all four effects at once: the video started, exactly one failed download
        // logged, the picture shown and the follower count filled in.
        waitUntil("the media fetched", () -> played.getCurrentVideoState() == ShadowVideoView.START
                && ShadowLog.getLogsForTag("Image DownLoad failed :").size() == 1
                && width(shown) == 7 && text(view, R.id.tvfollowcount).length() > 0);

        assertEquals("Sea View", text(view, R.id.title));
        assertEquals("Jane Author", text(view, R.id.authorname));
        assertEquals(9, width(view.findViewById(R.id.authorphoto)));
        // Only the "textbox:1:" prefix is removed, so a colon inside the text survives.
        assertEquals("Hello: world", ((TextView) board.getChildAt(1)).getText().toString());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(local("p1_" + id + ".jpg").toPath()));
        assertEquals(Uri.fromFile(local("v1_" + id + ".mp4")).toString(), played.getVideoURIString());
        // The failed download is logged under this tag with the missing object's name, and no
        // local file is created for it.
        assertEquals("p2_" + id + ".jpg", ShadowLog.getLogsForTag("Image DownLoad failed :").get(0).msg);
        assertFalse(local("p2_" + id + ".jpg").exists());
        // Neither the missing picture nor the path outside the folder is loaded, so both views
        // keep a gray background.
        assertEquals(Color.GRAY, ((ColorDrawable) board.getChildAt(4).getBackground()).getColor());
        assertEquals(Color.GRAY, ((ColorDrawable) board.getChildAt(5).getBackground()).getColor());
        assertEquals("1", text(view, R.id.tvlikecount));
        assertEquals("2", text(view, R.id.tvdislikecount));
        // The follower count is the size of the author's reputation set, which holds two entries
        // here.
        assertEquals("2", text(view, R.id.tvfollowcount));
        // Without a signed-in user, all four action buttons stay disabled.
        for (int button : new int[]{R.id.likebutton, R.id.dislikebutton, R.id.followauthor, R.id.sharebutton})
            assertFalse(view.findViewById(button).isEnabled());
    }

    /** A file in the folder where the app keeps the media it fetched. */
    private static File local(String name) {
        // The AboutMeApp folder inside the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AboutMeApp/" + name);
    }

    private static File png(int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        // Writes a black image of the given size as a PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static int width(ImageView view) {
        // Throws ClassCastException if the view does not show a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static String text(PageFullViewActivity view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
