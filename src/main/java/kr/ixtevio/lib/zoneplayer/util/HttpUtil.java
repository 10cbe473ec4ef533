package kr.ixtevio.lib.zoneplayer.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Plain HTTP GET used by the LMS keep-alive.
 */
public class HttpUtil {
    private static final int CONN_TIME_OUT = 3000;
    private static final int READ_TIME_OUT = 6000;

    private static final HttpUtil instance = new HttpUtil();

    public static HttpUtil getInstance() {
        return instance;
    }

    /**
     * GET url with params appended as its query string. Values go in as given: callers encode
     * them (the LMS task URL-encodes extinfo itself).
     *
     * @param headers request headers, or null
     * @param params  query parameters, or null
     * @return the body, or null when the request failed
     */
    public SimpleHttpResponse get(String url, HashMap<String, String> headers, HashMap<String, String> params) {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
            }
        }
        String requestUrl = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONN_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return new SimpleHttpResponse(body.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
