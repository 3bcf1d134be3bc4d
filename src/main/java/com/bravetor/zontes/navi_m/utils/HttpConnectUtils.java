/*
 * Sends a form-encoded POST over HttpURLConnection and reads the whole reply as UTF-8 text,
 * turning each failure into an empty string and an error log line. A new connection is opened on
 * each call and disconnected in the finally block once it exists.
 */
package com.bravetor.zontes.navi_m.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class HttpConnectUtils {
    private static final String TAG = "HttpConnectUtils";
    /**
     * In milliseconds, used for connecting and again for each read, so a server that stays silent
     * for 5 s ends the call with "".
     */
    private static final int TIMEOUT = 5000;

    /**
     * POSTs the pairs form-encoded and returns the response body. Any failure, including a
     * non-2xx status, returns "", so callers never get null.
     */
    public static String postQuest(String url, List<BasicNameValuePair> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (BasicNameValuePair pair : params) {
                    // An & goes only between pairs, so a=1 and b="x y" give a=1&b=x+y, since
                    // URLEncoder turns a space into +.
                    if (body.length() > 0)
                        body.append('&');
                    body.append(URLEncoder.encode(pair.getName(), "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
                }
            }
            // The body is encoded before the connection is opened because fixed-length streaming
            // needs the exact byte count.
            byte[] bodyBytes = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends Content-Length and streams the body unbuffered; writing a
            // different number of bytes than this throws.
            connection.setFixedLengthStreamingMode(bodyBytes.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(bodyBytes);
            } finally {
                os.close();
            }

            // getResponseCode waits for the status line; for 4xx and 5xx getInputStream would
            // throw, so those codes return "" here.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                LogUtils.e(TAG, "postQuest: HTTP " + code);
                return "";
            }
            InputStream is = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 1024-byte reads still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                is.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "postQuest: " + e.toString());
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
