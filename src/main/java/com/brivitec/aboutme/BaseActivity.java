package com.brivitec.aboutme;

import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Parent of the side bar screens. While a screen lives, a LogoutReceiver is registered for it, so
 * the logout broadcast finishes every such screen.
 */
public class BaseActivity extends ActionBarActivity {

    private LogoutReceiver mLogoutReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLogoutReceiver = new LogoutReceiver();
        registerReceiver(mLogoutReceiver, new IntentFilter(LogoutReceiver.LOGOUT));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLogoutReceiver);
        setObjectsNull();
        super.onDestroy();
    }

    /**
     * Drops the screen's references once it is destroyed; subclasses add their views and call up.
     */
    protected void setObjectsNull() {
        mLogoutReceiver = null;
    }
}
