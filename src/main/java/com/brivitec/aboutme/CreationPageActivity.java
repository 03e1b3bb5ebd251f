/*
 * Form that creates either a category or a book, depending on the FROM extra ("Category" or
 * "Book", matched case-insensitively). The title gets '-' and '#' replaced by spaces, is
 * upper-cased and has "-" plus the user ID appended to form the record key. The built record is
 * handed to DynamoDBManagerBooks.ThreadPost, and the activity finishes at once without waiting for
 * the result.
 */
package com.brivitec.aboutme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivitec.aboutme.DynamoDB.DynamoDBManagerBooks;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Category;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreationPageActivity extends Activity {

    /////////////        LOCAL INSTANCE VARIABLE      /////////////////////////
    private EditText m_titleText;
    private EditText m_descriptionText;
    private EditText m_booklocation;
    private Button m_postButton;

    /**
     * The FROM extra. getExtras() must not be null, so callers have to start this activity with
     * extras.
     */
    private String m_parentActivity;


    @Override   ///////////      ACTIVITY LIFECYCLE     /////////////////
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creation);

        m_titleText = (EditText) findViewById(R.id.TitleText);
        m_descriptionText = (EditText) findViewById(R.id.descriptiontext);
        m_postButton = (Button) findViewById(R.id.Post);
        m_booklocation = (EditText) findViewById(R.id.etBookLocation);

        //      /////////////      EXTRACT VALUES FROM INTENT      /////////////////
        m_parentActivity = getIntent().getExtras().getString("FROM");

        m_postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty title or description does nothing and gives no feedback.
                if (m_titleText.getText().length() != 0 && m_descriptionText.getText().length() != 0) {

                    // '-' separates the title from the user ID in the key, so dashes are removed
                    // from the title part. For example, "sci-fi" becomes "SCI FI-" followed by the
                    // user ID.
                    String title = m_titleText.getText().toString().replace('-', ' ');
                    title = title.replace('#', ' ');


                    if (m_parentActivity.equalsIgnoreCase("Category")) {
                        final Category pkg = new Category();
                        pkg.setM_noOfBooks(0);
                        pkg.setM_description(m_descriptionText.getText().toString());

                        //CREATE CATEGORY ID
                        pkg.setM_categoryID(title.toUpperCase() + "-" + AboutMeApp.getPreferences().getUserId());

                        DynamoDBManagerBooks.ThreadPost(pkg, new PagePostResultListener(), getApplicationContext(), true);

                    } else if (m_parentActivity.equalsIgnoreCase("Book"))
                    {
                        // if location is empty use current location else whatever user specified
                        final Books pkg = new Books();
                        pkg.setM_title(title.toUpperCase() + "-" + AboutMeApp.getPreferences().getUserId());

                        pkg.setm_description(m_descriptionText.getText().toString());
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        pkg.setM_dateCreated(df.format(new Date()));

                        // Links the book to its category through the CATEGORY_ID extra passed by
                        // the caller.
                        pkg.setMbookID(getIntent().getStringExtra("CATEGORY_ID"));
                        pkg.setM_noOfPages(0);

                        // An empty location falls back to the stored user location as is. A typed
                        // location is upper-cased.
                        if(m_booklocation.getText().toString().isEmpty())
                            pkg.setM_location(AboutMeApp.getPreferences().getUserLocation());
                        else
                            pkg.setM_location(m_booklocation.getText().toString().toUpperCase());


                        pkg.setM_author(AboutMeApp.getPreferences().getUserDisplayname());

                        DynamoDBManagerBooks.ThreadPost(pkg, new PagePostResultListener(), getApplicationContext(), true);

                    }

                    // Finishes even when FROM matches neither kind, in which case nothing is
                    // posted.
                    finish();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Both callbacks do nothing, so success or failure of a post is never shown, and the activity
     * may already be finished when they run.
     */
    private class PagePostResultListener implements ResultListener
    {
        @Override
        public void onResultsSucceded(Object result)
        {
        }

        @Override
        public void onResultsFail(Object result)
        {
        }
    }
}
