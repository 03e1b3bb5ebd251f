/*
 * Drives a page's share button twice through Robolectric, first with no app that takes a JPEG send
 * and then after registering one. Each click is expected to insert one screenshot row through the
 * content resolver. Only the second click is expected to start a chooser, and that chooser wraps
 * an ACTION_SEND of type image/jpeg.
 */
package com.brivitec.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

public class ShareTest extends AppTestCase {

    @Test
    public void sharingSavesAScreenshotAndOffersTheAppsThatTakeIt() throws Exception {
        signIn("reader@mail.example", "READER", "GLOBAL");
        mapper().save(newPage("SEA VIEW", "textbox:1:Hello"));
        PageFullViewActivity page = openPage();
        View share = page.findViewById(R.id.sharebutton);
        waitForTasks();
        // The list is read once, before any click, and the size checks after each click read this
        // same list of recorded inserts.
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(page.getContentResolver()).getInsertStatements();

        share.performClick();
        waitForTasks();
        assertEquals(1, saved.size());
        // With no app able to take the send, the screenshot is still inserted but no chooser
        // starts.
        assertNull(shadowOf(page).getNextStartedActivity());

        installApp("org.example.messenger", new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        share.performClick();
        waitForTasks();

        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(2, saved.size());
        // Index 1 is the insert made by the second click.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.get(1).getUri());
        assertEquals("image/jpeg", saved.get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /** Installs an app of the package that takes the intent. */
    private static void installApp(String packageName, Intent intent) {
        // Registers the match with the shadow package manager of the application context, under an
        // activity named after the package.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        shadowOf(AboutMeApp.getAboutMeContext().getPackageManager()).addResolveInfoForIntent(intent, app);
    }
}
