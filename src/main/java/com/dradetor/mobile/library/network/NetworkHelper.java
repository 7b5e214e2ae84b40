/*
 * Sends one HTTP request per call and returns its status, text and cookies. The four public
 * methods differ only in the method and in whether redirects are followed, and all of them go
 * through request. request picks the target address, builds a URL-encoded form from the params,
 * puts it in the query for GET or in the body for POST, applies the extra headers, reads the
 * answer in the request's charset and collects the Set-Cookie values. The connection is
 * disconnected in the finally block, even when an exception is thrown.
 */
package com.dradetor.mobile.library.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Synchronous HTTP calls for the loaders' background tasks. A non-2xx answer comes back as its
 * status, not as an exception. When the system property "ymhospital.server" holds a base address,
 * every request goes there with the URL's path and query kept.
 */
public class NetworkHelper {
    /**
     * Used for both connect and read, so a silent server fails a call after about 15 s in either
     * phase.
     */
    private static final int TIMEOUT = 15000;

    public static TaskReturn get(TaskParams params) throws Exception {
        return request(params, "GET", true);
    }

    /**
     * Any 3xx answer, not only 302, yields its Location header here; 2xx and error answers still
     * yield their body.
     */
    public static TaskReturn get302(TaskParams params) throws Exception {
        return request(params, "GET", false);
    }

    public static TaskReturn post(TaskParams params) throws Exception {
        return request(params, "POST", true);
    }

    public static TaskReturn postAndGet302(TaskParams params) throws Exception {
        return request(params, "POST", false);
    }

    /**
     * Entries are joined in the map's iteration order, which for a HashMap is not insertion order,
     * and a null value is sent as an empty field: {a=1, b=null} gives "a=1&b=" or "b=&a=1".
     */
    private static String formString(TaskParams params) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.getParams().entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), params.getCharsetString())).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), params.getCharsetString()));
        }
        return sb.toString();
    }

    /**
     * With the property set to BASE, a URL whose path and query are /x.php?id=1 becomes BASE +
     * "/x.php?id=1"; getFile drops the original host, port and any fragment.
     */
    private static String target(String urlString) throws Exception {
        String base = System.getProperty("ymhospital.server");
        if (base == null || base.length() == 0)
            return urlString;
        URL url = new URL(urlString);
        return base + url.getFile();
    }

    private static TaskReturn request(TaskParams params, String method, boolean follow) throws Exception {
        String urlString = target(params.getUrlString());
        String form = formString(params);
        boolean isPost = method.equals("POST");
        // GET uses & when the URL already has a query, so "/a?x=1" plus "y=2" becomes
        // "/a?x=1&y=2".
        if (!isPost && form.length() > 0)
            urlString += (urlString.contains("?") ? "&" : "?") + form;
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(follow);
            for (Map.Entry<String, String> e : params.getHeader().entrySet()) {
                if (e.getValue() != null)
                    conn.setRequestProperty(e.getKey(), e.getValue());
            }
            if (isPost) {
                conn.setDoOutput(true);
                // This is set after the custom headers, so for POST it overrides any Content-Type
                // given in params.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + params.getCharsetString());
                OutputStream os = conn.getOutputStream();
                // The body is encoded in the same charset that Content-Type names, so the server
                // decodes it as it was sent.
                os.write(form.getBytes(params.getCharsetString()));
                os.close();
            }
            int code = conn.getResponseCode();
            String message;
            // Only with follow off does a 3xx skip the body; with follow on, a 3xx that still
            // reaches here is read as a body.
            if (code >= 300 && code < 400 && !follow) {
                message = conn.getHeaderField("Location");
            } else {
                // Codes of 400 and up are read from the error stream, which can be null when there
                // is no body; that case gives an empty message instead of an exception.
                InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                if (is != null) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1)
                        bos.write(buf, 0, len);
                    is.close();
                }
                // The answer is decoded with the request's charset, so that charset must match the
                // server's or the text comes out garbled.
                message = bos.toString(params.getCharsetString());
            }
            TaskReturn taskReturn = new TaskReturn(code, message, params.getTag());
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // Names are compared ignoring case, and the null key that holds the status line is
                // skipped.
                if (h.getKey() != null && h.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String value : h.getValue()) {
                        // Keyed by name, so a later cookie of the same name replaces an earlier
                        // one; attributes such as Path are dropped and only name=value is kept.
                        for (HttpCookie cookie : HttpCookie.parse(value))
                            taskReturn.getCookieMap().put(cookie.getName(), cookie.getName() + "=" + cookie.getValue());
                    }
                }
            }
            return taskReturn;
        } finally {
            conn.disconnect();
        }
    }
}
