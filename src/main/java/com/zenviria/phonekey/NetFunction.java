/*
 * Provides a connectivity check and a blocking HTTP GET that reports any failure as the string
 * "Error". The GET must run off the main thread, as the AsyncTask callers do.
 */
package com.zenviria.phonekey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetFunction {
    //是否有網路
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no network is active, which reads as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    //以 GET 取得網頁, 失敗時回傳 "Error"; 空格以 %20 送出, 如手機的 HTTP 用戶端
    public String getHtmlByGet(String url) {
        try {
            // Only spaces are escaped, and other characters are sent as given. Connecting and
            // reading may each wait up to ten seconds.
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                // HTTP error codes make getInputStream throw, so they end in the catch. Other
                // non-200 codes also give "Error". The body is decoded as UTF-8 whatever the
                // server declares.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return "Error";
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return "Error";
        }
    }
}
