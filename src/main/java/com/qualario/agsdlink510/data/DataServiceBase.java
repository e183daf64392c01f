/*
 * Runs JSONHelper requests, each a URL plus an argument string, on AsyncTask worker threads and
 * passes each result to callbacks. The post callback runs on the main thread after the background
 * work ends.
 */
package com.qualario.agsdlink510.data;

import android.os.AsyncTask;
import android.util.Log;

import com.qualario.agsdlink510.util.JSONHelper;

import org.json.JSONArray;

public abstract class DataServiceBase {

    protected static final String LOG_TAG = "DataServiceBase";

    protected void asyncRequestString(final String url, final String args, final GenericRunnable<String> runnable) {
        Log.d(LOG_TAG, "asyncRequestString " + url + " " + args);
        // doInBackground receives url and args as params[0] and params[1], in the order they are
        // passed to execute.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return JSONHelper.getString(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(String result) {
                if (runnable != null) runnable.run(result);
            }
        }.execute(url, args);
    }

    protected void asyncRequestJSON(final String url, final String args, final GenericRunnable<JSONArray> runnableBack, final GenericRunnable<JSONArray> runnablePost) {
        new AsyncTask<String, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(String... params) {
                JSONArray result = null;

                try {
                    result = JSONHelper.getJSON(params[0], params[1]);
                    // runnableBack runs on the worker thread before onPostExecute, so it can parse
                    // the result off the main thread. If it throws, the exception is swallowed and
                    // runnablePost gets null even though the request succeeded.
                    if (runnableBack != null) runnableBack.run(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = null;
                }

                return result;
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                // Called after the background step, with null after any exception, so callers must
                // treat null as a failed request.
                if (runnablePost != null) runnablePost.run(result);
            }
        }.execute(url, args);
    }
}
