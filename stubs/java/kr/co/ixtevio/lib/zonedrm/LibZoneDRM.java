// Stand-in for kr.co.ixtevio.lib.zonedrm.LibZoneDRM, the player's DRM library, which is not
// available to this build (no Maven artifact). It issues no licence of its own:
// saveCertificate asks the content server whether a file is protected and answers 2007 (content
// without DRM, downloaded as a plain file) only when the server says it is plain; for protected
// content it refuses, and it saves nothing, so getLocalCertificate has nothing to give back.
// startHttpd/getPort/stopHttpd run a small HTTP/1.1 file server on the loopback address that
// serves the downloaded files at http://localhost:<port><absolute path> (GET and HEAD, with byte
// ranges so the players can seek). The server is process-wide: it is stopped from another
// instance than the one that started it.
package kr.co.ixtevio.lib.zonedrm;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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
    private static final int SIZE_BUFFER = 64 * 1024;

    private static ServerSocket serverSocket;
    private static String httpdRoot;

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
            if (serverSocket != null) {
                return 0;
            }
            try {
                serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                e.printStackTrace();
                return ERROR_HTTPD;
            }
            httpdRoot = root;
            final ServerSocket socket = serverSocket;
            Thread acceptor = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        Thread worker = new Thread(() -> serve(client), "ZoneHttpD-client");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stopHttpd
                    }
                }
            }, "ZoneHttpD");
            acceptor.setDaemon(true);
            acceptor.start();
            return 0;
        }
    }

    /**
     * @return the port of the local file server, 0 when it is not running
     */
    public int getPort() {
        synchronized (LibZoneDRM.class) {
            return serverSocket == null ? 0 : serverSocket.getLocalPort();
        }
    }

    public void stopHttpd() {
        synchronized (LibZoneDRM.class) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                serverSocket = null;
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

    private static void serve(Socket client) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            String range = null;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }

            String[] request = requestLine.split(" ");
            if (request.length < 2 || !(request[0].equals("GET") || request[0].equals("HEAD"))) {
                writeHead(out, "405 Method Not Allowed", 0, null, null);
                return;
            }
            String path = request[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            File file = new File(httpdRoot, URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
            if (!file.isFile()) {
                writeHead(out, "404 Not Found", 0, null, null);
                return;
            }

            long length = file.length();
            long start = 0;
            long end = length - 1;
            String status = "200 OK";
            String contentRange = null;
            long[] bytes = range == null ? null : parseRange(range, length);
            if (bytes != null) {
                if (bytes[0] >= length || bytes[0] > bytes[1]) {
                    writeHead(out, "416 Range Not Satisfiable", 0, "bytes */" + length, null);
                    return;
                }
                start = bytes[0];
                end = bytes[1];
                status = "206 Partial Content";
                contentRange = "bytes " + start + "-" + end + "/" + length;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            writeHead(out, status, end - start + 1, contentRange, type != null ? type : "application/octet-stream");

            if (request[0].equals("GET")) {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(start);
                    byte[] buffer = new byte[SIZE_BUFFER];
                    long remaining = end - start + 1;
                    int read;
                    while (remaining > 0 && (read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // the player closed the connection, e.g. to seek
        }
    }

    /**
     * The first range of a "bytes=" header as {first, last}, last capped at length - 1; null for
     * a header it cannot read, which is then ignored.
     */
    private static long[] parseRange(String range, long length) {
        if (!range.startsWith("bytes=")) {
            return null;
        }
        String spec = range.substring("bytes=".length());
        int comma = spec.indexOf(',');
        if (comma >= 0) {
            spec = spec.substring(0, comma);
        }
        int dash = spec.indexOf('-');
        if (dash < 0) {
            return null;
        }
        try {
            String first = spec.substring(0, dash).trim();
            String last = spec.substring(dash + 1).trim();
            if (first.isEmpty()) {
                return new long[] {Math.max(0, length - Long.parseLong(last)), length - 1};
            }
            return new long[] {Long.parseLong(first), last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void writeHead(OutputStream out, String status, long contentLength, String contentRange,
                                  String contentType) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        head.append("Content-Length: ").append(contentLength).append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) {
            head.append("Content-Range: ").append(contentRange).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * One header line without its CRLF; null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
