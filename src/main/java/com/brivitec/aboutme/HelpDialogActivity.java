/*
 * Shows help text chosen by the FROM extra. The catalog, shelf and page-list texts describe menu
 * options, with the page list also covering the "Load Other Authors?" prompt, and the full-page
 * text describes editing and liking gestures. onCreate reads the extra, and onStart sets the text
 * before calling super, so each start sets it again. A FROM value other than CATALOG, SHELF,
 * PAGELIST or PAGEFULLVIEW leaves the layout's own text, and a missing extras bundle or FROM key
 * stops onCreate or onStart with an exception.
 */
package com.brivitec.aboutme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class HelpDialogActivity extends Activity {

     /////////////        LOCAL INSTANCE VARIABLE      /////////////////////////
    private String mFromActivity;
    /**
     * Filled in onStart from the FROM value, which must be set in onCreate before onStart runs.
     */
    private TextView mHelpText;

    @Override   ///////////      ACTIVITY LIFECYCLE     /////////////////
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_dialog);

        mHelpText = (TextView)findViewById(R.id.tvhelp);

        mFromActivity = getIntent().getExtras().getString("FROM");

    }

    @Override
    protected void onStart() {

        // Matching ignores case, so "catalog" and "CATALOG" both select this text. CatalogActivity
        // passes "CATALOG".
        if(mFromActivity.equalsIgnoreCase("CATALOG"))
        {
            mHelpText.setText(". Use \" Publish \" Option to Add Category of Your Interest\n\n" +
                            ". Use the Menu Button On The Left Corner and Use \"Publish\" Option\n\n" +
                            ". Use The \"Add To Follow\" Option to follow favourite Authors\n\n" +
                            ". Use \"Current User\" Option to Check Yours Followers and Change Display Name When Publishing Page\n\n" +
                            ". Use \"Logout\" Option to Logout\n"
            );
        }
        else if(mFromActivity.equalsIgnoreCase("SHELF"))
        {
            mHelpText.setText(". Use \" Publish \" Option to Add Book of Your Interest\n\n" +
                            ". Use the Menu Button On The Left Corner and Use \"Publish\" Option\n\n" +
                            ". Use The \"Add To Follow\" Option to Follow Favourite Authors\n\n" +
                            ". Use \"Current User\" Option to Check Yours Followers and Change Display Name When Publishing Page\n\n" +
                            ". Use \"Logout\" Option to Logout\n"
            );
        }
        else if(mFromActivity.equalsIgnoreCase("PAGELIST"))
        {
            mHelpText.setText(". Use \" Publish \" Option to Add Page To your Favourite Book\n\n" +
                            ". Use the Menu Button On The Left Corner and Use \"Publish\" Option\n\n" +
                            ". Use The \"Add To Follow\" Option to Follow Favourite Authors\n\n" +
                            ". Use \"Current User\" Option to Check Yours Followers and Change Display Name When Publishing Page\n\n" +
                            ". When Prompted for \"Load Other Authors?\" Pages Will Be Shown From Authors Whom You Do Not Follow\n\n" +
                            ". Use \"Logout\" Option to Logout\n"
            );
        }
        else if (mFromActivity.equalsIgnoreCase("PAGEFULLVIEW"))
        {
            mHelpText.setText(". Use \"+\" To Add Image Or Video From Gallery and Open Camera To Take Picture and Upload Right Away\n\n" +
                            ". TextFields Are Equiped To Copy And Paste\n\n" +
                            ". Add Text Field To Add Text\n\n" +
                            ". If the Image Or Video is Added By Mistake Simple Swipe On Right Will Remove The Item\n\n" +
                            ". Use \"POST\" Button To Post the Designed Page\n\n" +
                            ". Use \"LIKE\" Or \"DIS LIKE\" To Express The Support For Posted Content\n\n" +
                            ". Use \"FOLLOW\" To Follow Authors of Best Contents So The Pages Will Be Filtered Of Your Choise\n" +
                            " . Click On the Likes Count To See The List Of AboutMe Users Who Likes The Page\n"
            );
        }

        super.onStart();
    }


}
