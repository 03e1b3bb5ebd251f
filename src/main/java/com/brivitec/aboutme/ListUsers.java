/*
 * Shows a paged list of users read through DynamoDBManagerUsers.GetAllUsers, in a mode picked by
 * the "FROM" extra: likers, followers, or all users matching a search. Each fetch runs in a
 * GetUsers task, which passes m_listUsers and the paging cursor m_lastKeyEvaluated to GetAllUsers
 * off the UI thread. In onPostExecute the contents of m_listUsers are appended to
 * m_listUsersBackup, which backs the adapter, and another fetch is chained while fewer than 10
 * users are shown. Each adapter change queues a delayed picture task that fills m_currentPic index
 * by index with m_listUsersBackup. Scrolling to the end loads the next page, and tapping a row
 * returns that user's ID to the caller.
 */
package com.brivitec.aboutme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.Utils.UserListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ListUsers extends ActionBarActivity{

    /**
     * Handed to GetAllUsers on the background thread; whatever it holds afterwards is appended to
     * m_listUsersBackup in onPostExecute.
     */
    private ArrayList<User> m_listUsers = new ArrayList<User>();
    /**
     * The list the adapter displays, changed only on the UI thread, in onNewIntent and
     * onPostExecute; entry i lines up with picture i in m_currentPic.
     */
    private ArrayList<User> m_listUsersBackup = new ArrayList<User>();
    /**
     * Cursor returned by GetAllUsers and passed back on the next call; after a fetch, null means
     * no further page, and the scroll and chaining code stop on it.
     */
    private Map<String, AttributeValue> m_lastKeyEvaluated = null;
    private ProgressDialog m_progressDialog;
    private ListView mlist;                             //Main userlist view
    /**
     * First visible row at the previous onScroll, compared with the new one to tell the scroll
     * direction.
     */
    private int m_firstVisibleItem;
    /**
     * The adapter holds this same list object, so it is refilled in place with clear and addAll
     * rather than replaced.
     */
    private ArrayList<Bitmap> m_currentPic = new ArrayList<Bitmap>();
    /**
     * Set when a page of users is appended, cleared when their pictures are published; the delayed
     * runnable starts a picture task only while it is set.
     */
    private boolean isLoadProPic = false;
    private ArrayList<String> m_likers;
    private ArrayList<String> m_followers;
    private enum TaskType{
        GET_USERS_PIC, GET_USERS, GET_FOLLOWERS, GET_LIKERS
    }
    /**
     * Fixed in onCreate from the "FROM" extra; decides which fetch the scroll listener and
     * onPostExecute start.
     */
    private TaskType m_currenttask;
    /**
     * Text of the last ACTION_SEARCH intent, null until one arrives, and passed to every
     * GetAllUsers call.
     */
    private String m_searchTerm;
    private int m_count;
    /**
     * 1 between onResume and onStop, 0 otherwise; onPreExecute shows the progress dialog only
     * while it is 1.
     */
    private int mIsRunning;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_users);
        mlist = (ListView) findViewById(R.id.userlist);
        m_progressDialog = new ProgressDialog(this);
        // The extras must hold "FROM"; "LIKERS" and "FOLLOWERS" also need the string list of the
        // same name and fetch at once, while "USERS" fetches nothing until a search arrives.
        Bundle b = getIntent().getExtras();
        if(b.getString("FROM").equalsIgnoreCase("LIKERS")){
            m_currenttask = TaskType.GET_LIKERS;
            m_likers = b.getStringArrayList("LIKERS");
            new GetUsers().execute(TaskType.GET_LIKERS);
        }else if(b.getString("FROM").equalsIgnoreCase("USERS"))
            m_currenttask = TaskType.GET_USERS;
        else if((b.getString("FROM").equalsIgnoreCase("FOLLOWERS"))){
            m_currenttask = TaskType.GET_FOLLOWERS;
            m_followers = b.getStringArrayList("FOLLOWERS");
            new GetUsers().execute(TaskType.GET_FOLLOWERS);
        }

        // The adapter gets the activity's own lists, so later changes to them show once
        // notifyDataSetChanged is called.
        mlist.setAdapter(new UserListAdapter(ListUsers.this, m_listUsersBackup, m_currentPic));
        mlist.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                //Load the profile pictures of newly added users a little after the list has changed
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This observer also fires after pictures are published, but isLoadProPic
                        // is false by then, so that change starts no new picture task.
                        if(isLoadProPic)
                            new GetUsers().execute(TaskType.GET_USERS_PIC);
                    }
                }, 2000);
            }
        });
        mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes m_listUsersBackup directly, the list the adapter shows.
            Intent intent = new Intent(ListUsers.this, SideBarActivity.class);
                Bundle b = new Bundle();
                b.putString("UserID", m_listUsersBackup.get(position).getM_id());
                intent.putExtra("UserData", b);
                // The caller reads the ID from the "UserData" bundle under "UserID".
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        mlist.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int m_scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                m_scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the first visible row moved forward, e.g. from 3 to 5, which is the
                // direction that reaches the end of the list.
                boolean scrollUp = false;
                if(m_firstVisibleItem < firstVisibleItem){
                    scrollUp = true;
                }
                //Now record this newly achieved first visible item
                m_firstVisibleItem = firstVisibleItem;
                //Now compute the last visible item on the screen. No load starts while one is
                //under way (its dialog shows): queued behind it, it could find the cursor null.
                if(scrollUp && m_scrollState == SCROLL_STATE_TOUCH_SCROLL && !m_progressDialog.isShowing()) {
                    // Example: first visible 5, 5 rows visible, 10 in total gives 10, equal to the
                    // total, so the last row is on screen and the next page is asked for.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    if (lastInScreen == totalItemCount) {
                        if(m_currenttask == TaskType.GET_USERS){
                            if(m_lastKeyEvaluated == null)
                                return;
                            if(m_listUsersBackup.size() >= m_listUsersBackup.size() + 10)
                                return;
                            new GetUsers().execute(TaskType.GET_USERS);
                        }else if(m_currenttask == TaskType.GET_LIKERS){
                            // Stops once as many users are shown as there are liker IDs, e.g. 12
                            // of 12.
                            if(m_listUsersBackup.size() >= m_likers.size())
                                return;
                            else if(m_lastKeyEvaluated == null)
                                return;
                            if(m_listUsersBackup.size() >= m_listUsersBackup.size() + 10)
                                return;
                            new GetUsers().execute(TaskType.GET_LIKERS);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = 1;
    }

    @Override
    protected void onStop() {
        mIsRunning = 0;
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Makes getIntent return this new intent from now on.
        setIntent(intent);
        // Searches run only when SideBarActivity.m_isDataAvailable is true. Users and pictures are
        // cleared together so indices stay aligned, and the cursor too, so the scan starts over.
        if(Intent.ACTION_SEARCH.equals(intent.getAction()) && SideBarActivity.m_isDataAvailable == true){
            String query = intent.getStringExtra(SearchManager.QUERY);
            m_searchTerm = query;
            m_listUsersBackup.clear();
            m_currentPic.clear();
            m_lastKeyEvaluated = null;
            new GetUsers().execute(TaskType.GET_USERS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Binds the SearchView to this component's searchable info, so a submitted query is sent
        // as an ACTION_SEARCH intent.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.options_menu_main_search).getActionView();
        searchView.setSearchableInfo(searchManager.
                getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);
        return true;
    }

    /**
     * Runs one fetch per execution, its kind given as the single parameter; network work stays in
     * doInBackground, while onPostExecute changes the shared lists on the UI thread and may
     * execute another GetUsers.
     */
    private class GetUsers extends AsyncTask<TaskType, Void, TaskResult>{

        private ProgressDialog progressDialog;
        /**
         * Copies of the users and pictures, taken on the UI thread, which alone changes the lists.
         * The picture task works on these and hands its pictures over in onPostExecute.
         */
        private ArrayList<User> m_users;
        private ArrayList<Bitmap> m_pics;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show creates a new dialog and the field is replaced with it, so
            // onPostExecute dismisses the one actually shown.
            if(m_progressDialog != null && !m_progressDialog.isShowing() && mIsRunning == 1){
                m_progressDialog = ProgressDialog.show(ListUsers.this, "", "loading...");
            }
            m_users = new ArrayList<User>(m_listUsersBackup);
            m_pics = new ArrayList<Bitmap>(m_currentPic);
        }

        @Override
        protected TaskResult doInBackground(TaskType... params) {
            // The result starts as "ACTIVE"; an exception from GetAllUsers turns it into
            // "NOTACTIVE", and onPostExecute then appends nothing. The picture branch never
            // changes it.
            TaskResult r = new TaskResult();
            r.setResult("ACTIVE");
            r.setTaskType(params[0]);
            if (params[0] == TaskType.GET_USERS) {
                try {
                    // The cursor is read and replaced here on the background thread; the next call
                    // continues after the page just read.
                    m_lastKeyEvaluated = DynamoDBManagerUsers.GetAllUsers(m_searchTerm, m_lastKeyEvaluated, m_listUsers, m_likers, "GETUSERS");
                } catch (Exception excp) {
                    r.setResult("NOTACTIVE");
                }
            } else if(params[0] == TaskType.GET_USERS_PIC){
                // c is the 1-based row number. A row is fetched only when m_pics has no entry for
                // it, e.g. 10 pictures and 15 users fetch rows 11 to 15.
                int c= 0;
                if(m_users.size() > 0){
                    for(User u : m_users){
                        c++;
                        if(m_pics.size() < c) {
                            String url = u.getM_profilePhoto();
                            try {
                                if(url!=null){
                                InputStream in = new URL(url).openStream();
                                m_pics.add(BitmapFactory.decodeStream(in));
                                in.close();
                                }else{
                                    // A user with no photo URL gets the bundled user drawable,
                                    // keeping one picture per user.
                                    m_pics.add(BitmapFactory.decodeResource( getResources(), R.drawable.user ));
                                }
                            } catch (IOException e) {
                                // So does a picture that can't be fetched.
                                if(m_pics.size() < c)
                                    m_pics.add(BitmapFactory.decodeResource( getResources(), R.drawable.user ));
                            }
                        }
                    }
                }
            } else if(params[0] == TaskType.GET_LIKERS) {
                try {
                    m_lastKeyEvaluated = DynamoDBManagerUsers.GetAllUsers(m_searchTerm, m_lastKeyEvaluated, m_listUsers, m_likers, "GETLIKERS");
                } catch (Exception excp) {
                    r.setResult("NOTACTIVE");
                }
            }else if(params[0] == TaskType.GET_FOLLOWERS) {
                try{
                    m_lastKeyEvaluated = DynamoDBManagerUsers.GetAllUsers(m_searchTerm, m_lastKeyEvaluated, m_listUsers, m_followers, "GETFOLLOWERS");
                }catch (Exception excp){
                    r.setResult("NOTACTIVE");
                }
            }
            return r;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            if(result.getTaskType() == TaskType.GET_USERS_PIC && result.getResult().equalsIgnoreCase("ACTIVE")){
                // The pictures are shown only if the list still holds the users they were fetched
                // for; a change since started another picture task.
                if(m_listUsersBackup.equals(m_users)) {
                    m_currentPic.clear();
                    m_currentPic.addAll(m_pics);
                    isLoadProPic = false;
                    ((BaseAdapter) mlist.getAdapter()).notifyDataSetChanged();
                }
            }else if ((result.getTaskType() == TaskType.GET_USERS || m_currenttask == TaskType.GET_LIKERS || m_currenttask == TaskType.GET_FOLLOWERS) && result.getResult().equalsIgnoreCase("ACTIVE")) {
                // Setting isLoadProPic before notifyDataSetChanged lets the observer fired by that
                // call queue the picture task 2 seconds later.
                m_listUsersBackup.addAll(m_listUsers);
                //Here set a boolean marker saying that pic loading for these users cam be done
                isLoadProPic = true;
                ((BaseAdapter)mlist.getAdapter()).notifyDataSetChanged();
                // Fills the screen: a page of 4 with the cursor set fetches again, until 10 users
                // are shown or the cursor is null. Likers and followers also stop once every
                // listed ID is shown.
                if(m_lastKeyEvaluated != null && m_listUsersBackup.size() < 10) {
                    if(m_currenttask == TaskType.GET_USERS){
                        new GetUsers().execute(TaskType.GET_USERS);
                    }else if(m_currenttask == TaskType.GET_LIKERS){
                        if(m_listUsersBackup.size() < m_likers.size())
                            new GetUsers().execute(TaskType.GET_LIKERS);
                    } else if(m_currenttask == TaskType.GET_FOLLOWERS){
                        if(m_listUsersBackup.size() < m_followers.size())
                            new GetUsers().execute(TaskType.GET_FOLLOWERS);
                    }
                }
            }
            // Runs after every result, failed or not, so the dialog never stays up.
            m_progressDialog.dismiss();
        }
    }

    /**
     * Carries the task kind and a status of "ACTIVE" or "NOTACTIVE" from doInBackground to
     * onPostExecute.
     */
    private class TaskResult{

        private String result;

        private TaskType taskType;

        public TaskType getTaskType() {
            return taskType;
        }

        public void setTaskType(TaskType taskType) {
            this.taskType = taskType;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }
}
