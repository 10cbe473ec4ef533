package kr.ixtevio.lib.zoneplayer.util;

import android.content.Context;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thumbnail files of downloaded contents, under files/thumbnails (made by ContentFileManager).
 */
public class ThumbnailFileManager {

    private ThumbnailFileManager() {
    }

    /**
     * The file for the thumbnail at url: files/thumbnails/&lt;siteId&gt;/&lt;MD5 of url&gt;. Creates the
     * directories, not the file.
     */
    public static File createThumbnailFile(Context context, String siteId, String url) {
        File dir = new File(new File(context.getFilesDir(), "thumbnails"), siteId);
        dir.mkdirs();
        return new File(dir, md5(url));
    }

    public static void deleteThumbnailFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
