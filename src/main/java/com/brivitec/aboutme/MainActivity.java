/*
 * Plays a loading animation and, on each resume, picks the next screen from the stored
 * credentials. With valid credentials it downloads a JSON config from S3 in the background and, 4
 * s later, removes any login form and opens the catalog. Without them it shows a login fragment
 * after the same 4 s delay. The download listener copies the config into the app preferences,
 * deletes the local file and finishes the activity, which also shuts down the S3 helper through
 * the overridden finish. mCatalogPending is shared by the resume path and the delayed launch, so
 * repeated resumes queue at most one launch.
 */
package com.brivitec.aboutme;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.S3Helper.S3utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends FragmentActivity {

	private S3utility mfileTransferUtility;
	/**
	 * Assigned in onCreate, before onPostResume and onDestroy dereference it.
	 */
	VideoView myVideoView = null;
	/** True from scheduling the catalog's launch until it runs, so a resume schedules no other. */
	private boolean mCatalogPending = false;

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Restarts the animation on any resume where it is not playing, such as a return to this
		// screen.
		if (!myVideoView.isPlaying())
			myVideoView.start();

		if (mCatalogPending)
			return;
		if (AmazonClientManager.validateCredentials()) {
			mCatalogPending = true;
			// The config download runs off the main thread because network and file work there
			// would block the UI.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... inputs) {

					mfileTransferUtility = new S3utility();

					String mFileName = "AboutMeConfig.json";
					// ConfigFileDownLoadListner looks for the file by this name in the public
					// Pictures directory under AboutMeApp, so the name must match the stored file.
					S3utility.getFile(
							new ConfigFileDownLoadListner(), mFileName);
					return mFileName;
				}
			};
			task.execute();

			// The Handler is created on the main thread, so the delayed run executes there and may
			// touch fragments and start activities. It fires after 4000 ms whether or not the
			// download has finished.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					// Cleared first so that a later resume can schedule a new launch.
					mCatalogPending = false;
					// ShowUserSignIn adds the login form under this same tag, and it is taken off
					// before the catalog opens.
					Fragment prev = getSupportFragmentManager()
							.findFragmentByTag("logindialog");
					if (prev != null) {
						// Committing a transaction on a destroyed fragment manager throws, so the
						// removal is skipped in that case. The screen may have been left and its
						// state saved, so the state may lose the removal.
						if(!getSupportFragmentManager().isDestroyed())
							getSupportFragmentManager().beginTransaction()
								.remove(prev).commitAllowingStateLoss();
					}
					startActivity(new Intent(MainActivity.this,
							CatalogActivity.class));

				}
			}, 4000);

		} else {
			try {
				ShowUserSignIn();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Every finish, including the one at the end of the config listener, releases the S3 helper
	 * before the activity ends.
	 */
	@Override
	public void finish() {
		S3utility.Destroy();
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		
		myVideoView = (VideoView)findViewById(R.id.videoView);
		myVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loading_animation));
		myVideoView.start();

	}

	// Show Login Form
	private boolean ShowUserSignIn() throws InterruptedException {

		// The method returns true in every case; the form itself appears later, from the posted
		// runnable.
		boolean result = true;
		String loginpref = AboutMeApp.getPreferences().getLoginPref();

		Bundle bundle = new Bundle();
		bundle.putString("LoginPref", loginpref);

		final LoginScreenFragment logindialog = new LoginScreenFragment();

		logindialog.setArguments(bundle);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// The transaction runs only when the current layout contains a fragment_container
				// view.
				if (findViewById(R.id.fragment_container) != null) {

					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					// setCustomAnimations applies only to operations added after it, so it must
					// come before the replace.
					ft.setCustomAnimations(R.anim.abc_fade_in,
							R.anim.abc_fade_out);
					logindialog.setStyle(DialogFragment.STYLE_NO_FRAME,
							android.R.style.Theme_Translucent);
					// onPostResume looks up the "logindialog" tag to remove the form before it
					// opens the catalog.
					ft.replace(R.id.fragment_container, logindialog,
							"logindialog");
					// The screen may have been left in the 4 s and its state saved; the next
					// resume shows the dialog again anyway.
					ft.commitAllowingStateLoss();
				}

			}
		}, 4000);
		
		return result;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_help) {
			Intent intent = new Intent(MainActivity.this, HelpDialogActivity.class);
			intent.putExtra("FROM", "MAIN");
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Releases the video before the activity's views are torn down.
		myVideoView.stopPlayback();
		super.onDestroy();
	}
	
	/**
	 * Callback for the config download; only the success path does anything.
	 */
	private class ConfigFileDownLoadListner implements
	ResultListener<String> {

		@Override
		public void onResultsSucceded(String name) {

			File file = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES).toString()
					+ "/AboutMeApp/"
					+ name);
			Gson gson = new GsonBuilder().create();
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file.getAbsolutePath()));

				// Gson fills ConfigFile by matching JSON keys to its field names, so keys such as
				// page_searchcycle and SEARCHLIMIT_BOOKS must be spelled exactly like the fields.
				// A missing key leaves its int field at 0.
				ConfigFile p = gson.fromJson(br, ConfigFile.class);
				// PageListActivity reads the page cycle and factor stored here once, in its
				// onCreate.
				AboutMeApp.getPreferences().setConfigSearchfactorBooks(p.getBook_searchfactor());
				AboutMeApp.getPreferences().setConfigSearchcyclesBooks(p.getBook_searchcycle());
				AboutMeApp.getPreferences().setConfigSearchcyclesPages(p.getPage_searchcycle());
				AboutMeApp.getPreferences().setConfigSearchfactorPages(p.getPage_searchfactor());
				
				AboutMeApp.getPreferences().setConfigSearchlimitCatagory(p.getSEARCHLIMIT_CATAGORY());
				AboutMeApp.getPreferences().setConfigSearchlimitBooks(p.getSEARCHLIMIT_BOOKS());
				AboutMeApp.getPreferences().setConfigSearchlimitPages(p.getSEARCHLIMIT_PAGES());
				
				// The reader is closed before the delete so the file is no longer held open. The
				// copy is removed once its values are stored.
				br.close();
				file.delete();
				// Ends this screen through the overridden finish, which also destroys the S3
				// helper.
				finish();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		/**
		 * A failed download is ignored, and the delayed catalog launch still happens.
		 */
		@Override
		public void onResultsFail(String exception) {

		}

	}

	/**
	 * Target type for Gson; its field names double as the JSON keys.
	 */
	public class ConfigFile {
		private int page_searchcycle;
		private int page_searchfactor;
		private int book_searchcycle;
		private int book_searchfactor;
		private int SEARCHLIMIT_BOOKS;
		private int SEARCHLIMIT_PAGES;
		private int SEARCHLIMIT_CATAGORY;

		public int getPage_searchcycle() {
			return page_searchcycle;
		}

		public void setPage_searchcycle(int page_searchcycle) {
			this.page_searchcycle = page_searchcycle;
		}

		public int getPage_searchfactor() {
			return page_searchfactor;
		}

		public void setPage_searchfactor(int page_searchfactor) {
			this.page_searchfactor = page_searchfactor;
		}

		public int getBook_searchcycle() {
			return book_searchcycle;
		}

		public void setBook_searchcycle(int book_searchcycle) {
			this.book_searchcycle = book_searchcycle;
		}

		public int getBook_searchfactor() {
			return book_searchfactor;
		}

		public void setBook_searchfactor(int book_searchfactor) {
			this.book_searchfactor = book_searchfactor;
		}

		public int getSEARCHLIMIT_BOOKS() {
			return SEARCHLIMIT_BOOKS;
		}

		public void setSEARCHLIMIT_BOOKS(int sEARCHLIMIT_BOOKS) {
			SEARCHLIMIT_BOOKS = sEARCHLIMIT_BOOKS;
		}

		public int getSEARCHLIMIT_PAGES() {
			return SEARCHLIMIT_PAGES;
		}

		public void setSEARCHLIMIT_PAGES(int sEARCHLIMIT_PAGES) {
			SEARCHLIMIT_PAGES = sEARCHLIMIT_PAGES;
		}

		public int getSEARCHLIMIT_CATAGORY() {
			return SEARCHLIMIT_CATAGORY;
		}

		public void setSEARCHLIMIT_CATAGORY(int sEARCHLIMIT_CATAGORY) {
			SEARCHLIMIT_CATAGORY = sEARCHLIMIT_CATAGORY;
		}

		@Override
		public String toString() {
			// Lists only the four cycle and factor fields, not the search limits.
			return "ConfigFile{page_searchcycle=" + page_searchcycle
					+ ", page_searchfactor=" + page_searchfactor
					+ ", book_searchcycle=" + book_searchcycle
					+ ", book_searchfactor=" + book_searchfactor + "}";
		}

	}
	
}
