/*
 * Provides a slide-in side menu for the activities that extend this one, and sends its rows to
 * other screens or to logout. A subclass calls setSideBar once its layout is in place, which finds
 * the bar, title and body views and attaches a listener to each menu row. openSideBar and
 * closeSideBar swap the panels with animations and call the disableViews and enableViews hooks.
 * onResume decides whether the menu may open through the static m_isDataAvailable flag, and static
 * helpers pick the current page-list, shelf or catalog instance for creation checks and logout.
 */
package com.brivitec.aboutme;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.ResultListener;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.Login.LoginGoogleActivity;

public class SideBarActivity extends BaseActivity {

	/**
	 * Set to the latest created instance in onCreate; appLogout starts the sign-in screen from it
	 * and sends the logout broadcast through it.
	 */
	public static SideBarActivity mInstance = null;

	public Dialog mLogoutDialog;
	public RelativeLayout mRlSideBarHolder;
	
	protected boolean mSideBarOpened;
	protected RelativeLayout mRlBody,mRlTitle;
	protected ImageButton mBtnOpenSideBar;
	protected TextView mTvTitle;
	
	private RelativeLayout mRlInformation, mRlAddToFollowList,mRlCreate ,mRlSettings, mRlLogout;
	
	/**
	 * These values only tag which row a SideMenuButtonListener serves; the switch compares them
	 * for equality.
	 */
	private final int BUTTON_INFORMATION = 0x01;
	private final int BUTTON_ADDTOFOLLOWLIST = 0x02;
	private final int BUTTON_CREATE = 0x04;
	private final int BUTTON_SETTINGS = 0x08;
	private final int BUTTON_LOGOUT = 0x10;

	protected ListView mlist;

	/**
	 * Static, so one value is shared by every subclass instance; onResume recomputes it, and the
	 * open button does nothing while it is false.
	 */
	protected static boolean m_isDataAvailable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mInstance = this;
		super.onCreate(savedInstanceState);
	}

	/**
	 * Must run after the content view holding the side bar ids is set, because Initialization
	 * looks them up with findViewById; the bar always starts closed.
	 */
	public void setSideBar(String Title) {
		Initialization(Title);
		OnClickListeners();
		mTvTitle.setText(Title);
		mSideBarOpened = false;
	}

	private void OnClickListeners() {
		mBtnOpenSideBar.setClickable(true);
		mBtnOpenSideBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening is refused when the last onResume found no network or invalid
				// credentials.
				if(m_isDataAvailable)
					openSideBar();
			}
		});
		
		mRlTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the title strip closes an open bar and does nothing otherwise.
				if(mSideBarOpened)
					closeSideBar();
			}
		});
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A bar left open is closed whenever the activity comes back into view.
		if(mSideBarOpened)
			closeSideBar();
		
		m_isDataAvailable = AboutMeApp.hasNetworkConnection();
		
		if(!m_isDataAvailable)
		{
			Toast.makeText(this, "No Data Network Available", Toast.LENGTH_LONG).show();
			// mlist is not assigned here, so a subclass must set it before the first onResume.
			mlist.setEnabled(false);
		}
		else if (!AboutMeApp.getPreferences().getUserId().isEmpty()
						&& !AmazonClientManager.validateCredentials()) {
					// A logged-in user, meaning a non-empty stored id, whose credentials fail
					// validation goes to sign-in on the invalid-token path, which skips the Logout
					// extra and the broadcast.
					m_isDataAvailable=false;
				    appLogout(false, false, true);
				    mlist.setEnabled(false);
		}
		else
			mlist.setEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed only to close an open bar; otherwise the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSideBarOpened) {
			flag = true;
			closeSideBar();
		} else {

			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void closeSideBar() {
		// Acts only while the holder is visible, but enableViews is called either way, so
		// subclasses get the restore hook even when nothing closed.
		if (mRlSideBarHolder.getVisibility() == View.VISIBLE) {
			// The body is raised first so the bar slides out beneath it.
			mRlBody.bringToFront();
			mRlSideBarHolder.startAnimation(AboutMeApp.getSlideOutLeft());
			mRlBody.startAnimation(AboutMeApp.getSlideInRight());
			mRlSideBarHolder.setVisibility(View.INVISIBLE);
			mSideBarOpened = false;
		}

		enableViews();
	}

	public void openSideBar() {
		// Made visible and raised above the body before animating, the mirror of closeSideBar's
		// order.
		mRlSideBarHolder.setVisibility(View.VISIBLE);
		mRlSideBarHolder.bringToFront();
		mRlSideBarHolder.startAnimation(AboutMeApp.getSlideInLeft());
		mRlBody.startAnimation(AboutMeApp.getSlideOutRight());
		mSideBarOpened = true;
		disableViews();
	}

	private void Initialization(String title) {
		mRlSideBarHolder = (RelativeLayout) findViewById(R.id.rlSideBarHolder);
		mRlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		
		mBtnOpenSideBar = (ImageButton) findViewById(R.id.btnOpenSideBar);
		mTvTitle = (TextView) findViewById(R.id.tvTitle);

		mRlInformation = (RelativeLayout) findViewById(R.id.rlInformation);
		// Each listener keeps this activity's component name so a click can compare the target
		// screen with the one showing.
		mRlInformation.setOnClickListener(new SideMenuButtonListener(this.getComponentName(),BUTTON_INFORMATION));

		mRlAddToFollowList = (RelativeLayout) findViewById(R.id.rlAddToFollowList);
		mRlAddToFollowList.setOnClickListener(new SideMenuButtonListener(this.getComponentName(),BUTTON_ADDTOFOLLOWLIST));
		
		mRlCreate = (RelativeLayout) findViewById(R.id.rlCreate);
		mRlCreate.setOnClickListener(new SideMenuButtonListener(this.getComponentName(),BUTTON_CREATE));
		
		mRlSettings = (RelativeLayout) findViewById(R.id.rlSettings);
		mRlSettings.setOnClickListener(new SideMenuButtonListener(this.getComponentName(), BUTTON_SETTINGS));

		mRlLogout = (RelativeLayout) findViewById(R.id.rlLogout);
		mRlLogout.setOnClickListener(new SideMenuButtonListener(this.getComponentName(),BUTTON_LOGOUT));
		// The holder's layout width is overwritten, in pixels as layout params use, with
		// AboutMeApp.getTransport().
		mRlSideBarHolder.getLayoutParams().width = AboutMeApp.getTransport();
		
		mRlBody = (RelativeLayout) findViewById(R.id.rlBody);
		mSideBarOpened = false;
	}

	/*
	 * Hooks for subclasses to block or restore user actions while the side bar is open
	 */
	protected void disableViews() {
	}

	protected void enableViews() {
	}

	public void logout() {
		// A user-chosen logout: no conflict, no server error and no invalid token, so appLogout
		// broadcasts logout and opens sign-in with ACTION set to Logout.
		appLogout(false, false, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Handles the ListUsers result from the follow-list row; request and result codes are
			// not checked, only that extras exist, then the UserID in the UserData bundle is added
			// to the follow list in the background.
			if(data != null && data.getExtras() != null)
				DynamoDBManagerUsers.ThreadUpdateFollowList(data.getExtras().getBundle("UserData").getString("UserID"),
									new UpdateUserListener(),getApplicationContext(), false);
	}

	@Override
	protected void setObjectsNull() {
		mRlSideBarHolder = null;
		mRlBody = null;
		mRlTitle = null;
		mTvTitle = null;
		mRlInformation = null;
		mRlSettings = null;
		mRlLogout = null;
		super.setObjectsNull();
	}

	/**
	 * Builds an Intent for its row when a user is logged in; with no user only the logout row
	 * works.
	 */
	private class SideMenuButtonListener implements View.OnClickListener
	{
		int buttonId;
		ComponentName componentName;	
		
		public SideMenuButtonListener(ComponentName componentName,int btnId) {
			buttonId = btnId;
			this.componentName = componentName;	
		}

		@Override
        public void onClick(View v)
        {
            boolean returnToActivity = false;
			if(!AboutMeApp.getPreferences().getUserId().isEmpty())
			{
	            Intent intent= null;
				Class nextActivity=null;
				switch(buttonId)
	            {
					case BUTTON_INFORMATION :
						intent = new Intent(SideBarActivity.this, InformationActivity.class);
						nextActivity=InformationActivity.class;
						break;
					case BUTTON_ADDTOFOLLOWLIST:
						intent = new Intent(SideBarActivity.this, ListUsers.class);
						intent.putExtra("FROM", "USERS");
						// This row starts its screen for a result and leaves nextActivity null, so
						// the navigation below does not run; onActivityResult takes the result.
						startActivityForResult(intent,0);
						break;
					case BUTTON_CREATE:
			            if (ValidateCreationAuth()) {
			            	// From the page list, create opens a full page view; from other
			            	// contexts it opens the creation page.
			            	if(getValidContext().getClass().getCanonicalName().equalsIgnoreCase(PageListActivity.class.getCanonicalName()))
			        		{	
			            		intent = new Intent(getValidContext(),PageFullViewActivity.class);
			        			nextActivity = PageFullViewActivity.class;
			        		}
			            	else
			            	{
				    			intent = new Intent(getValidContext(),CreationPageActivity.class);
				    			nextActivity = CreationPageActivity.class;
			            	}
			            }
			            else
			            	Toast.makeText(getValidContext(), "Not Authorized to Create", Toast.LENGTH_LONG).show();
			            break;
					case BUTTON_SETTINGS :
						intent = new Intent(SideBarActivity.this, SettingsActivity.class);
						nextActivity=SettingsActivity.class;
						break;
					case BUTTON_LOGOUT :
						logout();
						break;
					default:
	
	            }
				
				if (nextActivity!=null)
				{
					String nextActivityName= nextActivity.getCanonicalName();
	            	if(nextActivityName.equals(componentName.getClassName())||
	            	   nextActivityName.equals(CreationPageActivity.class.getCanonicalName()) ||
						nextActivityName.equals(InformationActivity.class.getCanonicalName()) ||
						nextActivityName.equals(SettingsActivity.class.getCanonicalName()) ||
						nextActivityName.equals(PageFullViewActivity.class.getCanonicalName()))
	            			returnToActivity=true;
	            	
	            	// The creation page gets a FROM extra naming its source: Category from the
	            	// catalog, or Book plus the shelf's category id from the shelf; other sources
	            	// add nothing.
	            	if(nextActivityName.equalsIgnoreCase(CreationPageActivity.class.getCanonicalName()))
	            	{
	            		if(componentName.getClassName().equalsIgnoreCase(CatalogActivity.class.getCanonicalName()))
	            		{
	            			intent.putExtra("FROM", "Category");
	            		}
	            		else if(componentName.getClassName().equalsIgnoreCase(ShelfActivity.class.getCanonicalName()))
	            		{
	            			intent.putExtra("FROM", "Book");
	            			intent.putExtra("CATEGORY_ID",ShelfActivity.getCategory());
	            		}
	            	}
	            	else if(nextActivityName.equalsIgnoreCase(PageFullViewActivity.class.getCanonicalName()))
	            	{
	            		// The full view receives a Pages object whose page id is taken from
	            		// PageListActivity.GetBookID().
	            		Pages p = new Pages();
	            		p.setM_pageID(PageListActivity.GetBookID());
	            		intent.putExtra("activity_pagefullview", p);
	            	}
	
	            	if(intent != null)
	            	{
						// When returning, the bar closes and this activity stays below the new
						// one; otherwise this activity finishes and the target is reordered to the
						// front if already running.
						if(returnToActivity)
							closeSideBar();					
						else
						{
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							finish();
						}
						
						startActivity(intent);	
			     		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            	}
				}

            }
            else
            {
	            switch(buttonId)
	            {
					case BUTTON_LOGOUT :
						logout();
						break;
					default :
						Toast.makeText(getValidContext(),"Please login",Toast.LENGTH_LONG).show();
	            }
            }
        }
	}

	/**
	 * Reports the follow-list update as a short toast; failure covers both an unknown user and one
	 * already followed.
	 */
	private class UpdateUserListener implements ResultListener<Boolean> {

		@Override
		public void onResultsSucceded(Boolean result){
				Toast.makeText(getApplicationContext(), "Added successfully", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResultsFail(Boolean result) {
			Toast.makeText(getApplicationContext(), "User Not Found or You already follow", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Starts at true and denies only when no user id is stored, or on the shelf or catalog when
	 * the reputation list is empty; for example, a logged-in user on the catalog with zero
	 * reputation entries gets false, while the page list is always allowed.
	 */
	public Boolean ValidateCreationAuth() {
		
		Boolean result = true;
		String module = getValidContext().getClass().getCanonicalName();
		
		if (AboutMeApp.getPreferences().getUserId().isEmpty())
			result = false;
		else if (module.equalsIgnoreCase(ShelfActivity.class.getCanonicalName())
				&& AboutMeApp.getPreferences().getUserReputation().size() <= 0)
			result = false;
		else if (module.equalsIgnoreCase(CatalogActivity.class.getCanonicalName())
				&& AboutMeApp.getPreferences().getUserReputation().size() <= 0)
			result = false;
		else if (module.equalsIgnoreCase(PageListActivity.class.getCanonicalName()))
			result = true;
		return result;
	}

	/**
	 * A server error does nothing. Otherwise LoginGoogleActivity is opened from mInstance without
	 * animation; with an invalid token it opens plainly, else ACTION=Logout is added and the
	 * logout broadcast is sent first. Nothing starts when mInstance is null.
	 */
	public static void appLogout(boolean isUserUpdateConflict, boolean isServerError,boolean isInvalidToken) {
		Activity fromActivity = getValidContext();
		
		if(!isServerError) 
		{
			Intent goToSignIn=null;
			if(isInvalidToken) {
				goToSignIn = new Intent(fromActivity, LoginGoogleActivity.class);
			}
			else
			{
				goToSignIn = new Intent(fromActivity, LoginGoogleActivity.class);
				goToSignIn.putExtra("ACTION","Logout");
				sendBroadcastLogout(mInstance);
			}

			if(!isServerError && mInstance!= null) {
				goToSignIn.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mInstance.startActivity(goToSignIn);	        		
			}		
		}
	}

	public static void sendBroadcastLogout(Context context) {
		// The broadcast carries only the LogoutReceiver.LOGOUT action and is skipped for a null
		// context.
		Intent i = new Intent();
		i.setAction(LogoutReceiver.LOGOUT);
		if(context!=null)
			context.sendBroadcast(i);
	}
	
	public static Activity getValidContext()
	{
		// Checked in order page list, shelf, catalog; the first live instance wins, and null means
		// none exists.
		if(PageListActivity.getInstance()!= null)
			return PageListActivity.getInstance();
		else if(ShelfActivity.getInstance() != null)
			return ShelfActivity.getInstance();
		else if(CatalogActivity.getInstance() != null)
			return CatalogActivity.getInstance();
		else
			return null;
	}
}
