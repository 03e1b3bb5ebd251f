/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). It is an ordinary Button that shows "Sign in with Google"
 * when the layout gives it no text.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context) {
        super(context);
        init();
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText("Sign in with Google");
        }
    }
}
