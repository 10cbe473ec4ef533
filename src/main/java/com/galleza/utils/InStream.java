package com.galleza.utils;

import android.util.Pair;

import com.galleza.data.consts.NETWORK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import timber.log.Timber;

/**
 * Read side of {@link OutStream}: files, HTTP responses and UTF-8 text. Text is always read as
 * UTF-8.
 */
public final class InStream {

    private static final byte[] UTF8_BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private InStream() {
    }

    public static InputStream streamFromFile(File path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    public static Reader readerFromFile(File path) throws IOException {
        return fixBOM(streamFromFile(path));
    }

    /**
     * A UTF-8 reader over in that skips a leading byte order mark (EF BB BF), which some server
     * replies start with and which the XML parsers reject.
     */
    public static Reader fixBOM(InputStream in) throws IOException {
        PushbackInputStream pushback = new PushbackInputStream(in, UTF8_BOM.length);
        byte[] head = new byte[UTF8_BOM.length];
        int read = 0;
        int n;
        while (read < head.length && (n = pushback.read(head, read, head.length - read)) > 0) {
            read += n;
        }
        boolean hasBom = read == head.length
                && head[0] == UTF8_BOM[0] && head[1] == UTF8_BOM[1] && head[2] == UTF8_BOM[2];
        if (!hasBom && read > 0) {
            pushback.unread(head, 0, read);
        }
        return new BufferedReader(new InputStreamReader(pushback, StandardCharsets.UTF_8));
    }

    /**
     * The rest of reader as one String. The reader is left open.
     */
    public static String toString(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, read);
        }
        return sb.toString();
    }

    /**
     * Reads the String[] that OutStream.fromStrings wrote (Java serialization). Returns null on
     * any failure. The stream is closed either way.
     */
    public static String[] toStrings(InputStream in) {
        // Closing the object stream also closes in; in alone is closed if the header read fails.
        try (InputStream input = in; ObjectInputStream is = new ObjectInputStream(input)) {
            return (String[]) is.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * GET request; the body of a 2xx reply. Other replies throw an IOException
     * (FileNotFoundException for 404/410); a timeout throws SocketTimeoutException.
     */
    public static InputStream streamFromUrl(String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("GET");
        return connection.getInputStream();
    }

    /**
     * POST request with params sent as an application/x-www-form-urlencoded UTF-8 body (board
     * posts send Subject and Message this way, text too long and too free for a URL or header).
     * Same reply handling as {@link #streamFromUrl(String)}.
     */
    public static InputStream streamFromUrl(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
            if (param.getValue() != null) {
                body.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return connection.getInputStream();
    }

    /**
     * GET request. first: whether the reply was 200 OK; second: its body then, else null.
     */
    public static Pair<Boolean, InputStream> fromUrl(String url) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("GET");
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            return new Pair<>(true, connection.getInputStream());
        }
        connection.disconnect();
        return new Pair<>(false, null);
    }

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(NETWORK.CONNECTION_TIMEOUT);
        connection.setReadTimeout(NETWORK.READ_TIMEOUT);
        connection.setRequestProperty("User-Agent", NETWORK.USER_AGENT);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        return connection;
    }
}
