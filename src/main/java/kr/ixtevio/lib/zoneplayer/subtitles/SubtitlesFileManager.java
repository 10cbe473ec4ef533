package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads streamed content's subtitle files into the app cache (folder "subtitles"). Downloads
 * block, so they run off the main thread.
 */
public class SubtitlesFileManager {

    /** {@link #getSubtitlesFile}: the file was downloaded. */
    public static final int RESULT_OK = 0;
    /** {@link #getSubtitlesFile}: the download failed; no file is left. */
    public static final int RESULT_FAIL = -1;

    private static final String CACHE_FOLDER = "subtitles";
    private static final int TIME_OUT_CONNECT = 3000;
    private static final int TIME_OUT_READ = 6000;

    /** Kept as given: an activity passes itself before its base context is attached. */
    private final Context mContext;

    public SubtitlesFileManager(Context context) {
        mContext = context;
    }

    /**
     * The cache file for a subtitle URL (named after the URL's hash), with its folder created. The
     * file itself is written by {@link #getSubtitlesFile}.
     */
    public File createCacheFile(Context context, String url) {
        File folder = new File(context.getCacheDir(), CACHE_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, Integer.toHexString(url.hashCode()) + ".smi");
    }

    /**
     * Downloads url into dest, replacing it.
     *
     * @return {@link #RESULT_OK} when a non-empty file was received, else {@link #RESULT_FAIL}
     */
    public int getSubtitlesFile(String url, File dest) {
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIME_OUT_CONNECT);
            connection.setReadTimeout(TIME_OUT_READ);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return RESULT_FAIL;
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(dest, false);
            long total = 0;
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
            } finally {
                out.close();
                in.close();
            }
            done = total > 0;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!done) {
                dest.delete();
            }
        }
        return done ? RESULT_OK : RESULT_FAIL;
    }

    /** Deletes every downloaded subtitle file. */
    public void deleteCacheFile() {
        File[] files = new File(mContext.getCacheDir(), CACHE_FOLDER).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }
}
