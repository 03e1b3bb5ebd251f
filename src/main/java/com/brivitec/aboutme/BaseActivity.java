package com.brivitec.aboutme;

import android.content.Context;
import android.content.Intent;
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
        // The receiver finishes the activity it is handed, so it is handed this screen.
        mLogoutReceiver = new LogoutReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(BaseActivity.this, intent);
            }
        };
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
