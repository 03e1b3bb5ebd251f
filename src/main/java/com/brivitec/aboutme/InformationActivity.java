/*
 * Profile screen that shows the stored display name, follower count, join date and location, and
 * lets the user edit the name and location. The follower count is the size of the stored
 * reputation collection, and tapping it opens ListUsers with those followers when there is at
 * least one. Update builds a User from the upper-cased fields plus the stored user ID, passes it
 * to ThreadUpdateUser with no result listener and finishes at once, without changing the stored
 * preferences here.
 */
package com.brivitec.aboutme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.model.User;

import java.util.ArrayList;

public class InformationActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);


        final EditText txtName = (EditText)findViewById(R.id.etname);
        txtName.setText(AboutMeApp.getPreferences().getUserDisplayname().toString());


        TextView txtFollowers = (TextView)findViewById(R.id.tvfollowers);

        // Underlines the whole number text. For example, 3 followers gives one underlined
        // character.
        SpannableString content = new SpannableString(String.valueOf(AboutMeApp.getPreferences().getUserReputation().size()));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        txtFollowers.setText(content);

        txtFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read again on each tap rather than taken from the displayed text. A
                // count of zero opens nothing.
                int count = AboutMeApp.getPreferences().getUserReputation().size();
                if(count > 0)
                {
                    Intent intent = new Intent(InformationActivity.this, ListUsers.class);
                    ArrayList<String> list = new ArrayList<String>();
                    // The followers are copied into an ArrayList because putStringArrayListExtra
                    // accepts only ArrayList<String>.
                    list.addAll(AboutMeApp.getPreferences().getUserReputation());
                    intent.putExtra("FROM", "FOLLOWERS");
                    intent.putStringArrayListExtra("FOLLOWERS", list);
                    startActivity(intent);
                }
            }
        });

        TextView txtDate = (TextView)findViewById(R.id.tvDOJ);
        txtDate.setText(AboutMeApp.getPreferences().getUserDatejoined().toString());

        final EditText txtLocation = (EditText)findViewById(R.id.etLocation);
        txtLocation.setText(AboutMeApp.getPreferences().getUserLocation());


        Button btsave = (Button)findViewById(R.id.btnUpdate);
        btsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields are upper-cased before saving. The user ID comes from preferences,
                // not from the form.
                String name = txtName.getText().toString().toUpperCase();
                String location = txtLocation.getText().toString().toUpperCase();

                User user = new User();
                user.setM_name(name);
                user.setM_location(location);
                user.setM_id(AboutMeApp.getPreferences().getUserId());

                DynamoDBManagerUsers.ThreadUpdateUser(user, null, getApplicationContext(), false);

                finish();

            }
        });
    }

}
