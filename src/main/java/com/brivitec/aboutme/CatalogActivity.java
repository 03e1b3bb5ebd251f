/*
 * Shows a paged, searchable list of categories fetched from DynamoDB and opens ShelfActivity with
 * the tapped category's ID. Rows build up in m_topicsbackup, which backs the list adapter. Each
 * background DynamoDBManagerTask fetches one page into m_topics, starting from the cursor
 * mlastKeyEvaluated, and onPostExecute appends that page on the UI thread. A load starts on the
 * first onResume, on a submitted search (after rows and cursor are cleared), when the user drags
 * to the last row, and again from onPostExecute until 10 rows show or pages run out. A failed
 * fetch dismisses the dialog, shows a toast and broadcasts a logout, and the static sInstance lets
 * a finished task tell whether this screen still exists.
 */
package com.brivitec.aboutme;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerBooks;
import com.brivitec.aboutme.DynamoDB.model.Category;
import com.brivitec.aboutme.Utils.ListItemAdapter;

import java.util.ArrayList;
import java.util.Map;

public class CatalogActivity extends SideBarActivity {
    /////////////        LOCAL CLASS VARIABLE         /////////////////////////
    private static final String TAG = "Show CatalogActivity";

     /////////////        LOCAL INSTANCE VARIABLE      /////////////////////////
    private static CatalogActivity sInstance = null;
    /**
     * Progress dialog shared by all loads. onPreExecute replaces it with a shown dialog, and the
     * scroll listener reads isShowing() as a sign that a load is under way.
     */
    private ProgressDialog m_progressDialog;

    /**
     * Every row the list shows, built up page by page. The adapter is bound to this list, and item
     * clicks index into it, so it must hold exactly what the adapter displays.
     */
    private ArrayList<Category> m_topicsbackup = new ArrayList<Category>();
    /**
     * Page buffer passed to GetCategoryList on the worker thread. onPostExecute copies it into
     * m_topicsbackup after each successful load.
     */
    private ArrayList<Category> m_topics = new ArrayList<Category>();

    /**
     * Paging cursor returned by each fetch and passed into the next one. Null means either the
     * first page or that no pages remain. It is written on the worker thread and read on the UI
     * thread.
     */
    private Map<String, AttributeValue> mlastKeyEvaluated = null;
    private  String m_searchTerm = "";
    /**
     * First visible row index from the previous onScroll call, used to tell which way the list
     * moved.
     */
    private int m_firstVisibleItem;

    /**
     * Becomes 1 after the first onResume, so returning from another screen does not reload or
     * clear the list.
     */
    private int isloaded = 0;

    @Override    ///////////      ACTIVITY LIFE CYCLE        /////////////////
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        sInstance = this;
        m_progressDialog = new ProgressDialog(this);

        mlist = (ListView)findViewById(R.id.CatalogList);

        // getInstance() already returns this activity because sInstance was set above. The adapter
        // wraps m_topicsbackup itself, so notifyDataSetChanged after addAll shows new rows.
        mlist.setAdapter(new ListItemAdapter(CatalogActivity.getInstance(),m_topicsbackup));

        mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Checks the shown list: m_topics holds only the last scan page, empty when a
                // search ended on a page matching nothing, which left the rows untappable.
                if (m_topicsbackup.size() != 0) {
                    Intent intent = new Intent(CatalogActivity.this, ShelfActivity.class);
                    // The row position maps straight to an index in m_topicsbackup, and that
                    // category's ID becomes the CATEGORY_ID extra read by ShelfActivity.
                    intent.putExtra("CATEGORY_ID", m_topicsbackup.get(position).getM_categoryID().toString());
                    startActivity(intent);
                }
            }
        });

        mlist.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Latest scroll state, kept so that onScroll reacts only while the user's finger is
            // dragging the list, not during flings or layout passes.
            private int m_scrollState;

            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                m_scrollState = scrollState;
            }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem,
                                 int visibleItemCount,
                                 int totalItemCount) {

                // True when the first visible index grew. For example, going from 12 to 13 means
                // the rows moved up and the user is heading toward the end of the list.
                boolean scrollUp = (m_firstVisibleItem < firstVisibleItem);
                m_firstVisibleItem = firstVisibleItem;

                if (scrollUp && m_scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    // One past the last visible row. With first 12, visible 8 and total 20 it
                    // gives 20, which equals the total, so the bottom is on screen.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    int caution = 10;
                    if (lastInScreen == totalItemCount) {
                        // A page is requested only while a paging cursor remains and no load is
                        // under way (its dialog shows): a load queued behind it could find the
                        // cursor null and fetch the first page again.
                        if(mlastKeyEvaluated != null && m_topicsbackup.size()<m_topicsbackup.size()+caution
                                && !m_progressDialog.isShowing()) {
                            LoadCategories();
                        }
                    }
                }
            }
        });
        setSideBar("LIBRARY CATALOG");
    }

    @Override    ///////////      SEARCH  FEATURE IMPLEMENTATION        /////////////////
    public void onNewIntent(Intent intent)
    {
        // Stores the new intent so that later getIntent() calls see the search intent, not the one
        // that first started the activity.
        setIntent(intent);
        // Only ACTION_SEARCH intents restart loading, and only while the base class reports data
        // available. Any other intent is merely stored.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && m_isDataAvailable) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            m_searchTerm = query;
            // Clears the list and the cursor so the search starts from the first page.
            m_topicsbackup.clear();
            mlastKeyEvaluated = null;
            LoadCategories();
        }
    }

    @Override    ///////////      ACTION BAR        /////////////////
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.options_menu_main_search).getActionView();
        // Binds the search view to this activity's searchable configuration. Submitted queries are
        // handled as ACTION_SEARCH in onNewIntent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // The side bar is closed for every menu item, before the item is handled.
        this.closeSideBar();

        if(item.getItemId() == R.id.action_help)
        {
            Intent intent = new Intent(CatalogActivity.this,HelpDialogActivity.class);
            // "CATALOG" is the FROM value that HelpDialogActivity matches to pick the catalog help
            // text.
            intent.putExtra("FROM","CATALOG");
            startActivity(intent);
            ret = true;
        }
        else
            ret =  super.onOptionsItemSelected(item);

        return ret;
    }

    /////////////        GETTERS         /////////////////////////
    public static CatalogActivity getInstance() {
        return sInstance;
    }

    /////////////       ACTIVITY LIFECYCLE         /////////////////////////
    @Override
    protected void onDestroy() {
        // After destruction getInstance() returns null instead of this activity, and a load still
        // running neither leaves its dialog up nor touches this screen.
        sInstance = null;
        m_progressDialog.dismiss();
        m_topics.clear();
        m_searchTerm = "";
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only on the first resume. It clears any rows and loads the first page.
        if(isloaded == 0) {

            m_topicsbackup.clear();
            // The initial load is skipped when a search term is already set or the base class
            // reports no data.
            if (m_searchTerm != null && m_searchTerm.isEmpty() && m_isDataAvailable)
            {
                LoadCategories();

            }
        }

        isloaded = 1;

    }

    /////////////       TRANSACTION WITH DYNAMO DB          /////////////////////////
    private enum DynamoDBManagerType
    {
        /**
         * Only LIST_CATEGORY is started in this file. doInBackground handles LIST_CATEGORY and
         * CLEAN_UP, and the other values just return an ACTIVE status with no effect.
         */
        GET_STATUS,
        CREATE_CATEGORY,
        LIST_CATEGORY,
        CLEAN_UP,
    }

    public void LoadCategories()
    {
        // A new task is created per call because an AsyncTask instance can execute only once.
        new DynamoDBManagerTask().execute(DynamoDBManagerType.LIST_CATEGORY);
    }

    /**
     * Carries the task type and a status string, "ACTIVE" or "NOTACTIVE", from the worker thread
     * to onPostExecute.
     */
    private class DynamoDBManagerTaskResult {
        private DynamoDBManagerType taskType;
        private String tableStatus;

        public DynamoDBManagerType getTaskType() {
            return taskType;
        }

        public void setTaskType(DynamoDBManagerType taskType) {
            this.taskType = taskType;
        }

        public String getTableStatus() {
            return tableStatus;
        }

        public void setTableStatus(String tableStatus) {
            this.tableStatus = tableStatus;
        }

    }

    private class DynamoDBManagerTask extends AsyncTask<DynamoDBManagerType, Void, DynamoDBManagerTaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (m_progressDialog != null) {

                // A chained load from onPostExecute starts while the dialog is still up, so it
                // reuses that dialog instead of stacking a second one.
                if(!m_progressDialog.isShowing()) {
                    m_progressDialog = ProgressDialog.show(
                            CatalogActivity.this,  // context
                            "",
                            "loading...");
                }
            }
        }

        @Override
        protected DynamoDBManagerTaskResult doInBackground(
                DynamoDBManagerType... types) {

            DynamoDBManagerTaskResult result = new DynamoDBManagerTaskResult();
            result.setTaskType(types[0]);
            // Defaults to ACTIVE. Only an exception during the category fetch turns it into
            // NOTACTIVE.
            result.setTableStatus("ACTIVE");

            if(types[0] == DynamoDBManagerType.LIST_CATEGORY) {

                //////////     GET DATA FROM FROM CATEGORY TABLE     //////////////
                try {
                    // If the fetch throws, the assignment is skipped, so the cursor keeps its old
                    // value.
                    mlastKeyEvaluated = DynamoDBManagerBooks.GetCategoryList(m_topics,m_searchTerm,mlastKeyEvaluated);
                } catch (Exception exception) {

                    result.setTableStatus("NOTACTIVE");
                }
            }
            else if(types[0] == DynamoDBManagerType.CLEAN_UP)
            {
                DynamoDBManagerBooks.cleanUp();
            }

            return result;
        }

        @Override
        protected void onPostExecute(DynamoDBManagerTaskResult result) {

            // A screen destroyed meanwhile (onDestroy cleared sInstance) is left alone.
            if(sInstance != CatalogActivity.this)
                return;
            // A successful category load appends the page. A CLEAN_UP result with ACTIVE status
            // matches neither branch and changes nothing.
            if(result.getTaskType() == DynamoDBManagerType.LIST_CATEGORY
                    && result.getTableStatus().equalsIgnoreCase("ACTIVE"))
            {
                //send message to adapter
                m_topicsbackup.addAll(m_topics);
                ((BaseAdapter) mlist.getAdapter()).notifyDataSetChanged();

                // Keeps chaining loads while more pages exist and fewer than 10 rows show. For
                // example, a 4-row first page triggers another load, and a 7-row second page makes
                // 11 rows, so the dialog is dismissed.
                if(mlastKeyEvaluated != null && m_topicsbackup.size() < 10)
                    LoadCategories();
                else
                    m_progressDialog.dismiss();
            }
            else if(!result.getTableStatus().equalsIgnoreCase("ACTIVE"))
            {
                // Log the user out
                m_progressDialog.dismiss();
                Toast.makeText(CatalogActivity.this,"Network Error:Please login again:",Toast.LENGTH_LONG).show();
                // Sends the base class's logout broadcast after telling the user about the network
                // error.
                SideBarActivity.sendBroadcastLogout(CatalogActivity.this);
            }
        }
    }


}
