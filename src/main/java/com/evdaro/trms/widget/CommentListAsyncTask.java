/*
 * Runs a GET for the first page of comments of one resource off the main thread, with params[0] as
 * the resource id and params[1] as its type, and returns the response text unchanged.
 */
package com.evdaro.trms.widget;

import android.os.AsyncTask;

import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.utils.Httputils;

public class CommentListAsyncTask extends AsyncTask<String, Void, String> {


    @Override
    protected String doInBackground(String... params) {
        String result =
                Httputils.doGet(Constant.commentListByResourceHost, "?resource_id="
                        + params[0] + "&&resource_type=" + params[1] + "&&page=1");

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }
}
