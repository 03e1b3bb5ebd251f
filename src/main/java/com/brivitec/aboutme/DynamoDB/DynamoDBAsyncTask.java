package com.brivitec.aboutme.DynamoDB;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.brivitec.aboutme.Utils.Command;

/**
 * Runs a command off the main thread and hands its outcome to the listener on the main thread:
 * onResultsFail for Boolean false, "false" or a thrown exception (then with null), otherwise
 * onResultsSucceded. The listener may be null. A progress dialog shows while it runs when asked.
 */
public class DynamoDBAsyncTask<T> extends AsyncTask<Void, Void, Object> {

    private final Command<T> mCommand;
    private final ResultListener<T> mResultListener;
    private final Context mContext;
    private final boolean mShowProgressBar;
    private ProgressDialog mProgressDialog;

    public DynamoDBAsyncTask(Command<T> command, ResultListener<T> resultListener, Context context, boolean showProgressBar) {
        mCommand = command;
        mResultListener = resultListener;
        mContext = context;
        mShowProgressBar = showProgressBar;
    }

    @Override
    protected void onPreExecute() {
        if (mShowProgressBar) {
            try {
                mProgressDialog = ProgressDialog.show(mContext, "", "loading...");
            } catch (WindowManager.BadTokenException e) {
                // A context without a window, such as the application's, cannot show the dialog
            }
        }
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            return mCommand.execute();
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object outcome) {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (mResultListener == null)
            return;
        if (outcome instanceof Exception)
            mResultListener.onResultsFail(null);
        else if (Boolean.FALSE.equals(outcome) || "false".equals(outcome))
            mResultListener.onResultsFail((T) outcome);
        else
            mResultListener.onResultsSucceded((T) outcome);
    }
}
