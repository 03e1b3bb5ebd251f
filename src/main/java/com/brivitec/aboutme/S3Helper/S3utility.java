/*
 * Moves media between the bucket named in Constants and the device. The constructor builds the
 * static client that getFile and uploadFile share and that Destroy shuts down, so transfers need a
 * constructed instance first. Each transfer blocks its caller, catches and logs any exception, and
 * posts the outcome to the listener on the main looper, passing the object name on success and on
 * failure alike.
 */
package com.brivitec.aboutme.S3Helper;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.brivitec.aboutme.AboutMeApp;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Media transfer between the bucket of Constants and the device: objects are stored under
 * STORAGEPATH + name and fetched into Pictures/AboutMeApp/name on external storage. Calls block
 * the calling thread; their listeners are told on the main thread.
 */
public class S3utility {

    /**
     * One client for the whole class: each new S3utility replaces it, and Destroy clears it.
     */
    private static AmazonS3Client sS3 = null;

    /**
     * Sets up the S3 client with the shared Cognito credentials; Destroy releases it.
     */
    public S3utility() {
        sS3 = AmazonClientManager.atEndpoint(
                new AmazonS3Client(AmazonClientManager.getProviderInstance()), R.string.s3_endpoint);
    }

    public static void getFile(ResultListener<String> resultListener, String name) {
        boolean result = false;
        try {
            File folder = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "AboutMeApp");
            // The result of mkdirs is not checked: an existing folder is fine, and a folder that
            // cannot be made makes the output stream throw, so the download is reported as failed.
            folder.mkdirs();
            S3Object object = sS3.getObject(Constants.BUCKET_NAME, Constants.STORAGEPATH + name);
            InputStream in = object.getObjectContent();
            OutputStream out = new FileOutputStream(new File(folder, name));
            // Both streams are closed even if the copy throws. A failing close also lands in the
            // catch, so result becomes true only after the copy and both closes finish.
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            result = true;
        } catch (Exception e) {
            Log.e("S3utility", "download failed: " + name, e);
        }
        tell(resultListener, name, result);
    }

    /**
     * Reads the whole content into memory before the put, so a 3 MB picture is held as a 3 MB byte
     * array. Returns the same result it posts to the listener.
     */
    public static boolean uploadFile(ResultListener<String> resultListener, String name, Uri uri) {
        boolean result = false;
        try {
            InputStream in = AboutMeApp.getAboutMeContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try {
                copy(in, content);
            } finally {
                in.close();
            }
            ObjectMetadata metadata = new ObjectMetadata();
            // Gives the client the exact length up front, which it cannot learn from a bare
            // stream.
            metadata.setContentLength(content.size());
            sS3.putObject(Constants.BUCKET_NAME, Constants.STORAGEPATH + name,
                    new ByteArrayInputStream(content.toByteArray()), metadata);
            result = true;
        } catch (Exception e) {
            Log.e("S3utility", "upload failed: " + name, e);
        }
        tell(resultListener, name, result);
        return result;
    }

    /**
     * A second call finds sS3 null and does nothing. Afterwards both transfers throw on the null
     * client, which the catch reports as a failure, until a new S3utility is built.
     */
    public static void Destroy() {
        if (sS3 != null)
            sS3.shutdown();
        sS3 = null;
    }

    /**
     * Copies in 8 KB chunks until read returns -1; closing is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    /**
     * Posting through a main-looper Handler makes the listener run on the main thread even when
     * the transfer ran on a worker. The listener is called without a null check, so it must not be
     * null.
     */
    private static void tell(final ResultListener<String> resultListener, final String name, final boolean result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result)
                    resultListener.onResultsSucceded(name);
                else
                    resultListener.onResultsFail(name);
            }
        });
    }
}
