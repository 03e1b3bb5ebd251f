/*
 * Shows the books of one category in a list and loads them from DynamoDB in pages, walking back in
 * time through date windows. onCreate reads the category from the launching intent, binds the
 * adapter to m_booksbackup and hooks a scroll listener that asks for more when the last row shows.
 * onResume makes the first load once, and onNewIntent restarts the list for a search. Each
 * DynamoDBManagerTask fetches one page into m_books using the cursor lastKeyEvaluated and the
 * window m_startDate to m_endDate. Its onPostExecute appends the page and may chain another load,
 * sharing those fields and the progress dialog across the UI and background threads.
 */
package com.brivitec.aboutme;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerBooks;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.Utils.ListItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ShelfActivity extends SideBarActivity {

    private static final String TAG = "Show ShelfActivity";
    /**
     * Set in onCreate and cleared in onDestroy; getCategory dereferences it, so it needs a live
     * activity.
     */
    private static ShelfActivity sInstance = null;
    /**
     * Empty means browsing by date windows; a search sets it in onNewIntent, and onResume loads
     * only while it is empty.
     */
    private String m_searchTerm = "";
    /**
     * Page buffer handed to getBooksList on the background thread, then appended to m_booksbackup
     * in onPostExecute.
     */
    private ArrayList<Books> m_books = new ArrayList<Books>();
    /**
     * Backs the adapter, and item clicks index straight into it, so positions match rows.
     */
    private ArrayList<Books> m_booksbackup = new ArrayList<Books>();
    /**
     * One-based window cycle, used as a multiplier for the window length and compared with
     * m_prefSearchCycle.
     */
    private int m_count;
    private int m_prefSearchCycle;
    private int m_prefSearchFactor;
    private String m_intentCategory;
    /**
     * First visible position from the previous scroll callback, kept to tell a downward move.
     */
    private int m_firstVisibleItem;
    /**
     * Newer bound of the window in epoch milliseconds; m_endDate is the older bound.
     */
    private long m_startDate;
    private long m_endDate;
    /**
     * Zero until the first onResume, so later resumes (such as returning from a page) keep the
     * list instead of reloading it.
     */
    private int isLoaded;
    private ProgressDialog m_progressDialog;
    /**
     * DynamoDB paging cursor; null means the current window is used up or a fresh scan begins.
     */
    private Map<String, AttributeValue> lastKeyEvaluated = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shelf);
        sInstance = this;

        m_count = 1;

        m_prefSearchCycle = AboutMeApp.getPreferences()
                .getConfigSearchcyclesBooks();
        m_prefSearchFactor = AboutMeApp.getPreferences()
                .getConfigSearchfactorBooks();
        // Created but not shown, so isShowing is false and onPreExecute's null check passes on the
        // first load.
        m_progressDialog = new ProgressDialog(ShelfActivity.this);

        Intent intent = getIntent();
        Bundle ext = intent.getExtras();
        // The activity must be started with a CATEGORY_ID extra, or getExtras may be null here.
        m_intentCategory = ext.getString("CATEGORY_ID");
        // The title is the text before the first '-': for "Fiction-12" it is "Fiction"; an id
        // without '-' makes substring(0, -1) throw.
        setTitle(m_intentCategory.substring(0, m_intentCategory.indexOf('-')));

        mlist = (ListView) findViewById(R.id.BooksList);

        ListItemAdapter adapter = new ListItemAdapter(getInstance(),
                m_booksbackup);
        mlist.setAdapter(adapter);
        mlist.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Kept so onScroll can tell a touch drag from a fling.
            private int m_scrollState;

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.m_scrollState = scrollState;
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                boolean userScrolled = false;

                // The list moved further down since the last callback
                if (m_firstVisibleItem < firstVisibleItem)
                    userScrolled = true;

                m_firstVisibleItem = firstVisibleItem;

                // More books load only when the user drags downward by touch, not during a fling
                // or an upward scroll, and no load is under way (its dialog shows): a second one
                // queued behind it would read the cursor and window that the first one moves.
                if (userScrolled && m_scrollState == SCROLL_STATE_TOUCH_SCROLL
                        && !m_progressDialog.isShowing()) {
                    // With first item 10 and 5 visible rows, lastInScreen is 15; equal to a total
                    // of 15, the last row is on screen.
                    int lastInScreen = firstVisibleItem + visibleItemCount;

                    if (lastInScreen == totalItemCount) {
                        // A cursor remains, so the next page of the same window is fetched.
                        if (lastKeyEvaluated != null
                                && m_booksbackup.size() < m_booksbackup.size()
                                        + 5) {
                            LoadBooks();
                        } else if (lastKeyEvaluated == null) {
                            // Unlike the chaining in onPostExecute, this path has no cycle limit
                            // and moves back by m_prefSearchFactor days only: with a factor of 3,
                            // the new window runs from the old end to the old end minus 3 days.
                            m_count++;
                            m_startDate = m_endDate;
                            m_endDate = m_endDate - 1L * m_prefSearchFactor
                                    * 24 * 60 * 60 * 1000;
                            LoadBooks();
                        }

                    }
                }
            }
        });

        mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                    long id) {
                Intent intent = new Intent(ShelfActivity.this,
                        PageListActivity.class);
                // PAGE_ID joins the book id and title with '#'.
                String pageID = m_booksbackup.get(position).getMbookID() + "#"
                        + m_booksbackup.get(position).getM_title();
                intent.putExtra("PAGE_ID", pageID);
                startActivity(intent);
            }
        });

        setSideBar("STACKS");

    }

    @Override
    public void onNewIntent(Intent intent) {
        // Stored so later getIntent calls see the search intent.
        setIntent(intent);

        // m_isDataAvailable is inherited; a search only runs while it is true.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())
                && m_isDataAvailable) {
            m_searchTerm = intent.getStringExtra(SearchManager.QUERY);
            // Reset list, cursor, cycle and window so the search starts from now back to now minus
            // one factor of days.
            m_booksbackup.clear();
            lastKeyEvaluated = null;
            m_count = 1;
            m_startDate = new Date().getTime();
            m_endDate = new Date().getTime() - 1L * m_count * m_prefSearchFactor
                    * 24 * 60 * 60 * 1000;
            LoadBooks();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(
                R.id.options_menu_main_search).getActionView();
        // Binds the search widget to this activity's searchable configuration.
        searchView
                .setSearchableInfo(searchManager
                        .getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The side bar is closed before any item is handled.
        closeSideBar();
        // Handle item selection
        boolean returnVal;
        switch (item.getItemId()) {

        case R.id.action_help:
            Intent intent = new Intent(this, HelpDialogActivity.class);
            intent.putExtra("FROM", "SHELF");
            startActivity(intent);
            returnVal = true;
            break;

        default:
            returnVal = super.onOptionsItemSelected(item);
            break;
        }
        return returnVal;
    }

    public static ShelfActivity getInstance() {
        return sInstance;
    }

    public static String getCategory() {
        return sInstance.m_intentCategory;
    }

    @Override
    protected void onDestroy()

    {
        // Clearing the static reference makes getInstance return null once the activity is gone.
        sInstance = null;
        m_searchTerm = "";
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();

        if (isLoaded == 0) {
            m_booksbackup.clear();
            m_count = 1;

            // Only a browse (no search term) loads here; a search is loaded from onNewIntent.
            if (m_searchTerm != null && m_searchTerm.isEmpty()) {
                if (m_isDataAvailable) {
                    // Without available data m_startDate keeps its old value, 0 on the first
                    // resume.
                    m_startDate = new Date().getTime();
                }
                // With a factor of 3 days the first window ends at now minus 3 days.
                m_endDate = new Date().getTime() - 1L * m_count * m_prefSearchFactor
                        * 24 * 60 * 60 * 1000;
                LoadBooks();
            }
        }

        isLoaded = 1;
    }

    public void LoadBooks() {

        new DynamoDBManagerTask().execute(DynamoDBManagerType.LIST_BOOKS);
    }

    private int GetListviewMeasuredHeight() {
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        ListView listView = mlist;
        int totalHeight = 0;
        View view = null;
        ListAdapter listAdapter = listView.getAdapter();

        view = listAdapter.getView(0, view, listView);

        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
        totalHeight += view.getMeasuredHeight();

        return totalHeight;

    }

    /**
     * Carries the task type and a status of "ACTIVE" or "NOTACTIVE" from the background thread to
     * onPostExecute.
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

    private class DynamoDBManagerTask extends
            AsyncTask<DynamoDBManagerType, Void, DynamoDBManagerTaskResult> {

        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog only when hidden, so chained loads share one dialog and it stays up
            // until the chain ends.
            if ((m_progressDialog != null) && !m_progressDialog.isShowing()) {
                m_progressDialog = ProgressDialog.show(ShelfActivity.this, "",
                        "loading...");
            }

        }

        protected DynamoDBManagerTaskResult doInBackground(
                DynamoDBManagerType... types) {
            DynamoDBManagerTaskResult result = new DynamoDBManagerTaskResult();
            // Only the first type passed to execute is used.
            result.setTaskType(types[0]);
            result.setTableStatus("ACTIVE");

            if (types[0] == DynamoDBManagerType.LIST_BOOKS) {
                try {
                    // getBooksList fills m_books and returns the next cursor, which this
                    // background thread writes back to the shared field.
                    lastKeyEvaluated = DynamoDBManagerBooks.getBooksList(
                            m_intentCategory, m_books, m_searchTerm,
                            lastKeyEvaluated, m_startDate, m_endDate);
                } catch (AmazonServiceException ex) {
                    // A service failure marks the result NOTACTIVE, which leads to logout in
                    // onPostExecute.
                    result.setTableStatus("NOTACTIVE");
                }
            } else if (types[0] == DynamoDBManagerType.CLEAN_UP) {
                DynamoDBManagerBooks.cleanUp();
            }

            return result;
        }

        protected void onPostExecute(DynamoDBManagerTaskResult result) {
            if (result.getTaskType() == DynamoDBManagerType.LIST_BOOKS
                    && result.getTableStatus().equalsIgnoreCase("ACTIVE")) {
                // Adapter data grows only here, on the UI thread.
                m_booksbackup.addAll(m_books);
                
                // An empty result for a specific location falls back to "Global" once; after the
                // switch this branch no longer matches, so it cannot loop.
                if (m_booksbackup.size() == 0 && !AboutMeApp.getPreferences().getUserLocation().equalsIgnoreCase("Global")){
                	AboutMeApp.getPreferences().setUserLocation("Global");
                	Toast.makeText(
    						ShelfActivity.this,
    						"Update Current User's Country for Country Specific Book",
    						Toast.LENGTH_SHORT).show();
                	// The Global load starts the scan afresh and is the only load under way: the
                	// old cursor skipped books, and stepping the window below as well raced it.
                	lastKeyEvaluated = null;
                	LoadBooks();
                	return;
                }
                
                ((BaseAdapter) mlist.getAdapter()).notifyDataSetChanged();
                mlist.getAdapter().registerDataSetObserver(
                        new DataSetObserver() {

                            @Override
                            public void onChanged() {
                                super.onChanged();
                            }
                        });

                // Keeps paging the same window while fewer than 5 books are listed: with 3 books
                // and a cursor, another page is fetched.
                if (lastKeyEvaluated != null && m_booksbackup.size() < 5) {
                    LoadBooks();
                } else if (lastKeyEvaluated == null
                        && m_count <= m_prefSearchCycle
                        // A search ignores the dates, so stepping the window only fetched the
                        // same books again, each shown once per cycle.
                        && (m_searchTerm == null || m_searchTerm.isEmpty())) {
                    m_count++;
                    // A day before the last window's end: both ends are inclusive days, so a book
                    // of that day was listed twice.
                    m_startDate = m_endDate - 24L * 60 * 60 * 1000;
                    // Each further cycle reaches farther back in time. With a factor of 3 days,
                    // the first window runs from now back to now-3d; at m_count 2 it runs from
                    // the day before now-3d to now-9d, and at m_count 3 from the day before now-9d
                    // to now-18d. The leading 1L
                    // keeps the product in long, since 30 days is 2,592,000,000 ms, which exceeds
                    // Integer.MAX_VALUE.
                    m_endDate = m_endDate - 1L * m_count * m_prefSearchFactor
                            * 24 * 60 * 60 * 1000;
                    LoadBooks();
                } else {
                    // Ends the chain; hiding the dialog also lets scroll-triggered loads start
                    // again.
                    m_progressDialog.dismiss();
                }

            } else if (!result.getTableStatus().equalsIgnoreCase("ACTIVE")) {
                // Failure path: the dialog is closed, the user is told, and an inherited logout
                // broadcast is sent.
                m_progressDialog.dismiss();
                Toast.makeText(ShelfActivity.this,
                        "Network Error:Please login again:", Toast.LENGTH_LONG)
                        .show();
                sendBroadcastLogout(ShelfActivity.this);
            }
        }

    }

    /**
     * The database operations we support.
     */
    private enum DynamoDBManagerType {
        GET_STATUS, CREATE_BOOK, LIST_BOOKS, CLEAN_UP
    }
}
