package com.brivitec.aboutme.Utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Removes a view with a swipe to the right: when the finger moves right across more than half the
 * view and canDismiss allows it, onDismiss is called. A tap or a shorter move leaves the view
 * where it was; a tap still clicks it.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private float mDownX;
    private boolean mSwiping;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float deltaX = event.getRawX() - mDownX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mSwiping = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                if (deltaX > mSlop)
                    mSwiping = true;
                if (mSwiping)
                    mView.setTranslationX(Math.max(0, deltaX));
                return true;

            case MotionEvent.ACTION_UP:
                mView.setTranslationX(0);
                if (mSwiping && deltaX > mView.getWidth() / 2 && mCallbacks.canDismiss(mToken))
                    mCallbacks.onDismiss(mView, mToken);
                else if (!mSwiping)
                    mView.performClick();
                mSwiping = false;
                return true;

            case MotionEvent.ACTION_CANCEL:
                mView.setTranslationX(0);
                mSwiping = false;
                return true;

            default:
                return false;
        }
    }
}
