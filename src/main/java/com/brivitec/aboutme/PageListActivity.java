/*
 * Lists the pages of one book, chosen by the PAGE_ID extra, in a ListView whose adapter is bound
 * to m_pagesbackup. Each GetPageListTask asks DynamoDBManagerBooks.getPageList for pages between
 * m_startDate and m_endDate, continuing from m_lastKeyEvaluated. It then loads more from the same
 * window, steps the window back in time, or stops; scrolling to the bottom by touch runs the same
 * choice. Once the window steps run past m_prefSearchCycle, a dialog offers to reload with
 * m_isOpenSearch set. A search resets the window and reloads with the query as m_searchTerm, and
 * the static sInstance exposes the live activity and its book id.
 */
package com.brivitec.aboutme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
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
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.Utils.ListItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class PageListActivity extends SideBarActivity {
	// Instance variables

	private String m_bookId;
	/**
	 * Filled by getPageList on each load; after each load its contents are appended to
	 * m_pagesbackup.
	 */
	private ArrayList<Pages> m_pages = new ArrayList<Pages>();
	/**
	 * The list on screen: the adapter, item clicks and deletes all index into it.
	 */
	private ArrayList<Pages> m_pagesbackup = new ArrayList<Pages>();
	/**
	 * Set in onCreate and cleared in onDestroy. Outside that span getInstance returns null and
	 * GetBookID cannot be used.
	 */
	private static PageListActivity sInstance = null;
	private ProgressDialog m_progressDialog;
	/**
	 * Continuation key from the last scan. Null means the current date window has no more results,
	 * or no scan has run since a reset.
	 */
	private Map<String, AttributeValue> m_lastKeyEvaluated = null;
	private View m_loadMoreView;
	/**
	 * The previous first-visible index, compared in onScroll to detect scrolling towards the end.
	 */
	private int m_firstVisibleItem;
	private Boolean mYouDonFollow = false;
	private Boolean m_isOpenSearch;
	/**
	 * m_count is the 1-based window step. The cycle limit and the factor in days come from
	 * preferences in onCreate.
	 */
	private int m_count, m_prefSearchCycle, m_prefSearchFactor;
	/**
	 * Window bounds in epoch milliseconds; start is the newer time and end the older one.
	 */
	private long m_startDate, m_endDate;
	private String m_searchTerm = "";
	private Boolean m_get10Records = false;
	/**
	 * It is 0 only before the first onPostResume, so the initial load runs once and returning to
	 * the screen keeps the list.
	 */
	private int isloaded = 0;

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		if (isloaded == 0) {
			// Resets all paging state to the first window before the first load.
			m_count = 1;
			m_pages.clear();
			m_lastKeyEvaluated = null;
			mYouDonFollow = false;
			m_pagesbackup.clear();

			if (m_searchTerm != null && m_searchTerm.isEmpty()
					&& m_isDataAvailable) {
				m_startDate = (new Date()).getTime();
				// The window reaches back count*factor days. The leading 1L makes the product a
				// long: a factor of 30 gives 30*86,400,000 = 2,592,000,000 ms, more than an int
				// can hold.
				m_endDate = (new Date()).getTime() - 1L * m_count
						* m_prefSearchFactor * 24l * 60 * 60 * 1000;
				Toast.makeText(this,
						"List is sorted based on whom you follow",
						Toast.LENGTH_SHORT).show();
				LoadPages();
			}
		}
		isloaded = 1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		// Associate searchable configuration with the SearchView
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Submitted queries come back to this activity as ACTION_SEARCH intents.
		SearchView searchView = (SearchView) menu.findItem(
				R.id.options_menu_main_search).getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setQueryRefinementEnabled(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		closeSideBar();

		if (item.getItemId() == R.id.action_help) {
			Intent intent = new Intent(this, HelpDialogActivity.class);
			intent.putExtra("FROM", "PAGELIST");
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Delivers a search started from this activity while it is in the
		// foreground
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())
				&& m_isDataAvailable) {
			// Restarts paging at the first window with the query as the search term;
			// m_isOpenSearch keeps its current value.
			String query = intent.getStringExtra(SearchManager.QUERY);
			m_searchTerm = query;
			m_pagesbackup.clear();
			m_lastKeyEvaluated = null;
			m_count = 1;
			m_startDate = (new Date()).getTime();
			m_endDate = (new Date()).getTime() - 1L * m_count * m_prefSearchFactor
					* 24l * 60 * 60 * 1000;
			LoadPages();
		}
	}

	// Load Page List
	public void LoadPages() {
		new GetPageListTask().execute();
	}

	/**
	 * Fetches the page list of the current book from DynamoDB.
	 */
	private class GetPageListTask extends AsyncTask<Boolean, Void, Void> {

		/** Set when the scan fails, which ends the chain of loads. */
		private boolean m_failed = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A dialog is shown only when none is showing, so a chain of loads shares one dialog.
			// The first call works because onCreate leaves an unshown dialog in the field.
			if (m_progressDialog != null && !m_progressDialog.isShowing()) {
				m_progressDialog = ProgressDialog.show(PageListActivity.this,
						"", "loading...");
			}
		}

		@Override
		protected Void doInBackground(Boolean... inputs) {
			// List pages of the book.
			try {
				// getPageList adds its results to m_pages and returns the next key. The task reads
				// and writes the activity fields from its background thread.
				m_lastKeyEvaluated = DynamoDBManagerBooks.getPageList(m_bookId,
						m_pages, m_lastKeyEvaluated, m_searchTerm, m_isOpenSearch,
						m_startDate, m_endDate);
			} catch (Exception ex) {
				// Any exception, not only a network one, ends the chain and is reported in
				// onPostExecute.
				m_failed = true;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (m_failed) {
				m_progressDialog.dismiss();
				Toast.makeText(PageListActivity.this, "Network Error", Toast.LENGTH_LONG).show();
				return;
			}
			m_pagesbackup.addAll(m_pages);
			if (m_pages.size() > 0) {

				((BaseAdapter) mlist.getAdapter()).notifyDataSetChanged();
			}

			// Fewer than 5 pages shown and more results left in this window: fetch the next batch
			// of the same window.
			if (m_lastKeyEvaluated != null && m_pagesbackup.size() < 5) {
				LoadPages();
			} else if (m_lastKeyEvaluated == null
					&& m_count <= m_prefSearchCycle) {

				m_count++;
				// A day before the last window's end: both ends are inclusive days, so a page
				// of that day was listed twice.
				m_startDate = m_endDate - 24L * 60 * 60 * 1000;
				// With a factor of 7, the first window runs from now to now-7d. At count 2, start
				// becomes now-8d and end becomes now-7d-14d = now-21d. At count 3, end moves to
				// now-42d.
				m_endDate = m_endDate - 1L * m_count * m_prefSearchFactor * 24l * 60
						* 60 * 1000;
				LoadPages();
				// The dialog appears while the last step's load runs; with a cycle limit of 3 it
				// shows when count reaches 4.
				if (m_count > m_prefSearchCycle) {
					ShowOptionPopup();
				}
			} else {
				// Reached with 5 or more pages shown and a key pending, or once all steps are
				// used.
				m_progressDialog.dismiss();
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pagelist);

		sInstance = this;
		m_isOpenSearch = false;
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// catching the message intent to obtain the current book being loaded
		Intent intent = getIntent();
		m_bookId = intent.getStringExtra("PAGE_ID");

		// The title is the text between the first '#' and the last '-', so "lib#Poems-3" gives
		// "Poems". The last '-' must not come before that start index. With no '#', the title
		// starts at index 0.
		String bname = m_bookId.substring(m_bookId.indexOf('#') + 1,
				m_bookId.lastIndexOf('-'));
		this.setTitle(bname);

		// Read once here; MainActivity stores these values from the downloaded config.
		m_prefSearchCycle = AboutMeApp.getPreferences()
				.getConfigSearchcyclesPages();
		m_prefSearchFactor = AboutMeApp.getPreferences()
				.getConfigSearchfactorPages();

		mlist = (ListView) this.findViewById(R.id.PagesList);

		// The adapter holds m_pagesbackup, so every change to that list needs
		// notifyDataSetChanged.
		mlist.setAdapter(new ListItemAdapter(getInstance(), m_pagesbackup));
		mlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(PageListActivity.this,
						PageFullViewActivity.class);

				// Passes the page object itself as an extra, which requires Pages to be
				// Serializable or Parcelable.
				intent.putExtra("activity_pagefullview",
						m_pagesbackup.get(position));

				startActivity(intent);

			}
		});

		mlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent,
					final View view, final int position, long id) {

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Yes button clicked
							if (m_pagesbackup.get(position).getM_authorID()
									.equalsIgnoreCase(AboutMeApp
											.getPreferences().getUserId())) {
								// Only pages whose author id matches the user id, ignoring case,
								// reach this point.
								final Pages page = m_pagesbackup.get(position);
								AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
									@Override
									protected Boolean doInBackground(
											Void... inputs) {
										// Runs off the main thread; the list changes only in
										// onPostExecute, after the delete returns.
										DynamoDBManagerBooks.delete(page);
										return true;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// The deleted page leaves the list as well.
										m_pagesbackup.remove(page);
										((BaseAdapter) mlist.getAdapter()).notifyDataSetChanged();
									}
								};
								task.execute();
							} else {
								Toast.makeText(PageListActivity.this,
										"Cannot Delete Other's Page",
										Toast.LENGTH_LONG).show();
							}

							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No button clicked
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(
						PageListActivity.getInstance());
				builder.setMessage("Do you want to delete this Page?")
						.setPositiveButton("Yes", dialogClickListener)
						.setNegativeButton("No", dialogClickListener).show();

				return true;
			}

		});

		mlist.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int m_scrollState;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Kept so that onScroll reacts only to scrolling by touch, not to flings or layout
				// passes.
				m_scrollState = scrollState;

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				boolean loadMore;
				// True only when the first visible row moved down, meaning the user scrolls
				// towards the end.
				loadMore = m_firstVisibleItem < firstVisibleItem;
				m_firstVisibleItem = firstVisibleItem;

				// A load under way shows its dialog; a second one queued behind it would read the
				// cursor and window that the first one moves.
				if (m_scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
						&& !m_progressDialog.isShowing()) {
					int lastInScreen = firstVisibleItem + visibleItemCount;

					// The bottom is reached when the last visible row is the last item.
					if ((lastInScreen == totalItemCount) && loadMore) {
						if (m_lastKeyEvaluated != null
								&& m_pagesbackup.size() < m_pagesbackup.size() + 5) {
							LoadPages();
						} else if (m_lastKeyEvaluated == null
								&& m_count <= m_prefSearchCycle) {
							// Unlike onPostExecute, each step here moves the window back by a
							// fixed factor days (7 days for factor 7), not count*factor. As
							// there, the steps end after the last cycle.
							m_count++;
							m_startDate = m_endDate;
							m_endDate = m_endDate - 1L
									* m_prefSearchFactor * 24l * 60 * 60 * 1000;
							LoadPages();
							if (m_count > m_prefSearchCycle) {
								ShowOptionPopup();
							}
						}
					}
				}

			}
		});

		setSideBar("PAGES");
	}

	private void ShowOptionPopup() {
		// Not cancelable, so the user must choose OK or Cancel.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder.setMessage("Load Other Authors?");
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// OK restarts at the first window ending now, with m_isOpenSearch set for
						// this load and every later one.
						m_pagesbackup.clear();
						m_count = 1;
						m_startDate = (new Date()).getTime();
						m_endDate = (new Date()).getTime() - 1L * m_count
								* m_prefSearchFactor * 24l * 60 * 60 * 1000;
						m_isOpenSearch = true;
						LoadPages();

					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel keeps the current list and leaves m_isOpenSearch
								// unchanged.
								dialog.dismiss();
							}
						});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public static String GetBookID() {
		// Needs sInstance to be set; it is null after onDestroy.
		return sInstance.m_bookId;
	}

	@Override
	protected void onDestroy() {
		m_searchTerm = "";
		// Drops the static reference so it no longer holds the destroyed activity.
		sInstance = null;

		super.onDestroy();
	}

	public static PageListActivity getInstance() {
		return sInstance;
	}
}
