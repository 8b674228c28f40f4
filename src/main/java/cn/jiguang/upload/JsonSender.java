/*
 * Posts a JSON report to the report server URL and returns the HTTP status, or -1 on failure. It
 * serialises the JSON as UTF-8, optionally gzip-compresses the body, and adds an Authorization
 * header when ReportCache provides one.
 */
package cn.jiguang.upload;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import cn.jiguang.device.StringUtils;
import cn.jiguang.log.Logger;
import cn.jiguang.storage.CoreInfo;

/**
 * 以 HTTP POST 把报告发到上报服务器，返回 HTTP 状态码，失败时为 -1
 */
final class JsonSender {
    private static final String TAG = "JsonSender";

    private JsonSender() {
    }

    static int send(Context context, JSONObject json, boolean gzip) {
        // The URL comes from ReportCache.setBaseUrl fed with the report.server.url property; an
        // empty result returns -1 before any connection opens.
        String url = ReportCache.setBaseUrl(CoreInfo.getReportUrl());
        if (StringUtils.isEmpty(url)) {
            return -1;
        }
        HttpURLConnection conn = null;
        try {
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read are each limited to 10 s.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            String uid = ReportCache.buildUid();
            // Without a uid the request goes out with no Authorization header.
            if (uid != null) {
                conn.setRequestProperty("Authorization", uid);
            }
            if (gzip) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            }
            // Closing the stream here finishes the gzip trailer before the response is read; with
            // gzip off the raw stream is used directly.
            try (OutputStream out = gzip ? new GZIPOutputStream(conn.getOutputStream()) : conn.getOutputStream()) {
                out.write(body);
            }
            // Any status is returned as is, including error codes such as 500; only an IOException
            // maps to -1.
            return conn.getResponseCode();
        } catch (IOException e) {
            Logger.warn(TAG, "send failed: " + e.getMessage());
            return -1;
        } finally {
            if (conn != null) {
                // Runs on success and failure alike, releasing the connection.
                conn.disconnect();
            }
        }
    }
}
