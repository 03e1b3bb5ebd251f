/*
 * Shows one page in two modes, chosen by whether the Pages extra carries a message: composing a
 * new page from text boxes, gallery or camera images and videos, or reading a posted page with
 * like, dislike, follow and share actions. In reading mode, onStart parses the stored message
 * string into text, image and video views. Each media file comes from a local folder, or is queued
 * for download through S3utility when it is missing. Every network step runs as a PageFullViewTask
 * keyed by a DBUpdateReQuestCode: doInBackground does the work, and onPostExecute updates counts,
 * toasts and buttons on the UI thread. Posting writes the page through DynamoDBManagerBooks while
 * the image and video uploads run, and the listeners count both down so the screen closes once the
 * post and the uploads have reported success. The media counts, tag numbers, upload maps and the
 * naming scheme in the message string are state that the compose, post and upload paths must keep
 * consistent.
 */
package com.brivitec.aboutme;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerBooks;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.S3Helper.S3utility;
import com.brivitec.aboutme.Utils.SwipeDismissTouchListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

/**
 * Keeps every view reference and all draft state in fields, so the anonymous click listeners, the
 * task and the result listeners below read and change them directly on this activity instance.
 */
public class PageFullViewActivity extends Activity {

    ///////////////////////////////// Attributes /////////////////////////////////////////////
    private TextView                m_txtAuthorName;
    private EditText                m_txtTitle;
    private EditText                m_txtMessage;
    private Button                  m_btnPost;
    private ImageView 	            m_imgAuthorPhoto;
    /**
     * The page being shown or composed, read from the intent in onCreate; a null message marks
     * compose mode, and the post handler fills its author, date and title before saving.
     */
    private Pages				    m_page;
    /**
     * Author photo decoded on the background thread by the DOWNLOAD_IMAGE_AUTHOR branch and
     * applied in onPostExecute; if it is still null there, the default user drawable is shown
     * instead.
     */
    private Bitmap                  m_photo = null;
    private Bitmap                  mmessagePhoto = null;
    private ProgressDialog          mProgressDialog;
    private ImageButton             m_likeButton;
    private ImageButton             m_dislikeButton;
    private ImageButton             m_followButton;
    private ImageButton             m_shareButton;
    private TextView                m_likecount;
    private TextView                m_dislikecount;
    private TextView                m_followcount;
    private HorizontalScrollView    mInsertScrollView;
    private LinearLayout            mmessageBoard;
    private ImageView               mInsertButton;
    private int                     maudioCount;
    private ImageButton             maddtextbutton;
    private ImageButton             maddImagebutton;
    private ImageButton             maddVideobutton;
    private ImageButton             maddAudiobutton;
    private ImageButton             maddCamerabutton;
    /**
     * Number of images in the draft. It caps adds at three, drops on a swipe or a finished upload,
     * and must be zero before the post can close the screen. It is static, so every instance
     * shares it, which is why onCreate resets it.
     */
    private static int              mimageCount = 0;
    /**
     * Tag for text boxes: the message box takes the starting value 1, and each added box bumps it
     * first, so the first added box is tagged 2.
     */
    private int                    mtextCount = 1;
    /**
     * Number of videos in the draft, capped at two, with the same count-down role as mimageCount;
     * also static and reset in onCreate.
     */
    private static int              mvideoCount = 0;
    /**
     * The numbers in the media tags. They only grow, so a medium added after a swipe takes no tag
     * of one still in the draft.
     */
    private int                     mimageTag = 0;
    private int                     mvideoTag = 0;
    /**
     * File URI of the camera output, set before the capture intent starts and read back by the
     * requestCode 2 branch of onActivityResult, since that branch does not read the result intent.
     */
    private Uri                     mCurrentPhotoPath;
    private boolean                 isPostSuccessful = true;
    private S3utility               mfileTransferUtility;
    /**
     * Set at the end of onStart so the stored message becomes views once; onStart runs again each
     * time the activity returns from a picker or the camera.
     */
    private boolean                 misLoaded = false;
    /**
     * Maps a draft video tag such as "v1_.mp4" to its content URI. The upload loop and the post's
     * message text both derive the stored name from this same tag.
     */
    HashMap<String,Uri> muploadVideoUrl;
    /**
     * Maps a draft image tag such as "p1_" to its source URI, a content URI from the gallery or
     * the camera's file URI.
     */
    HashMap<String,Uri> muploadImageUrl;
    /**
     * Names still to fetch. onStart pushes one name per missing image and starts one
     * DOWNLOAD_IMAGE task for each push, so each task pops one name.
     */
    Stack<String> mDownloadImageUrl;
    /**
     * Same queue for missing videos, drained by DOWNLOAD_VIDEO tasks one name per task.
     */
    Stack<String> mDownloadVideoUrl;
    /**
     * Maps a stored media name to its placeholder view, so a download listener finds the view for
     * the name it reports, whatever order the downloads finish in.
     */
    private HashMap<String,ImageView> mcurrentImageView;
    private HashMap<String,VideoView> mcurrentVideoView;
   ///////////////////////////////// Runnable Task ///////////////////////////////////////////////////////////////

    private class PageFullViewTask extends AsyncTask<DBUpdateReQuestCode, Void, DynamoDBManagerTaskResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The social buttons are disabled when a task starts and enabled again in its
            // onPostExecute, so a tap cannot queue another request while this one is pending.
            m_likeButton.setEnabled(false);
            m_dislikeButton.setEnabled(false);
            m_followButton.setEnabled(false);
            m_shareButton.setEnabled(false);

        }

        @Override
        protected DynamoDBManagerTaskResult doInBackground(DBUpdateReQuestCode... code) {
            // result stays empty unless a branch sets a message or a value. onPostExecute treats
            // an empty result as success for like and dislike, and as nothing to show for uploads
            // and counts.
            DynamoDBManagerTaskResult result = new DynamoDBManagerTaskResult();
            result.setTableStatus("ACTIVE");
            result.setTaskType(code[0]);
            result.result = "";

            if(code[0] == DBUpdateReQuestCode.GET_FOLLOWCOUNT)
            {
                // The follower count is the size of the author's reputation set; with no user or
                // no set, result stays empty and the label keeps its old text.
                User user = DynamoDBManagerUsers.getUser(m_page.getM_authorID());
                if(user != null && user.getM_reputation() != null)
                {
                    result.setResult(String.valueOf(user.getM_reputation().size()));
                }

            }

            else if(code[0] == DBUpdateReQuestCode.DOWNLOAD_IMAGE)
            {
                try {
                    // Pops a name pushed by onStart; getFile reports back through
                    // ImageDownloadListner, which uses the name to find the view.
                    String path = mDownloadImageUrl.pop();
                    S3utility.getFile(new ImageDownloadListner(), path);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();

                }
            }

            else if(code[0] == DBUpdateReQuestCode.DOWNLOAD_VIDEO)
            {
                try {
                    String path = mDownloadVideoUrl.pop();
                    S3utility.getFile(new VideoDownloadListner(), path);

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();

                }
            }


            else if(code[0] == DBUpdateReQuestCode.DOWNLOAD_IMAGE_AUTHOR)
            {
                // Reads the photo straight from the author's URL; any exception leaves m_photo
                // null, and onPostExecute then shows the default drawable.
                String url =  m_page.getM_authorPhoto();
                try {
                    InputStream stream = new URL(url).openStream();
                    m_photo = BitmapFactory.decodeStream(stream);
                    stream.close();

                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();

                }

            }

            else if(code[0] == DBUpdateReQuestCode.UPLOADVIDEO)
            {
               // Strips the text after the last '#' but keeps the '#': a title "TRIP#D#U7" becomes
               // "TRIP#D#". The post handler builds message names with the same steps, so uploaded
               // keys match the names a reader later looks up.
               String unqIDext = m_page.getM_title();
                String ext1 = unqIDext.substring(unqIDext.lastIndexOf('#') + 1);
                unqIDext = unqIDext.replace(ext1,"");

                for(String key:muploadVideoUrl.keySet())
                {
                    Uri itemuri = muploadVideoUrl.get(key);
                    // Splits the tag at its first '.': "v1_.mp4" gives ext ".mp4" and key "v1_",
                    // so the upload name is "v1_" + "TRIP#D#" + the user's unique id + ".mp4".
                    String ext = key.substring(key.indexOf('.'));
                    key = key.replace(ext,"");

                    try {
                        // A false return stops the loop at that video and returns a message, which
                        // onPostExecute shows as a toast before dismissing the dialog; an
                        // exception returns a different message the same way.
                        if(S3utility.uploadFile(new VideoUploadListner(),key+unqIDext+AboutMeApp.getPreferences().getUserUniquegplusid()+ext,itemuri) == false) {
                            result.result = "Failed to upload Video(s)";
                            PageFullViewActivity.this.isPostSuccessful = false;
                            return result;
                        }
                    } catch (Exception e) {
                        Log.e("Error", e.getMessage());
                        e.printStackTrace();
                        result.result = "Failed to upload page";
                        return result;
                    }
               }
            }

            else if(code[0] == DBUpdateReQuestCode.UPLOADIMAGE)

            {   String unqIDext = m_page.getM_title();
                // Same title stripping as the video branch, applied to images.
                String ext1 = unqIDext.substring(unqIDext.lastIndexOf('#') + 1);
                unqIDext = unqIDext.replace(ext1,"");

                for(String key:muploadImageUrl.keySet())
               {
                   Uri itemuri = muploadImageUrl.get(key);
                   try {

                       // Image tags carry no extension, so every image name ends in ".jpg": tag
                       // "p2_" with title "TRIP#D#U7" gives "p2_TRIP#D#" + unique id + ".jpg".
                       if(S3utility.uploadFile(new ImageUploadListner(),key+unqIDext+AboutMeApp.getPreferences().getUserUniquegplusid()+".jpg",itemuri) == false) {
                           result.result = "Failed to upload Image(s)";
                           PageFullViewActivity.this.isPostSuccessful = false;
                           return result;
                       }
                   } catch (Exception e) {
                       Log.e("Error", e.getMessage());
                       e.printStackTrace();
                       result.result = "Failed to upload page";
                       return result;
                   }
               }
            }

            else if(code[0] == DBUpdateReQuestCode.SET_LIKE)
            {
                User user = DynamoDBManagerUsers.getUser(AboutMeApp.getPreferences().getUserId());
                if(user != null)
                {
                    if(user.getM_likedPageIDs() == null)
                    {
                        user.setM_likedPageIDs(new HashSet<String>());
                    }
                    // Likes are keyed by page ID and full stored title joined by '#', so each user
                    // can like a page once; a repeat only sets the message shown as a toast.
                    if(user.getM_likedPageIDs().contains(m_page.getM_pageID()+"#"+m_page.getM_title())){
                        result.result = "You liked this page before";
                    }
                    else {
                        user.getM_likedPageIDs().add(m_page.getM_pageID()+"#"+m_page.getM_title());
                        // The user's liked set is saved first. Then the page's like count string
                        // is parsed, incremented and written back with the user added to the
                        // likers: "4" becomes "5", and result.count carries "5" to the label.
                        DynamoDBManagerUsers.insert(user, "Users");
                        Integer count = Integer.valueOf(m_page.getM_likes());
                        count++;
                        m_page.setM_likes(count.toString());
                        result.setCount(count.toString());
                        m_page.getM_likers().add(user.getM_id());
                        DynamoDBManagerBooks.update(m_page);
                    }

                }
            }

            else if(code[0] == DBUpdateReQuestCode.SET_DISLIKE)
            {
                User user = DynamoDBManagerUsers.getUser(AboutMeApp.getPreferences().getUserId());
                if(user != null)
                {
                    if(user.getM_disLikedPageIDs() == null)
                    {
                        user.setM_disLikedPageIDs(new HashSet<String>());
                    }
                    // Same once-per-user rule as SET_LIKE, using the disliked set; the page's
                    // dislike count goes up by one, but no list of dislikers is kept.
                    if(user.getM_disLikedPageIDs().contains(m_page.getM_pageID()+"#"+m_page.getM_title())){
                        result.result = "You disLiked the page before";
                    }
                    else {
                        user.getM_disLikedPageIDs().add(m_page.getM_pageID() + "#" + m_page.getM_title());
                        DynamoDBManagerUsers.insert(user, "Users");
                        Integer count = Integer.valueOf(m_page.getM_dislike());
                        count++;
                        m_page.setM_dislike(count.toString());
                        result.setCount(count.toString());
                        DynamoDBManagerBooks.update(m_page);
                    }

                }
            }

            else if(code[0] == DBUpdateReQuestCode.SET_FOLLOW)
            {
                // The count read right after starting the update goes into result;
                // UpdateUserListener asks for it again once the update reports success.
                DynamoDBManagerUsers.ThreadUpdateFollowList(m_page.getM_authorID(),new UpdateUserListener(),getApplicationContext(),false);
                User user = DynamoDBManagerUsers.getUser(m_page.getM_authorID());
                if(user != null && user.getM_reputation() != null)
                {
                    result.setResult(String.valueOf(user.getM_reputation().size()));
                }

            }

            else if(code[0] == DBUpdateReQuestCode.SET_SHARE)
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                // The screenshot is saved into the media store so the share intent can carry it as
                // a content URI.
                Bitmap image = takeScreenShot();
                Uri screenshotUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), image, "title", null));
                List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
                // Picks the first handler whose package or activity name contains a fixed package
                // string; only that match gets the title, text and image extras and a target
                // package. With no match, the chooser receives the intent carrying only its MIME
                // type.
                if (!resInfo.isEmpty()){
                    for (ResolveInfo info : resInfo) {
                        if (info.activityInfo.packageName.toLowerCase().contains("com.whatsapp") || info.activityInfo.name.toLowerCase().contains("com.whatsapp") ){
                            // The part of the stored title before the first '#' is the title as
                            // typed, without its date and author suffix.
                            share.putExtra(Intent.EXTRA_TITLE, m_page.getM_title().toString().substring(0,m_page.getM_title().indexOf('#')));
                            share.putExtra(Intent.EXTRA_TEXT,m_page.getM_title().toString().substring(0,m_page.getM_title().indexOf('#')) + "\nShared from \nhttps://play.google.com/store/apps/details?id=com.brivitec.aboutme");
                            share.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                            share.setPackage(info.activityInfo.packageName);
                            break;
                        }
                    }
                    startActivity(Intent.createChooser(share,"Select"));
                }
            }


            return result;
        }


        @Override
        protected void onPostExecute(DynamoDBManagerTaskResult result) {

            // The buttons come back only for a signed-in user, matching the disabling in onCreate
            // when the user ID is empty.
            if(!AboutMeApp.getPreferences().getUserId().isEmpty()) {
                m_likeButton.setEnabled(true);
                m_dislikeButton.setEnabled(true);
                m_followButton.setEnabled(true);
                m_shareButton.setEnabled(true);

            }
            if(result.getTaskType() == DBUpdateReQuestCode.GET_FOLLOWCOUNT) {
                if(result.result.length() != 0) {
                    m_followcount.setText(result.result);
                }
            }
            else if(result.getTaskType() == DBUpdateReQuestCode.UPLOADVIDEO)
            {
                // tableStatus is set to "ACTIVE" for every task, so this test turns on result: a
                // non-empty one means the upload loop stopped, and its message is shown and the
                // dialog closed.
                if (result.getTableStatus().length() != 0 && result.result.length() != 0) {
                    Toast.makeText(getApplicationContext(), result.result, Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                }
            }

            else if(result.getTaskType() == DBUpdateReQuestCode.UPLOADIMAGE)
            {
                if (result.getTableStatus().length() != 0 && result.result.length() != 0) {
                    Toast.makeText(getApplicationContext(), result.result, Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();

                }
            }

            else if(result.getTaskType() == DBUpdateReQuestCode.DOWNLOAD_IMAGE_AUTHOR)
            {
                if (result.getTableStatus().length() != 0) {
                    if (m_photo != null) {
                        m_imgAuthorPhoto.setImageBitmap(m_photo);
                    }
                    else {
                        m_imgAuthorPhoto.setImageResource(R.drawable.user);
                    }
                }
            }

            else if(result.getTaskType() == DBUpdateReQuestCode.SET_LIKE) {
                // A non-empty result is the "liked before" message; otherwise the count from
                // result.count replaces the label.
                if (result.getTableStatus().length() != 0 && result.result.length() != 0) {
                    Toast.makeText(getApplicationContext(), result.result, Toast.LENGTH_SHORT).show();
                } else {
                    m_likecount.setText(result.getCount());
                }
            }
            else if(result.getTaskType() == DBUpdateReQuestCode.SET_DISLIKE) {
                if (result.getTableStatus().length() != 0 && result.result.length() != 0) {
                    // Same handling as SET_LIKE, with the dislike label.
                    Toast.makeText(getApplicationContext(), result.result, Toast.LENGTH_SHORT).show();
                }
                else {
                    m_dislikecount.setText(result.getCount());
                }
            }
            else if(result.getTaskType() == DBUpdateReQuestCode.SET_FOLLOW)
            {
                // An empty result means the author or the reputation set was not found, and the
                // follower label keeps its text.
                if(result.result.length() != 0) {
                    m_followcount.setText(result.result);
                }
            }
            else if(result.getTaskType() == DBUpdateReQuestCode.SET_SHARE)
            {

            }

            }

    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////// Listeners For Threading //////////////////////////////////////////////

    private class PostPageListener implements ResultListener<Boolean> {

        /**
         * Reports on the page write started by the post button. Success closes the screen only if
         * both upload counts are already zero; otherwise the last upload listener closes it.
         */
        @Override
        public void onResultsSucceded(Boolean result)
        {

            finishIfUploadsDone();

            Toast.makeText(getApplicationContext(), "Page Posted Successfully", Toast.LENGTH_SHORT).show();

        }


        @Override
        public void onResultsFail(Boolean result)
        {
            // On failure the dialog closes and the post button returns, so the draft stays on
            // screen and can be posted again.
            mProgressDialog.dismiss();
            m_btnPost.setVisibility(View.VISIBLE);
            Toast.makeText(getApplicationContext(), "Page Post UnSuccessful", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The post is complete once both the image and the video count are at zero: the dialog goes and
     * the screen closes.
     */
    private void finishIfUploadsDone()
    {
        // With two images and one video, the counts go from 2,1 to 1,1 to 0,1 to 0,0. Only the
        // call that sees 0,0 closes the screen, whether it comes from an upload listener or from
        // the post listener.
        if(mimageCount == 0 && mvideoCount == 0)
        {
            mProgressDialog.dismiss();
            finish();
        }
    }

    /**
     * Reports the follow-list update that the SET_FOLLOW branch starts.
     */
    private class UpdateUserListener implements ResultListener<Boolean>
    {
        @Override
        public void onResultsSucceded(Boolean result)
        {
            Toast.makeText(getApplicationContext(), "Added successfully", Toast.LENGTH_SHORT).show();
            // SET_FOLLOW read the count before this update ran (it waits behind that task on
            // AsyncTask's serial executor), so the count shown was the old one: read it again.
            new PageFullViewTask().execute(DBUpdateReQuestCode.GET_FOLLOWCOUNT);
        }


        @Override
        public void onResultsFail(Boolean result)
        {
            Toast.makeText(getApplicationContext(), "User not found or you already follow", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Success reports the stored name. Failure shows that name and brings back the post button,
     * but leaves mimageCount unchanged, so the screen stays open.
     */
    private class ImageUploadListner implements ResultListener<String> {

        @Override
        public void onResultsSucceded(String name)
        {
            // Each successful upload decrements the shared count.
            mimageCount--;
            finishIfUploadsDone();
        }

        @Override
        public void onResultsFail(String name)
        {
            Toast.makeText(getApplicationContext(), "Upload failed for " + name , Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            m_btnPost.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors ImageUploadListner for videos, counting down mvideoCount instead.
     */
    private class VideoUploadListner implements ResultListener<String> {

        @Override
        public void onResultsSucceded(String name)
        {
            mvideoCount--;
            finishIfUploadsDone();
        }

        @Override
        public void onResultsFail(String name)
        {
            Toast.makeText(getApplicationContext(), "Upload failed for " + name , Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            m_btnPost.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Plays a downloaded video in the placeholder that onStart registered under its name; a name
     * with no registered view is ignored.
     */
    private class VideoDownloadListner implements ResultListener<String> {

        @Override
        public void onResultsSucceded(String name)
        {
            if(mcurrentVideoView.containsKey(name)) {
                // The path is rebuilt as the public Pictures folder plus "/AboutMeApp/" plus the
                // name, the same folder onStart checks before queuing the download.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()+"/AboutMeApp/"+name);
                Uri uri = Uri.fromFile(file);
                // Resource 0 clears the gray placeholder background so the video surface shows.
                mcurrentVideoView.get(name).setBackgroundResource(0);
                mcurrentVideoView.get(name).setVideoURI(uri);
                mcurrentVideoView.get(name).start();
                mmessageBoard.requestLayout();
            }

        }

        @Override
        public void onResultsFail(String name)
        {
            Log.e("Video DownLoad failed :" , name);

        }
    }

    private class ImageDownloadListner implements ResultListener<String> {

        @Override
        public void onResultsSucceded(String name)
        {
            // Same lookup as for videos; the image is decoded downsampled by decodeUri, and if
            // decoding throws, the view keeps its placeholder image.
            if(mcurrentImageView.containsKey(name)) {
                Uri uri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()+"/AboutMeApp/"+name));
                // Color 0 is transparent, which removes the gray placeholder behind the image.
                mcurrentImageView.get(name).setBackgroundColor(0);
                try
                {
                    mcurrentImageView.get(name).setImageBitmap(decodeUri(uri));
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mcurrentImageView.get(name).setAlpha(1.0f);
                mmessageBoard.requestLayout();
            }

        }

        @Override
        public void onResultsFail(String name)
        {
            Log.e("Image DownLoad failed :" , name);

        }
    }


    //////////////////////////////////// Overridden Methods //////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        // The post button is visible only while composing before a post starts, so only then does
        // back ask for confirmation. In reading mode or during a post, the default handling runs,
        // and it closes through the finish override.
        if(m_btnPost.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PageFullViewActivity.this);

            // set dialog message
            alertDialogBuilder
                    .setMessage("Do you want to cancel editing?")
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            PageFullViewActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog mAlertDialog = alertDialogBuilder.create();

            // show it
            mAlertDialog.show();
        }
        else
        {
            super.onBackPressed();
        }

    }

    /**
     * Wires views and listeners, then reads the page from the intent and picks compose or reading
     * mode; the media views of a posted page are built later, in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mfileTransferUtility = new S3utility();
        setContentView(R.layout.activity_pagefullview);
        System.gc();
        // Counts and flags are reset here because the static counts would otherwise carry over
        // from an earlier instance of this activity.
        mimageCount = 0;
        maudioCount = 0;
        mvideoCount = 0;
        mtextCount = 1;
        misLoaded = false;
        mvideoCount = 0;

        m_txtTitle = (EditText) findViewById(R.id.title);
        m_txtMessage = (EditText) findViewById(R.id.message);
        // The message box takes the first text-box tag, so the boxes added later get higher
        // numbers.
        m_txtMessage.setTag(mtextCount);

        m_txtAuthorName = (TextView) findViewById(R.id.authorname);
        m_btnPost = (Button) findViewById(R.id.btnPost);
        m_imgAuthorPhoto = (ImageView) findViewById(R.id.authorphoto);
        m_shareButton = (ImageButton) findViewById(R.id.sharebutton);
        m_shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PageFullViewTask().execute(DBUpdateReQuestCode.SET_SHARE);
            }
        });
        m_likeButton = (ImageButton) findViewById(R.id.likebutton);
        m_dislikeButton = (ImageButton) findViewById(R.id.dislikebutton);
        m_followButton = (ImageButton) findViewById(R.id.followauthor);
        m_likecount = (TextView) findViewById(R.id.tvlikecount);
        m_likecount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Likes are stored as a string; the likers list opens only when the parsed count
                // is above zero.
                Integer count = Integer.parseInt( m_page.getM_likes());

                if(count > 0) {
                    Intent intent = new Intent(PageFullViewActivity.this, ListUsers.class);
                    ArrayList<String> data = new ArrayList<String>();
                    data.addAll(m_page.getM_likers());
                    intent.putExtra("FROM", "LIKERS");
                    intent.putStringArrayListExtra("LIKERS", data);
                    startActivity(intent);
                }

            }
        });
        m_dislikecount = (TextView) findViewById(R.id.tvdislikecount);
        m_followcount = (TextView) findViewById(R.id.tvfollowcount);
        mInsertScrollView = (HorizontalScrollView)findViewById(R.id.InsertScrollView);
        mmessageBoard = (LinearLayout) findViewById(R.id.messageboard);
        mInsertButton = (ImageView) findViewById(R.id.insertbutton);
        mInsertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Reveals the add buttons; nothing in this activity hides them again.
                    maddtextbutton.setVisibility(View.VISIBLE);
                    maddImagebutton.setVisibility(View.VISIBLE);
                    maddVideobutton.setVisibility(View.VISIBLE);
                    maddCamerabutton.setVisibility(View.VISIBLE);

            }
        });
        // Without a signed-in user, the social buttons start disabled, and onPostExecute only
        // enables them again when a user ID is set.
        if(AboutMeApp.getPreferences().getUserId().isEmpty()) {
            m_likeButton.setEnabled(false);
            m_dislikeButton.setEnabled(false);
            m_followButton.setEnabled(false);
            m_shareButton.setEnabled(false);

        }

        m_likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PageFullViewTask().execute(DBUpdateReQuestCode.SET_LIKE);
            }
        });

        m_dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PageFullViewTask().execute(DBUpdateReQuestCode.SET_DISLIKE);
            }
        });


        m_followButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new PageFullViewTask().execute(DBUpdateReQuestCode.SET_FOLLOW);
            }
        });

        m_btnPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both the message box and the title must be non-empty before anything is written
                // or uploaded.
                if(m_txtMessage.getText().toString().isEmpty() || m_txtTitle.getText().toString().isEmpty())
                {
                    Toast.makeText(getApplicationContext(), "Title or Content cannot be empty", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Hiding the button blocks a second post, and it also turns off the back
                    // confirmation in onBackPressed.
                    m_btnPost.setVisibility(View.GONE);
                    m_btnPost.invalidate();
                    mProgressDialog = ProgressDialog.show(PageFullViewActivity.this, "", "In Progress...");
                    m_page.setM_authorName(AboutMeApp.getPreferences().getUserDisplayname());
                    m_page.setM_authorPhoto(AboutMeApp.getPreferences().getUserProfilephoto());
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    m_page.setM_dateCreated(df.format(new Date()));
                    m_page.setM_authorID(AboutMeApp.getPreferences().getUserId());
                    // The stored title is the upper-cased title, the date and the author ID joined
                    // by '#': "Trip" becomes "TRIP#<date>#<id>". Reading mode and sharing show
                    // only the part before the first '#'.
                    m_page.setM_title(m_txtTitle.getText().toString().toUpperCase()+"#"+df.format(new Date()) + "#" + m_page.getM_authorID());
                    m_page.setM_pageID(m_page.getM_pageID());
                    m_page.getM_likers().add("reader@mail.example");
                    String messagetext = "";
                    // Builds the message from the board's children in screen order, separated by
                    // "#;", which onStart splits on when the page is read back.
                    for(int i=0; i < mmessageBoard.getChildCount();i++)
                    {
                        if(i!=0)
                            messagetext += "#;";

                        View child = mmessageBoard.getChildAt(i);
                        if(child instanceof EditText) {
                            // Text entries take the form "textbox:<tag>:<text>"; onStart keeps
                            // everything after the colon that follows the tag.
                            messagetext += "textbox:"+ child.getTag() + ":" + ((EditText) child).getText();
                        }
                        else if(child instanceof VideoView) {
                            // The name drops the tag's extension, and the tag keeps it: it is the
                            // key in muploadVideoUrl, and a post again after a failed upload
                            // splits it once more.
                            String ext = child.getTag().toString().substring(child.getTag().toString().indexOf('.'));
                            String tag = child.getTag().toString().replace(ext, "");
                            String unqIDext = m_page.getM_title();
                            String ext1 = unqIDext.substring(unqIDext.lastIndexOf('#') + 1);
                            unqIDext = unqIDext.replace(ext1, "");
                            // A tag "v1_.mp4" with the title "TRIP#D#U7" gives
                            // "videourl:v1_TRIP#D#" + unique id + ".mp4", the same name the
                            // UPLOADVIDEO loop uploads under.
                            messagetext += "videourl:"+ tag + unqIDext+AboutMeApp.getPreferences().getUserUniquegplusid()+ext;
                        }
                        else if(child instanceof ImageView) {
                            String unqIDext = m_page.getM_title();
                            String ext1 = unqIDext.substring(unqIDext.lastIndexOf('#') + 1);
                            unqIDext = unqIDext.replace(ext1, "");
                            // An image tag "p1_" gives "pictureurl:p1_TRIP#D#" + unique id +
                            // ".jpg", matching the UPLOADIMAGE key.
                            messagetext += "pictureurl:"+ child.getTag().toString() + unqIDext+AboutMeApp.getPreferences().getUserUniquegplusid()+".jpg";
                        }

                    }
                    m_page.setM_message(messagetext);
                    // The page write and the uploads run side by side; PostPageListener and the
                    // upload listeners together decide when the screen closes.
                    DynamoDBManagerBooks.ThreadPost(m_page, new PostPageListener(), getBaseContext(),false);
                    try {
                        // get() makes the handler wait until each task returns, so the video task
                        // starts only after the image loop has run; the upload results still
                        // arrive later through the listeners.
                        if(mimageCount!=0)
                            new PageFullViewTask().execute(DBUpdateReQuestCode.UPLOADIMAGE).get();
                        if(mvideoCount!=0)
                            new PageFullViewTask().execute(DBUpdateReQuestCode.UPLOADVIDEO).get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

       // A page with no message is a new draft: the author and social views are hidden, and the
       // screen stays in compose mode.
       if((m_page =  (Pages)getIntent().getSerializableExtra("activity_pagefullview")).getM_message() == null)
       {
           m_txtAuthorName.setVisibility(View.GONE);
           m_likeButton.setVisibility(View.GONE);
           m_dislikeButton.setVisibility(View.GONE);
           m_followButton.setVisibility(View.GONE);
           m_shareButton.setVisibility(View.GONE);
           m_imgAuthorPhoto.setVisibility(View.GONE);
       }
       else
       {

           // Reading mode shows only the first '#' part of the stored title, with each word
           // capitalised; it also locks the title and hides the post, insert and message controls.
           String titleParts[] = m_page.getM_title().split("#");
           m_txtTitle.setText(GetCamelFormattedText(titleParts[0].toString()));
           m_txtTitle.setEnabled(false);
           m_txtTitle.setFocusable(false);

           m_txtAuthorName.setText(GetCamelFormattedText(m_page.getM_authorName().toString()));
           m_txtAuthorName.setEnabled(false);
           m_btnPost.setVisibility(View.GONE);
           SpannableString content = new SpannableString(m_page.getM_likes());
           content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
           m_likecount.setText(content);
           m_dislikecount.setText(m_page.getM_dislike());
           mInsertScrollView.setVisibility(View.GONE);
           m_txtMessage.setVisibility(View.GONE);

       }

      // Only a posted page has an author photo and a follower count to fetch.
      if(m_page.getM_message() != null) {
          new PageFullViewTask().execute(DBUpdateReQuestCode.DOWNLOAD_IMAGE_AUTHOR);
          new PageFullViewTask().execute(DBUpdateReQuestCode.GET_FOLLOWCOUNT);
      }

        maddtextbutton = (ImageButton)findViewById(R.id.addtext);
        maddtextbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    mtextCount++;
                    EditText tv = new EditText(mmessageBoard.getContext());
                    tv.setTag(mtextCount);
                    tv.setTextColor(Color.WHITE);
                    mmessageBoard.addView(tv);
            }
        });

        maddImagebutton = (ImageButton)findViewById(R.id.addimage);
        maddImagebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 marks a gallery image in onActivityResult; a draft holds at most
                // three images, camera photos included.
                if(mimageCount < 3) {
                    final Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(Intent.createChooser(intent, ""), 0);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Cannot Added more than 3 Images", Toast.LENGTH_SHORT).show();
                }
            }
        });

        maddVideobutton = (ImageButton)findViewById(R.id.addvideo);
        maddVideobutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 marks a video; a draft holds at most two.
                if(mvideoCount < 2) {
                    final Intent intent = new Intent();
                    intent.setType("video/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(Intent.createChooser(intent, ""), 1);
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Cannot Added more than 2 Videos", Toast.LENGTH_SHORT).show();

                }
            }
        });

       maddCamerabutton =  (ImageButton)findViewById(R.id.addcamera);
        maddCamerabutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Camera photos share the three-image limit with gallery images.
                if(mimageCount >= 3) {
                    Toast.makeText(getApplicationContext(), "Cannot Added more than 3 Images", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        // The output file must exist before capture starts, so its URI can go out
                        // as EXTRA_OUTPUT and be kept in mCurrentPhotoPath for the result.
                        photoFile = createImageFile();
                        mCurrentPhotoPath = Uri.fromFile(photoFile);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("Camera failure", "file creation");

                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        // Request code 2 sends the result to the image branch, which reads the
                        // photo from mCurrentPhotoPath.
                        startActivityForResult(takePictureIntent, 2);
                    }
                }
            }
        });

        //google ad mob
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Builds a default ad request and loads it into the layout's ad view.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


    }


    /**
     * Upper-cases the first character and every character after a space, and lower-cases the rest:
     * "MY FIRST PAGE" becomes "My First Page". The input must not be empty, since charAt(0) throws
     * on an empty string.
     */
    private String GetCamelFormattedText(String input) {
        String result = "";
        char prevChar = ' ';
        char firstChar = input.charAt(0);
        result += Character.toUpperCase(firstChar);
        for (int i = 1; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            prevChar = input.charAt(i-1);
            if (prevChar == ' ') {
                result +=  Character.toUpperCase(currentChar);
            } else {
                result += Character.toLowerCase(currentChar);
            }
        }
        return result;

    }


    /**
     * The back dialog, default back handling and finishIfUploadsDone all close through here, so
     * the author bitmap is detached from its view and S3utility.Destroy() runs before the activity
     * ends.
     */
    @Override
        public void finish() {
            m_imgAuthorPhoto.setImageBitmap(null);
            S3utility.Destroy();
            super.finish();
        }

    /**
     * Builds the reading-mode views from the stored message once per instance; each "#;" segment
     * is matched case-insensitively by its prefix, and segments with no known prefix add nothing.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onStart() {
        super.onStart();
        if(!misLoaded && m_page.getM_message() != null) {

            String messagelist[] = m_page.getM_message().toString().split("#;");
            if (messagelist.length > 0) {
                for (String s : messagelist) {
                    // For "textbox:3:Hello", the search for ':' starts after the prefix, finds the
                    // colon after the tag, and the shown text is "Hello".
                    if (s.length() >= 8 && (s.substring(0, 8)).equalsIgnoreCase("textbox:")) {
                        TextView etv = new TextView(mmessageBoard.getContext());
                        String m = s.substring(s.indexOf(':', 8) + 1);
                        etv.setText(m);
                        etv.setEnabled(false);
                        etv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        etv.setTextColor(Color.WHITE);
                        mmessageBoard.addView(etv);
                    } else if (s.length() >= 11 && s.substring(0, 11).equalsIgnoreCase("pictureurl:")) {
                        ImageView iv = new ImageView(mmessageBoard.getContext());
                        iv.setLayoutParams(GetPictureLayout());
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        mmessageBoard.addView(iv);
                        String m = s.substring(s.indexOf(':', 0) + 1);
                        // getMediaFile gives null for a name that resolves outside the local media
                        // folder; that image gets only the placeholder and is never queued.
                        File mediaFile = getMediaFile(m);
                        Uri uri = mediaFile != null ? Uri.fromFile(mediaFile) : null;
                        if (uri == null) {
                            iv.setBackgroundColor(Color.GRAY);
                            iv.setImageResource(R.drawable.emptyimage);
                        } else if (IsFileAvailable(uri).length() == 0) {
                            iv.setBackgroundColor(Color.GRAY);
                            iv.setImageResource(R.drawable.emptyimage);
                            if (mDownloadImageUrl == null)
                                mDownloadImageUrl = new Stack<String>();
                            mDownloadImageUrl.push(m);
                            if (mcurrentImageView == null)
                                mcurrentImageView = new HashMap<String, ImageView>();
                            mcurrentImageView.put(m, iv);
                            new PageFullViewTask().execute(DBUpdateReQuestCode.DOWNLOAD_IMAGE);
                        } else {
                            iv.setImageURI(uri);
                        }

                    } else if (!s.contains("audiourl:") && s.length() >= 9 && (s.substring(0, 9)).equalsIgnoreCase("videourl:")) {
                        VideoView v = new VideoView(mmessageBoard.getContext());
                        mmessageBoard.addView(v);
                        MediaController controller = new MediaController(this);
                        controller.setAnchorView(v);
                        controller.setMediaPlayer(v);
                        v.setMediaController(controller);
                        v.setLayoutParams(GetVideoLayout());
                        String m = s.substring(s.indexOf(':', 0) + 1);
                        File mediaFile = getMediaFile(m);
                        Uri uri = mediaFile != null ? Uri.fromFile(mediaFile) : null;
                        // Videos follow the image rules: a rejected name leaves only the
                        // placeholder, and a missing file queues one DOWNLOAD_VIDEO task.
                        if (uri == null) {
                            v.setBackgroundResource(R.drawable.emptyimage);
                            v.setBackgroundColor(Color.GRAY);
                        } else if (IsFileAvailable(uri).length() == 0) {
                            v.setBackgroundResource(R.drawable.emptyimage);
                            v.setBackgroundColor(Color.GRAY);
                            if (mDownloadVideoUrl == null)
                                mDownloadVideoUrl = new Stack<String>();
                            mDownloadVideoUrl.push(m);
                            if (mcurrentVideoView == null)
                                mcurrentVideoView = new HashMap<String, VideoView>();
                            mcurrentVideoView.put(m, v);
                            new PageFullViewTask().execute(DBUpdateReQuestCode.DOWNLOAD_VIDEO);
                        } else {
                            v.setVideoURI(uri);
                        }

                    }
                }
            }
        }
        // Set on the first call in either mode, so later onStart calls skip the parse.
        misLoaded = true;
    }

    /**
     * Resolves a stored name inside Pictures/AboutMeApp/ and keeps it only if its canonical path
     * stays under that folder plus a separator: "p1_x.jpg" is kept, while "../p1_x.jpg" resolves
     * into Pictures and gives null, as does an IOException.
     */
    private File getMediaFile(String name)
    {
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "/AboutMeApp/");
        File file = new File(baseDir, name);
        try {
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            Log.e("Error", "media path " + name);
        }
        return null;
    }

    /**
     * Returns the URI's path when that file exists and an empty string when it does not; callers
     * test only the length.
     */
    private String IsFileAvailable(Uri contentUri)
    {
        String path ="";
        File f = new File(contentUri.getPath());
        if (f.exists())
        {
            path = contentUri.getPath();
        }
        return path;
    }

    /**
     * Creates an empty .jpg in the public Pictures folder with a timestamped "JPEG_" prefix;
     * createTempFile adds a unique part, so two photos taken in the same second still get separate
     * files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Returns the MIME subtype after the last '/', so "video/mp4" gives "mp4"; the resolver must
     * know the URI's type, since substring on a null type throws.
     */
    String getExtensionOfFile(Uri contentUri)
    {
        ContentResolver resolver = AboutMeApp.getAboutMeContext().getContentResolver();
            String mimeType = resolver.getType(contentUri);
            return mimeType.substring(mimeType.lastIndexOf('/')+1);
    }



    /**
     * Reads only the bounds first, then halves while both halves stay at least 200 px: 1600×1200
     * goes to 800×600, then 400×300, and stops because 150 is under 200, so it decodes with
     * inSampleSize 4 at 400×300. The stream is opened once for each pass.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);

        final int REQUIRED_SIZE = 200;

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    /**
     * Request codes come from the add buttons: 1 for a video, 0 for a gallery image, 2 for a
     * camera photo. Each accepted result adds a swipe-removable view to the board and records its
     * URI for upload under that view's tag.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                // Any result but RESULT_CANCELED adds the media, and its tag takes the next
                // number, so the first image is "p1_".
                if (resultCode != RESULT_CANCELED) {
                    // The count rises here and falls on a swipe or a finished upload, so it
                    // follows the videos in the draft for the cap and the close check.
                    mvideoCount++;
                    if (muploadVideoUrl == null)
                        muploadVideoUrl = new HashMap<String, Uri>();
                    VideoView v = new VideoView(mmessageBoard.getContext());
                    Uri selectedUri = data.getData();
                    String ext = getExtensionOfFile(selectedUri);
                    v.setVideoURI(selectedUri);
                    // The tag is "v" + the next number + "_." + the extension, such as "v2_.mp4";
                    // the extension is kept so the upload name and the message name can end with
                    // it.
                    v.setTag("v" + ++mvideoTag + "_." + ext);
                    muploadVideoUrl.put(v.getTag().toString(), selectedUri);
                    v.setLayoutParams(GetVideoLayout());
                    MediaController controller = new MediaController(this);
                    controller.setAnchorView(v);
                    controller.setMediaPlayer(v);
                    v.setMediaController(controller);
                    v.setOnTouchListener(new SwipeDismissTouchListener(v,
                            null,
                            new SwipeDismissTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(Object token) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(View view, Object token) {
                                    // A swipe removes the view, its upload entry keyed by its tag,
                                    // and its share of the count.
                                    if (view instanceof VideoView)
                                        mvideoCount--;
                                    String key = view.getTag().toString();
                                    muploadVideoUrl.remove(key);
                                    mmessageBoard.removeView(view);
                                }
                            }));
                    mmessageBoard.addView(v);
                    mmessageBoard.invalidate();
                }
                break;
            }

            case 0:
            case 2: {
                if (resultCode != RESULT_CANCELED) {
                    mimageCount++;
                    if (muploadImageUrl == null)
                        muploadImageUrl = new HashMap<String, Uri>();
                    ImageView iv = new ImageView(mmessageBoard.getContext());
                    // Image tags have no extension; ".jpg" is added when the upload name and the
                    // message name are built.
                    iv.setTag("p" + ++mimageTag + "_");
                    if (requestCode == 0) {
                        Uri selectedImageUri = data.getData();
                        try {
                            // Gallery images are shown downsampled, but the upload map keeps the
                            // original URI.
                            iv.setImageBitmap(decodeUri(selectedImageUri));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        muploadImageUrl.put(iv.getTag().toString(), selectedImageUri);
                    }
                    if(requestCode == 2)
                    {
                        // A camera photo is shown from the saved file URI without downsampling.
                        iv.setImageURI(mCurrentPhotoPath);
                        muploadImageUrl.put(iv.getTag().toString(), mCurrentPhotoPath);
                    }
                    iv.setLayoutParams(GetPictureLayout());
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    iv.setOnTouchListener(new SwipeDismissTouchListener(
                            iv,
                            null,
                            new SwipeDismissTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(Object token) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(View view, Object token) {
                                    if (view instanceof ImageView)
                                        mimageCount--;
                                    String key = view.getTag().toString();
                                    muploadImageUrl.remove(key);
                                    mmessageBoard.removeView(view);
                                }
                            }));
                    mmessageBoard.addView(iv);
                    mmessageBoard.invalidate();
                }
                break;
            }
          }
        }

    /**
     * Full screen width less 3 px, by half the screen height, centred, with 15 px above and below:
     * on a 1080×1920 screen the view is 1077×960.
     */
    private LinearLayout.LayoutParams GetVideoLayout()
    {
        DisplayMetrics displayMetrics = AboutMeApp.getAboutMeContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(displayMetrics.widthPixels - 3, displayMetrics.heightPixels / 2);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = 15;
        layoutParams.topMargin = 15;
        return layoutParams;
    }

    /**
     * Same size and margins as GetVideoLayout, so images and videos line up on the board.
     */
    private LinearLayout.LayoutParams GetPictureLayout()
    {
        DisplayMetrics displayMetrics = AboutMeApp.getAboutMeContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(displayMetrics.widthPixels - 3, displayMetrics.heightPixels / 2);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = 15;
        layoutParams.topMargin = 15;
        return layoutParams;
    }

    ////////////////////////////////////// Menu //////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item opens the help screen and tells it which screen it came from.
        if (id == R.id.action_help) {
            Intent intent = new Intent(PageFullViewActivity.this,HelpDialogActivity.class);
            intent.putExtra("FROM", "PAGEFULLVIEW");
            startActivity(intent);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    ///////////////////////////////////// Share Screenshot /////////////////////////////////////////////////



    private Bitmap takeScreenShot() {
        // Captures the scroll view's content: the first child's size plus 30 px each way, so a
        // 1080×2400 child gives a 1110×2430 bitmap.
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        int totalHeight = (scrollView.getChildAt(0).getHeight() + 30);
        int totalWidth = (scrollView.getChildAt(0).getWidth() + 30);
        return getBitmapFromView(scrollView,totalHeight,totalWidth);
    }


    public Bitmap getBitmapFromView(View view, int totalHeight, int totalWidth) {
        // RGB_565 uses 2 bytes per pixel with no alpha, so the 1110×2430 example takes about 5.4
        // MB; the fixed fill colour shows wherever the view draws nothing.
        Bitmap returnedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.parseColor("#ff967377"));
        view.draw(canvas);
        return returnedBitmap;
    }


    /////////////////////////////////////////////////////// Enums //////////////////////////////////////////////////////////////
    public enum DBUpdateReQuestCode {

        SET_SHARE,
        SET_LIKE,
        SET_DISLIKE,
        UPLOADVIDEO,
        UPLOADIMAGE,
        DOWNLOAD_VIDEO,
        DOWNLOAD_IMAGE,
        DOWNLOAD_IMAGE_AUTHOR,
        SET_FOLLOW,
        GET_FOLLOWCOUNT,
    }


    /**
     * Carries the request code back to onPostExecute with its outcome: result holds a message or a
     * follower count, count holds a new like or dislike count, and tableStatus is set to "ACTIVE"
     * for each task.
     */
    private class DynamoDBManagerTaskResult
    {

        private DBUpdateReQuestCode taskType;
        private String tableStatus;
        private String count;
        private String result;
        public String getCount() {
            return count;
        }
        public void setCount(String count) {
            this.count = count;
        }

        public String getResult() {
            return result;
        }
        public void setResult(String result) {
            this.result = result;
        }

        public DBUpdateReQuestCode getTaskType() {
            return taskType;
        }
        public void setTaskType(DBUpdateReQuestCode taskType) {
            this.taskType = taskType;
        }

        public String getTableStatus() {
            return tableStatus;
        }
        public void setTableStatus(String tableStatus) {
            this.tableStatus = tableStatus;
        }
    }

}
