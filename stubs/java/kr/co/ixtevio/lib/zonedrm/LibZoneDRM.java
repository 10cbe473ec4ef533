// Stand-in for kr.co.ixtevio.lib.zonedrm.LibZoneDRM, the player's DRM library, which is not
// available to this build (no Maven artifact). It issues no licence of its own:
// saveCertificate asks the content server whether a file is protected and answers 2007 (content
// without DRM, downloaded as a plain file) only when the server says it is plain; for protected
// content it refuses, and it saves nothing, so getLocalCertificate has nothing to give back.
// startHttpd/getPort/stopHttpd run NanoHTTPD's SimpleWebServer (org.nanohttpd:nanohttpd-webserver)
// on the loopback address, serving the downloaded files at http://localhost:<port><absolute path>
// (with byte ranges so the players can seek). The server is process-wide: it is stopped from
// another instance than the one that started it.
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import fi.iki.elonen.SimpleWebServer;

import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

public class LibZoneDRM {
    /** saveCertificate: the content has no DRM; download it as a plain file. */
    private static final int RESULT_NO_DRM = 2007;
    /** saveCertificate: the content is protected, and this stand-in cannot obtain a licence. */
    private static final int ERROR_LICENSE_UNAVAILABLE = 9001;
    /** saveCertificate: the content server could not be asked. */
    private static final int ERROR_SERVER = 9002;
    /** startHttpd: the local server could not be opened. */
    private static final int ERROR_HTTPD = 9003;

    private static final int TIME_OUT = 5000;

    private static SimpleWebServer httpd;

    private final Context context;

    public LibZoneDRM(Context context) {
        this.context = context;
    }

    /**
     * Starts the local file server serving the files under root; does nothing if it runs already.
     *
     * @return 0 when running, else ERROR_HTTPD
     */
    public int startHttpd(String root) {
        synchronized (LibZoneDRM.class) {
            if (httpd != null) {
                return 0;
            }
            SimpleWebServer server = new SimpleWebServer("localhost", 0, new File(root), true);
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_HTTPD;
            }
            httpd = server;
            return 0;
        }
    }

    /**
     * @return the port of the local file server, 0 when it is not running
     */
    public int getPort() {
        synchronized (LibZoneDRM.class) {
            return httpd == null ? 0 : httpd.getListeningPort();
        }
    }

    public void stopHttpd() {
        synchronized (LibZoneDRM.class) {
            if (httpd != null) {
                httpd.stop();
                httpd = null;
            }
        }
    }

    /**
     * Asks the content server, with a HEAD request to &lt;content server&gt;/service/certificate_dn/&lt;fileName&gt;,
     * whether the file is protected: it is plain only for an answer 200 carrying
     * "X-Content-Protection: none".
     *
     * @return RESULT_NO_DRM for plain content, ERROR_LICENSE_UNAVAILABLE for protected content,
     *         ERROR_SERVER when the server could not be asked; never 0, as no licence is saved
     */
    public int saveCertificate(String siteId, String userId, String userPw, String userKey, String etcInfo,
                               String deviceId, String fileName, String filePath) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ConfigurationManager.getContentServerUrl(context)
                    + "/service/certificate_dn/" + fileName).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK
                    && "none".equals(conn.getHeaderField("X-Content-Protection"))) {
                return RESULT_NO_DRM;
            }
            return ERROR_LICENSE_UNAVAILABLE;
        } catch (IOException e) {
            e.printStackTrace();
            return ERROR_SERVER;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return the licence saved for filePath; always null, as this stand-in saves none
     */
    public CertificateInfo getLocalCertificate(String filePath) {
        return null;
    }
}
