/*
 * Fetches the page at params[0] off the UI thread and takes the first number after "Current
 * Version". It then tells the callback, on the UI thread, whether that number is newer than the
 * version given to the constructor.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 讀取商店頁面上的版本, 比目前版本新時回傳 true
public class CheckVersionAsyncTask extends AsyncTask<String, Integer, Boolean> {
    public interface CheckVersionCallback {
        void CheckVersionCallback(Boolean result);
    }

    private final String ls_version;
    private final CheckVersionCallback mCallback;

    public CheckVersionAsyncTask(Context context, String currentVersion, CheckVersionCallback callback) {
        ls_version = currentVersion;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Matcher m = Pattern.compile("Current Version.*?>([0-9]+(\\.[0-9]+)*)<").matcher(new NetFunction().getHtmlByGet(params[0]));
        // A failed fetch yields "Error", which the pattern never matches, so the result is false.
        return m.find() && compare(m.group(1), ls_version) > 0;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mCallback.CheckVersionCallback(result);
    }

    /**
     * Compares part by part as numbers, with missing or non-numeric current parts counted as 0.
     * For example, "1.10" beats "1.9" because 10 > 9, and "2.0" equals "2".
     */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length && pb[i].matches("[0-9]+") ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return x - y;
        }
        return 0;
    }
}
