/*
 * Each request goes through handle, which parses it into a Req and then takes one of two paths.
 * The content paths go to content without a lock. Every other path runs through route while
 * holding the Store's monitor, so the handlers that change its in-memory maps run one at a time.
 * Replies are built as strings by the el, xml, html, page and json helpers. Served files are not
 * read from disk: their bytes are generated from a hash of the name, so any byte range can be
 * produced on its own.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's server, which can't be had here: a plain JDK HTTP server on the loopback
 * address that answers, from the data set in stubs/server/data and from each request, every
 * request the app and its player library build: the pages of UrlHelper under {@link #baseUrl()},
 * the daily test and social login pages beside it, the player's info/auth/LMS/DRM calls under
 * {@code /player/} and the content server ({@code /service/certificate_dn/}, {@code /service/thumbnail/},
 * {@code /vod/}, {@code /files/}) under {@link #contentBaseUrl()}. What requests change is kept in
 * memory. It uses no class of the app. See stubs/server/README.md.
 */
public final class StandInServer {
    static final String APP = "/M/Napp/ML/V2/", CM = "/M/Napp/CM/", COMM = "/Comm/member/";

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;

    private StandInServer(int port, Path dataDir) throws IOException {
        store = new Store(dataDir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 takes any free port. */
    public static StandInServer start(int port, Path dataDir) throws IOException {
        StandInServer server = new StandInServer(port, dataDir);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The content server's base: the player's downloads go to {@code <contentBase>/service/certificate_dn/<file>}. */
    public String contentBaseUrl() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + port();
    }

    /** What the app's server-URL setting is set to; UrlHelper appends the page names to it. */
    public String baseUrl() {
        return contentBaseUrl() + APP;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Arguments: [port (0 = any free port)] [data folder, default stubs/server/data]. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Stand-in server on port " + server.port() + ": server URL " + server.baseUrl()
                + " , content base " + server.contentBaseUrl());
    }

    // ------------------------------------------------------------------ requests

    /** One request: its query (and form body) parameters, case-insensitive, and the &lt;msg&gt; token. */
    private static final class Req {
        final HttpExchange ex;
        final String path, rawQuery;
        final Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** uid, group, model, device id, test, IP, time (UrlHelper.getDefaultMsg). */
        String[] msg;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getRawPath();
            rawQuery = Objects.toString(ex.getRequestURI().getRawQuery(), "");
            parse(rawQuery);
            if ("POST".equals(ex.getRequestMethod()))
                parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }

        private void parse(String query) {
            for (String part : query.split("&")) {
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                String key = dec(eq < 0 ? part : part.substring(0, eq));
                // A bare key containing !$! is taken as the msg token and split with limit -1, so
                // empty fields keep their places; uid() reads a first field of ~ as no user.
                if (eq < 0 && key.contains("!$!")) msg = key.split("!\\$!", -1);
                else p.putIfAbsent(key, eq < 0 ? "" : dec(part.substring(eq + 1)));
            }
        }

        String get(String key) {
            return p.get(key);
        }

        String uid() {
            return msg == null || msg[0].equals("~") ? null : msg[0];
        }

        String device() {
            return msg != null && msg.length > 3 ? msg[3] : "";
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req r = new Req(ex);
            String path = r.path;
            if (path.startsWith("/service/") || path.startsWith("/vod/") || path.startsWith("/files/")) {
                content(r);     // streams; reads only the data set
            } else {
                synchronized (store) {
                    route(r);
                }
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws Exception {
        String path = r.path;
        if (path.startsWith(APP)) {
            String page = path.substring(APP.length());
            switch (page) {
                case "LoginChkV2.asp" -> loginChk(r);
                case "LoginSetCookie.asp" -> loginSetCookie(r);
                case "PhoneAuth.asp" -> phoneAuth(r);
                case "DeviceSupportExt.asp" -> deviceSupport(r);
                case "MyCrsv2.asp" -> courseList(r, false);
                case "freeCrs.asp" -> courseList(r, true);
                case "CrsHiddenFavoriteYN.asp" -> hiddenFavorite(r);
                case "SectionListV2.asp" -> sectionList(r, false);
                case "getLastStudiedCrsUrlV2.asp" -> sectionList(r, true);
                case "CrsPlayRecord.asp" -> playRecord(r);
                case "CrsDownloadEvent.asp" -> downloadEvent(r);
                case "itauth/ZoneAuthGate.asp" -> zoneAuthGate(r);
                case "events.asp" -> events(r);
                case "BoardList.asp" -> boardList(r);
                case "BoardView.asp" -> boardView(r);
                case "BoardSave.asp" -> boardSave(r);
                case "SubNoteL.asp" -> subNoteList(r);
                case "SubNoteV.asp", "SubNoteW.asp", "SubNoteD.asp" -> subNote(r, page.charAt(7));
                case "version.asp" -> xml(r, "android".equals(r.get("type"))
                        ? "<r>" + el("code", store.props.getProperty("versionCode")) + "</r>" : error("unknown type"));
                case "getPreviousVersion.asp" -> previousVersion(r);
                default -> send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals(CM + "oneday_test.asp")) {
            dailyTest(r);
        } else if (path.equals(COMM + "social_login_redirect.asp")) {
            socialLogin(r);
        } else if (path.startsWith("/player/")) {
            player(r, path.substring("/player/".length()));
        } else {
            send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ login and device

    /** The password hash that LoginExecutor sent scrambled in i/k/t (MsgScrambler), or null when they don't hold together. */
    private static String scrambledPassword(Req r) {
        String iv = r.get("i"), key = r.get("k"), t = r.get("t");
        // t must have 40 characters. The 13 at odd indexes 1 to 25 are the time digits, and the
        // other 27 must match the first 27 hex digits of the time's MD5. k and i together give 128
        // characters: the even indexes must spell SHA-256 of the time, and the 64 odd ones are the
        // password hash that is returned.
        if (iv == null || key == null || t == null || t.length() != 40 || key.length() != 64 || iv.length() != 64) return null;
        // t interleaves the first 27 hex digits of MD5(time) with the 13 digits of the time: time at odd places up to 25
        StringBuilder time = new StringBuilder(), md5 = new StringBuilder();
        for (int i = 0; i < t.length(); i++) (i < 26 && i % 2 == 1 ? time : md5).append(t.charAt(i));
        if (!time.toString().matches("\\d{13}") || !Store.md5(time.toString()).substring(0, 27).equalsIgnoreCase(md5.toString()))
            return null;
        // k + i interleave SHA-256(time) with the password's SHA-256
        String both = key + iv;
        StringBuilder shaTime = new StringBuilder(), password = new StringBuilder();
        for (int i = 0; i < both.length(); i++) (i % 2 == 0 ? shaTime : password).append(both.charAt(i));
        return Store.sha256(time.toString()).equalsIgnoreCase(shaTime.toString()) ? password.toString() : null;
    }

    private boolean passwordMatches(Map<String, String> user, String hash) {
        return hash != null && hash.equalsIgnoreCase(Store.sha256(user.get("password")));
    }

    private void loginChk(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        String hash = scrambledPassword(r);
        // LoginChk: 1 unknown user, 3 i/k/t don't check out, 2 wrong password, 0 success. Only
        // success records id|device in logins, which phoneAuth requires for a non-social check.
        int chk = user == null ? 1 : hash == null ? 3 : passwordMatches(user, hash) ? 0 : 2;
        if (chk == 0) store.logins.add(user.get("id") + "|" + r.device());
        xml(r, "<r>" + el("LoginChk", chk) + (chk == 0 ? el("LoginSite", store.props.getProperty("siteCode")) : "") + "</r>");
    }

    private void phoneAuth(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        boolean sns = "Yes".equals(r.get("fromSNS"));
        if (user == null) { xml(r, error("unknown user")); return; }
        if (sns ? user.get("sns").isEmpty() : !store.logins.contains(user.get("id") + "|" + r.device())) {
            xml(r, error(sns ? "no social login linked" : "log in first"));
            return;
        }
        int code;
        Set<String> devices = store.devices.computeIfAbsent(user.get("id"), k -> new HashSet<>());
        int max = Store.integer(user.get("maxDevices"), 0);
        // 999 blocked, 0 device already registered, 998 the maxDevices limit is reached (0 or
        // missing means no limit); otherwise the device is added and the code is 1.
        if ("1".equals(user.get("blocked"))) code = 999;
        else if (devices.contains(r.device())) code = 0;
        else if (max > 0 && devices.size() >= max) code = 998;
        else { devices.add(r.device()); code = 1; }
        xml(r, "<r>" + el("AuthChk", code) + "</r>");
    }

    /** Device ids for DeviceProvisioner.provision: AES/CBC/PKCS5, zero IV, keys from the uid's last 6 characters and token[3..13). */
    private void deviceSupport(Req r) throws Exception {
        Map<String, String> user = store.userOf(r.uid());
        String token = r.get("token");
        if (user == null || "1".equals(user.get("blocked"))) { xml(r, error("unknown user")); return; }
        if (token == null || token.length() < 13) { xml(r, error("bad token")); return; }
        // twice doubles the uid before the last 6 characters are taken: for uid alice, twice is
        // alicealice and the salt is ealice. salt plus the 10-character token part makes a
        // 16-character key, which is AES-128 for single-byte characters.
        String uid = r.uid(), twice = uid + uid, salt = twice.substring(twice.length() - 6), part = token.substring(3, 13);
        String secret = store.props.getProperty("deviceSecret");
        String id = Store.sha256(uid + "|" + r.device() + "|" + secret), ext = Store.sha256(id + "|ext|" + secret);
        xml(r, "<r>" + el("DeviceId", aes(salt + part, id)) + el("DeviceExtId", aes(part + salt, ext)) + "</r>");
    }

    private static String aes(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
        return Store.hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ------------------------------------------------------------------ courses and sections

    private void courseList(Req r, boolean bonus) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        if (user == null) { xml(r, error("unknown user")); return; }
        List<Map<String, String>> list = store.courseList(user, bonus);
        StringBuilder sb = new StringBuilder("<MyCrsList t=\"" + list.size() + "\"><meta>")
                .append(el("profSelStatus", Store.integer(user.get("profSelStatus"), 0))).append("</meta>");
        for (Map<String, String> c : paged(list, r)) {
            List<Map<String, String>> secs = store.sectionsOf(c.get("CrsCode"));
            long last = store.lastStudyTime(user, c);
            int status = store.crsStatus.getOrDefault(user.get("id") + "|" + c.get("CrsCode"), 0);
            sb.append("<CrsTurn>").append(el("CrsName", c.get("CrsName"))).append(el("CrsTerm", store.term(c)))
                    .append(el("OpenCrsCode", c.get("OpenCrsCode"))).append(el("ApplySeq", c.get("ApplySeq")))
                    .append(el("CrsCode", c.get("CrsCode"))).append(el("CrsProgress", store.crsProgress(user, c)))
                    .append(el("CrsInfoUrl", contentBaseUrl() + "/files/info/" + c.get("CrsCode") + ".html"))
                    .append(el("CrsLimitTime", c.get("limitHours"))).append(el("CrsStatus", c.get("status")))
                    .append(el("subject", c.get("subject")))
                    .append(el("lastStudyTime", last > 0 ? Store.STUDIED.format(local(last)) : ""))
                    .append(el("numOfStudiedCourse", secs.stream().filter(s -> store.peekProgress(user, s.get("CrsCode"), s.get("SecNo"))[0] > 0).count()))
                    .append(el("numOfCourse", secs.size())).append(el("courseTime", c.get("courseTime")))
                    .append(el("profId", c.get("profId"))).append(el("profName", c.get("profName")))
                    .append(el("crsTypeName", c.get("typeName")))
                    .append(el("CrsStatusMode", (status & 2) != 0 ? 2 : (status & 1) != 0 ? 1 : 0))
                    .append(el("CrsTabMode", c.get("tabMode"))).append(el("CrsTabName", c.get("tabName"))).append("</CrsTurn>");
        }
        xml(r, sb.append("</MyCrsList>").toString());
    }

    private void hiddenFavorite(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        Map<String, String> c = store.course(r.get("CrsCode"), r.get("OpenCrsCode"), r.get("ApplySeq"));
        String value = Objects.toString(r.get("CrsHiddenFavoriteYN"), "");
        int update = -1;
        if (store.canStudy(user, c) && value.matches("(Hidden|Favorite)[YN]")) {
            String key = user.get("id") + "|" + c.get("CrsCode");
            // update is 1 when the bit changed, 0 when it already had that value, and stays -1 for
            // a course the user can't study or a value other than Hidden/Favorite followed by Y/N.
            int bit = value.startsWith("Hidden") ? 2 : 1, old = store.crsStatus.getOrDefault(key, 0);
            int now = value.endsWith("Y") ? old | bit : old & ~bit;
            store.crsStatus.put(key, now);
            update = now != old ? 1 : 0;
        }
        xml(r, "<CrsTurn>" + el("CrsCode", r.get("CrsCode")) + el("OpenCrsCode", r.get("OpenCrsCode")) + el("update", update) + "</CrsTurn>");
    }

    private void sectionList(Req r, boolean lastStudied) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        Map<String, String> c = store.course(r.get("CrsCode"), r.get("OpenCrsCode"), r.get("ApplySeq"));
        if (!store.canStudy(user, c)) { xml(r, "<SectionList n=\"0\"></SectionList>"); return; }
        List<Map<String, String>> secs = store.sectionsOf(c.get("CrsCode"));
        Map<String, String> last = store.lastStudied(user, c);
        List<Map<String, String>> shown = lastStudied ? (last == null ? List.of() : List.of(last))
                : secs.subList(0, Math.min(secs.size(), Store.integer(r.get("PageListCnt"), secs.size())));
        StringBuilder sb = new StringBuilder("<SectionList n=\"" + shown.size() + "\">")
                .append(el("CrsProgress", store.crsProgress(user, c))).append(el("NoticeName", c.get("notice")));
        for (Map<String, String> s : shown) {
            double[] p = store.peekProgress(user, s.get("CrsCode"), s.get("SecNo"));
            String[] note = store.note(user, s.get("CrsCode"), s.get("SecNo"));
            String vod = s.get("vod");
            sb.append("<SecTurn no=\"").append(s.get("SecNo")).append("\">").append(el("SecName", s.get("SecName")))
                    .append(el("SecTime", s.get("SecTime"))).append(el("lastPlayedTime", (long) p[2]))
                    .append(el("SecUrlSD", vod.isEmpty() ? "" : vod + "_sd.mp4")).append(el("SecUrlHD", vod.isEmpty() ? "" : vod + "_hd.mp4"))
                    .append(el("SecLecPlan", s.get("lecPlan"))).append(el("SecProcType", s.get("procType")))
                    .append(el("SecStudyTime", (long) p[0] / 60)).append(el("SecStudyDuration", store.progressMinutes(user, s)))
                    .append("<AttachFiles>");
            for (String f : Store.attachments(s)) {
                String name = f.split(":")[0];
                sb.append("<file u=\"").append(esc(contentBaseUrl() + "/files/" + s.get("CrsCode") + "/" + name)).append("\">")
                        .append(esc(name)).append("</file>");
            }
            sb.append("</AttachFiles>").append(el("subnoteWroteTime", note == null ? "" : Store.DOTS.format(local(Long.parseLong(note[0]))))).append("</SecTurn>");
        }
        xml(r, sb.append("</SectionList>").toString());
    }

    /** CrsPlayRecord result: 0 ok, 3 study time used up, 4 played on another device, 13 not available, 14 not the user's course. */
    private String playCheck(Map<String, String> user, Map<String, String> c, Map<String, String> s, String device, boolean concurrent) {
        if (c == null || s == null) return "13";
        if (!store.canStudy(user, c)) return "14";
        if (store.expired(c) || s.get("vod").isEmpty()) return "13";
        // Study time is capped at SecTime minutes times playLimit: SecTime 30 with playLimit 2
        // answers 3 once 3600 seconds are recorded.
        if (store.peekProgress(user, c.get("CrsCode"), s.get("SecNo"))[0]
                >= Store.integer(s.get("SecTime"), 0) * 60.0 * Store.num(c.get("playLimit"))) return "3";
        Object[] live = store.live.get(user.get("id"));
        // Another device that recorded a live play less than 120 seconds ago blocks this one;
        // offline calls skip this check.
        if (concurrent && live != null && !live[0].equals(device) && System.currentTimeMillis() - (long) live[1] < 120_000) return "4";
        return "0";
    }

    private void playRecord(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        String type = Objects.toString(r.get("uType"), "");
        if (user == null || !type.matches("check|live|offline")) { xml(r, error(user == null ? "unknown user" : "bad uType")); return; }
        Map<String, String> c = store.course(r.get("CrsCode"), r.get("OpenCrsCode"), r.get("ApplySeq"));
        Map<String, String> s = c == null ? null : store.section(c.get("CrsCode"), r.get("CrsSecNo"));
        String result = playCheck(user, c, s, r.device(), !type.equals("offline"));
        // check only validates. live and offline add the minutes played and move the bookmark, and
        // only live marks the device as the one playing.
        if (result.equals("0") && !type.equals("check")) {
            long now = System.currentTimeMillis();
            double[] p = store.progress(user, c.get("CrsCode"), s.get("SecNo"));
            // PlayTime and SpeedTime come in minutes (the player's base-time and rate-time)
            p[0] += Store.num(r.get("PlayTime")) * 60;
            p[1] += Store.num(r.get("SpeedTime")) * 60;
            p[2] = Store.num(r.get("AutoBookmarkTime"));
            p[3] = now;
            if (type.equals("live")) store.live.put(user.get("id"), new Object[]{r.device(), now});
        }
        xml(r, "<r>" + el("Result", result) + "</r>");
    }

    private void downloadEvent(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        Map<String, String> c = store.course(r.get("CrsCode"), r.get("OpenCrsCode"), r.get("ApplySeq"));
        boolean ok = store.canStudy(user, c) && store.section(c.get("CrsCode"), r.get("CrsSecNo")) != null;
        xml(r, "<r>" + el("Result", ok ? 0 : 14) + "</r>");
    }

    // ------------------------------------------------------------------ stream keys (ZoneAuthGate) and the VOD server

    private String gateQuery(String uid) {
        // The token is valid for one hour. Its k is the first 32 hex digits of SHA-256 over
        // gateSecret|uid|exp, which content recomputes for each /vod/ request.
        long expires = System.currentTimeMillis() / 1000 + 3600;
        return "uid=" + enc(uid) + "&exp=" + expires + "&k=" + gateKey(uid, expires);
    }

    private String gateKey(String uid, long expires) {
        return Store.sha256(store.props.getProperty("gateSecret") + "|" + uid + "|" + expires).substring(0, 32);
    }

    private void zoneAuthGate(Req r) throws IOException {
        String uid = r.get("UID");
        boolean ok = store.userOf(uid) != null && "S".equals(r.get("CMode"));
        send(r.ex, 200, "text/plain; charset=utf-8", (ok ? gateQuery(uid) : "14").getBytes(StandardCharsets.UTF_8));
    }

    /** The short host code VideoQueue.urlBaseFix gives a VOD host. */
    private static String hostCode(String vod) {
        String host = vod.replaceFirst("^https?://", "").replaceFirst("/.*", "");
        return host.startsWith("m.site.gosi.") ? "A" : host.startsWith("m.site.land.") ? "B" : host.startsWith("m.partner.") ? "C" : "D";
    }

    private String vodUrl(String uid, Map<String, String> s) {
        String vod = s.get("vod");
        return contentBaseUrl() + "/vod/" + hostCode(vod) + "/" + vod.replaceFirst("^https?://[^/]+/", "") + "_hd.mp4?" + gateQuery(uid);
    }

    // ------------------------------------------------------------------ events, boards, sub-notes

    private void events(Req r) throws IOException {
        long updated = store.events.stream().mapToLong(e -> LocalDate.parse(e.get("date")).atStartOfDay(ZoneId.systemDefault())
                .toInstant().toEpochMilli()).max().orElse(0);
        Map<String, StringBuilder> groups = new LinkedHashMap<>();
        for (Map<String, String> e : store.events)
            groups.computeIfAbsent(e.get("group"), g -> new StringBuilder()).append("<event>")
                    .append(el("image", contentBaseUrl() + "/files/" + e.get("image")))
                    .append(el("url", contentBaseUrl() + "/files/" + e.get("url"))).append("</event>");
        StringBuilder sb = new StringBuilder("<x><events u=\"" + updated + "\">");
        groups.forEach((g, events) -> sb.append("<group n=\"").append(esc(g)).append("\">").append(events).append("</group>"));
        sb.append("</events><badges>").append(badge("notice", store.board("3399").size())).append(badge("news", store.board("3516").size()))
                .append(badge("event", store.events.size()))
                .append(badge("fcrs", store.courses.stream().filter(c -> c.get("kind").equals("free")).count()))
                .append(badge("dtest", store.dailyTests.size()));
        xml(r, sb.append("</badges></x>").toString());
    }

    private static String badge(String tag, long count) {
        return "<badge t=\"" + tag + "\" f=\"1\" c=\"" + count + "\"/>";
    }

    private void boardList(Req r) throws IOException {
        String bbsid = Objects.toString(r.get("bbsid"), "");
        Map<String, String> user = store.userOf(r.uid());
        List<Map<String, String>> all = store.board(bbsid), shown = new ArrayList<>();
        String head;
        int total;
        if (bbsid.equals("3609")) {
            // Q&A: the user's own threads; questions and how many of them have an answer
            List<Map<String, String>> mine = user == null ? List.of() : all.stream().filter(p -> p.get("owner").equals(user.get("id"))).toList();
            long questions = mine.stream().filter(p -> p.get("depth").equals("1")).count();
            long answered = mine.stream().filter(q -> q.get("depth").equals("1")
                    && mine.stream().anyMatch(a -> a.get("vid").equals(q.get("id")) && !a.get("depth").equals("1"))).count();
            total = mine.size();
            head = "<BoardList t=\"" + total + "\" q=\"" + questions + "\" a=\"" + answered + "\">";
            shown.addAll(paged(mine, r));
        } else {
            // notices and news: pinned posts on every page, numbered "-"
            List<Map<String, String>> normal = all.stream().filter(p -> !p.get("pinned").equals("1")).toList();
            total = normal.size();
            head = "<BoardList t=\"" + total + "\">";
            all.stream().filter(p -> p.get("pinned").equals("1")).forEach(shown::add);
            shown.addAll(paged(normal, r));
        }
        StringBuilder sb = new StringBuilder(head);
        List<Map<String, String>> numbered = bbsid.equals("3609") ? all.stream().filter(p -> user != null && p.get("owner").equals(user.get("id"))).toList()
                : all.stream().filter(p -> !p.get("pinned").equals("1")).toList();
        for (Map<String, String> p : shown) {
            String attach = p.get("attach").isEmpty() ? "" : contentBaseUrl() + "/files/board/" + p.get("attach").split(":")[0];
            long replies = all.stream().filter(a -> a.get("vid").equals(p.get("id")) && !a.get("depth").equals("1")).count();
            sb.append("<BoardTurn>").append(el("BLID", p.get("id"))).append(el("BLVID", p.get("vid"))).append(el("BLTitle", p.get("title")))
                    .append(el("BLDepth", p.get("depth"))).append(el("BLWriter", p.get("writer"))).append(el("BLDate", p.get("date")))
                    .append(el("BLReadCnt", p.get("readCnt"))).append(el("BLNoteCnt", replies)).append(el("BLAttach1", attach))
                    .append(el("BLAttach2", "")).append(el("BLDispNum", p.get("pinned").equals("1") ? "-" : total - numbered.indexOf(p)))
                    .append("</BoardTurn>");
        }
        xml(r, sb.append("</BoardList>").toString());
    }

    private void boardView(Req r) throws IOException {
        String bbsid = Objects.toString(r.get("bbsid"), "");
        Map<String, String> post = store.post(bbsid, r.get("ID"));
        Map<String, String> user = store.userOf(r.uid());
        if (post == null || (bbsid.equals("3609") && (user == null || !post.get("owner").equals(user.get("id"))))) {
            send(r.ex, post == null ? 404 : 403, "text/html; charset=utf-8", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        post.put("readCnt", Integer.toString(Store.integer(post.get("readCnt"), 0) + 1));
        html(r, "<html><head><meta charset=\"utf-8\"><title>" + esc(post.get("title")) + "</title><!--<BLReadCnt>" + post.get("readCnt")
                + "</BLReadCnt>--></head><body>" + post.get("body") + "</body></html>");
    }

    private void boardSave(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        String mode = Objects.toString(r.get("mode"), ""), subject = r.get("Subject"), message = r.get("Message");
        Map<String, String> post = store.post("3609", r.get("ID"));
        boolean own = user != null && post != null && post.get("owner").equals(user.get("id"));
        boolean filled = subject != null && !subject.isBlank() && message != null && !message.isBlank();
        boolean ok = false;
        if (user != null && "3609".equals(r.get("bbsid"))) {
            switch (mode) {
                case "Insert" -> {
                    if (ok = filled) store.posts.add(newPost(user, null, 1, subject, message));
                }
                case "Update" -> {
                    if (ok = own && filled) { post.put("title", subject); post.put("body", message); }
                }
                case "Delete" -> {
                    if (ok = own) store.posts.removeIf(p -> p == post || (post.get("depth").equals("1") && p.get("bbsid").equals("3609")
                            && p.get("vid").equals(post.get("id"))));
                }
                case "Reply" -> {
                    if (ok = own && filled && post.get("vid").equals(r.get("VID")))
                        store.posts.add(newPost(user, post, Store.integer(r.get("Depth"), 1) + 1, subject, message));
                }
                default -> { }
            }
        }
        xml(r, "<r>" + el("Result", ok ? 1 : 0) + "</r>");
    }

    private Map<String, String> newPost(Map<String, String> user, Map<String, String> parent, int depth, String title, String body) {
        Map<String, String> p = new HashMap<>();
        String id = Integer.toString(store.nextPostId++);
        p.put("bbsid", "3609");
        p.put("id", id);
        p.put("vid", parent == null ? id : parent.get("vid"));
        p.put("depth", Integer.toString(depth));
        p.put("owner", parent == null ? user.get("id") : parent.get("owner"));
        // the writer's login id (id@domain), which QnaActivity compares with its user's
        p.put("writer", user.get("id") + "@" + store.props.getProperty("domain"));
        p.put("date", LocalDate.now().format(Store.DAY));
        p.put("pinned", "");
        p.put("readCnt", "0");
        p.put("attach", "");
        p.put("title", title);
        p.put("body", body);
        return p;
    }

    private void subNoteList(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        StringBuilder courses = new StringBuilder();
        int count = 0;
        if (user != null && !store.isFree(user)) {
            for (Map<String, String> c : store.courses) {
                if (!store.canStudy(user, c) || (r.get("CrsCode") != null && !(c.get("CrsCode").equals(r.get("CrsCode"))
                        && c.get("OpenCrsCode").equals(r.get("OpenCrsCode"))))) continue;
                StringBuilder secs = new StringBuilder();
                int n = 0;
                long latest = 0;
                for (Map<String, String> s : store.sectionsOf(c.get("CrsCode"))) {
                    String[] note = store.note(user, c.get("CrsCode"), s.get("SecNo"));
                    if (note == null || (r.get("CrsSecNo") != null && !s.get("SecNo").equals(r.get("CrsSecNo")))) continue;
                    n++;
                    latest = Math.max(latest, Long.parseLong(note[0]));
                    secs.append("<SecTurn no=\"").append(s.get("SecNo")).append("\">").append(el("SecName", s.get("SecName")))
                            .append("<NoteList><NoteTurn>").append(el("SecTime", Store.NOTE.format(local(Long.parseLong(note[0])))))
                            .append(el("NoteContent", note[1])).append("</NoteTurn></NoteList></SecTurn>");
                }
                if (n == 0) continue;
                count++;
                courses.append("<CrsTurn>").append(el("CrsName", c.get("CrsName"))).append(el("OpenCrsCode", c.get("OpenCrsCode")))
                        .append(el("CrsCode", c.get("CrsCode"))).append(el("ApplySeq", c.get("ApplySeq")))
                        .append(el("WriteTime", Store.DOTS.format(local(latest))))
                        .append(el("profId", c.get("profId"))).append(el("SecCnt", n)).append("<SecList>").append(secs)
                        .append("</SecList></CrsTurn>");
            }
        }
        xml(r, "<CrsList n=\"" + count + "\">" + courses + "</CrsList>");
    }

    private void subNote(Req r, char kind) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        Map<String, String> c = store.course(r.get("CrsCode"), r.get("OpenCrsCode"), r.get("ApplySeq"));
        Map<String, String> s = c == null ? null : store.section(c.get("CrsCode"), r.get("CrsSecNo"));
        boolean ok = s != null && store.canStudy(user, c) && !store.isFree(user);
        String key = ok ? user.get("id") + "|" + c.get("CrsCode") + "|" + s.get("SecNo") : null;
        if (kind == 'V') {
            String[] note = ok ? store.notes.get(key) : null;
            xml(r, note == null ? "<SubNote/>" : "<SubNote><NoteTurn>" + el("SecTime", Store.NOTE.format(local(Long.parseLong(note[0]))))
                    + el("NoteContent", note[1]) + "</NoteTurn></SubNote>");
            return;
        }
        String content = unescapeHtml(Objects.toString(r.get("NoteContent"), ""));
        if (kind == 'W') {
            ok = ok && !content.isBlank();
            if (ok) store.notes.put(key, new String[]{Long.toString(System.currentTimeMillis()), content});
        } else {
            ok = ok && store.notes.remove(key) != null;
        }
        xml(r, "<r>" + el("Result", ok ? 1 : 0) + "</r>");
    }

    // ------------------------------------------------------------------ web pages

    private void loginSetCookie(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        String hash = scrambledPassword(r);
        Map<String, String> free = store.freeUser();
        // social-login accounts send the common account's password (LoginActivity.onActivityResult)
        boolean ok = user != null && (passwordMatches(user, hash) || (!user.get("sns").isEmpty() && free != null && passwordMatches(free, hash)));
        if (!ok) { html(r, page("로그인 실패", "<script>android.authFailedClose();</script>")); return; }
        r.ex.getResponseHeaders().add("Set-Cookie", "GZAUTH=" + Store.sha256(store.props.getProperty("gateSecret") + "|" + r.uid()).substring(0, 32) + "; Path=/");
        StringBuilder body = new StringBuilder("<p>" + esc(user.get("name")) + "님</p>");
        if ("profqna".equals(r.get("from"))) {
            Map<String, String> c = store.course(r.get("crsCode"));
            body.append("<h1>교수님 Q&amp;A</h1>");
            for (Map<String, String> x : store.courseList(user, false))
                if (c == null || x == c)
                    body.append("<p>").append(esc(x.get("profName"))).append(" 교수님 - ").append(esc(x.get("CrsName"))).append("</p>");
        } else {
            body.append("<h1>강의 신청</h1>");
            for (Map<String, String> x : store.courses)
                if (!x.get("kind").equals("free") && !store.canStudy(user, x))
                    body.append("<p>").append(esc(x.get("CrsName"))).append(" (").append(esc(x.get("profName"))).append(")</p>");
        }
        html(r, page("galleza", body.toString()));
    }

    private void socialLogin(Req r) throws IOException {
        String type = Objects.toString(r.get("social_type"), "");
        StringBuilder body = new StringBuilder("<h1>SNS 로그인 " + esc(type) + "</h1>");
        for (Map<String, String> u : store.users.values())
            if (!type.isEmpty() && u.get("sns").equals(type))
                body.append("<button onclick=\"android.authSuccess('").append(esc(type)).append("','").append(esc(u.get("id")))
                        .append("')\">").append(esc(u.get("name"))).append("</button>");
        body.append("<button onclick=\"android.cancelAndClose()\">취소</button>");
        html(r, page("SNS", body.toString()));
    }

    private void dailyTest(Req r) throws IOException {
        Map<String, String> user = store.userOf(r.uid());
        List<Map<String, String>> rows = store.dailyTests.stream().filter(q -> q.get("domain").equals(r.get("domainname"))
                && q.get("cate").equals(r.get("Cate"))).toList();
        StringBuilder body = new StringBuilder("Yes".equals(r.get("withoutHeader")) ? "" : "<header>오늘의 문제</header>");
        if (user == null) body.append("<p>로그인이 필요합니다.</p>");
        else if (rows.isEmpty()) body.append("<p>오늘의 문제가 없습니다.</p>");
        else {
            // One question a day, in turn: on day 40 of the year with 3 rows, row 1 is shown.
            Map<String, String> q = rows.get(LocalDate.now().getDayOfYear() % rows.size());
            body.append("<h1>").append(esc(q.get("question"))).append("</h1><ol>");
            String[] choices = q.get("choices").split("\\|");
            for (int i = 0; i < choices.length; i++)
                body.append("<li onclick=\"document.getElementById('a').textContent='").append(i + 1 == Store.integer(q.get("answer"), 0) ? "정답" : "오답")
                        .append("'\">").append(esc(choices[i])).append("</li>");
            body.append("</ol><p id=\"a\"></p>");
        }
        html(r, page("오늘의 문제", body.toString()));
    }

    private void previousVersion(Req r) throws IOException {
        int version = Store.integer(r.get("version"), 0);
        String url = store.versions.stream().filter(v -> v.get("deviceType").equals(r.get("deviceType")) && Store.integer(v.get("version"), 0) < version)
                .max((a, b) -> Integer.compare(Store.integer(a.get("version"), 0), Store.integer(b.get("version"), 0)))
                .map(v -> contentBaseUrl() + "/files/apk/" + v.get("file")).orElse("");
        send(r.ex, 200, "text/plain; charset=utf-8", url.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ player library calls

    /** The section a player id names: "CrsCode-SecNo". */
    private Map<String, String> pidSection(String pid) {
        int dash = pid == null ? -1 : pid.lastIndexOf('-');
        return dash < 0 ? null : store.section(pid.substring(0, dash), pid.substring(dash + 1));
    }

    private void player(Req r, String call) throws IOException {
        if (call.equals("info") && r.get("SiteID") == null) { playerDownloadInfo(r); return; }
        String uid = r.get("userid");
        Map<String, String> user = store.userOf(uid), s = pidSection(r.get(call.equals("drm") ? "drmauthid" : call.equals("info") || call.equals("lms") ? "PID" : "playid"));
        Map<String, String> c = s == null ? null : store.course(s.get("CrsCode"));
        boolean ok = store.canStudy(user, c) && !store.expired(c);
        Map<String, Object> out = new LinkedHashMap<>();
        switch (call) {
            case "info" -> {
                if (ok = ok && !s.get("vod").isEmpty()) {
                    double[] p = store.peekProgress(user, s.get("CrsCode"), s.get("SecNo"));
                    out.put("code", "1");
                    out.put("message", "");
                    out.putAll(playData(uid, s, c));
                    out.put("mrl", vodUrl(uid, s));
                    out.put("playtitle", s.get("SecNo") + "강. " + s.get("SecName"));
                    out.put("playcurtime", Long.toString((long) p[2]));
                    out.put("studytime", Long.toString((long) p[0]));
                    out.put("progresstime", Long.toString((long) p[1]));
                }
            }
            case "auth" -> {
                Object[] cur = ok ? store.playing.get(user.get("id")) : null;
                // The window is twice authReqTime, in milliseconds: the default of 60 gives 120000
                // ms. Within it, a start or play from another device is refused.
                long now = System.currentTimeMillis(), window = 2000L * Store.integer(store.props.getProperty("authReqTime"), 60);
                String mode = Objects.toString(r.get("mode"), ""), device = Objects.toString(r.get("deviceinfo"), "");
                if (ok && mode.matches("start|play")) {
                    if (cur != null && !cur[0].equals(device) && now - (long) cur[2] < window) {
                        ok = false;
                        out.put("message", "다른 기기에서 재생 중입니다.");
                    } else store.playing.put(user.get("id"), new Object[]{device, r.get("playid"), now});
                } else if (ok && mode.equals("end")) {
                    if (cur != null && cur[0].equals(device)) store.playing.remove(user.get("id"));
                } else ok = false;
            }
            case "lms" -> {
                if (ok) {
                    double[] p = store.progress(user, s.get("CrsCode"), s.get("SecNo"));
                    p[2] = Store.num(r.get("PlayCurTime"));
                    p[1] = Math.max(p[1], Store.num(r.get("ProgressTime")));
                    p[0] = Math.max(p[0], Store.num(r.get("StudyTime")));
                    p[3] = System.currentTimeMillis();
                }
            }
            // The drm call grants access only when the request's status is 1; nothing else is
            // checked beyond the user, course and expiry test above.
            case "drm" -> ok &= "1".equals(r.get("status"));
            case "callback" -> {
                send(r.ex, 200, "text/plain", (store.userOf(uid) != null ? "1" : "0").getBytes(StandardCharsets.UTF_8));
                return;
            }
            default -> {
                send(r.ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        // On failure the whole answer is replaced by code 0 and a message; only a message set by
        // the auth branch survives.
        if (!ok) {
            Object message = out.getOrDefault("message", "재생 권한이 없습니다.");
            out.clear();
            out.put("code", "0");
            out.put("message", message);
        }
        else out.putIfAbsent("code", "1");
        send(r.ex, 200, "application/json; charset=utf-8", json(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Fields of a play or download item the player reads (IntentDataParser), with the player calls pointing here. */
    private Map<String, Object> playData(String uid, Map<String, String> s, Map<String, String> c) {
        String pid = s.get("CrsCode") + "-" + s.get("SecNo");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("siteid", "45");
        d.put("userid", uid);
        d.put("playid", pid);
        d.put("courseid", c.get("CrsCode"));
        d.put("coursename", c.get("CrsName"));
        d.put("teachername", c.get("profName"));
        d.put("lectureid", s.get("SecNo"));
        d.put("lecturename", s.get("SecName"));
        d.put("durationtime", Integer.toString(Store.integer(s.get("SecTime"), 0) * 60));
        d.put("lmsurl", contentBaseUrl() + "/player/lms");
        d.put("lmsreqtime", store.props.getProperty("lmsReqTime"));
        d.put("authurl", contentBaseUrl() + "/player/auth");
        d.put("authreqtime", store.props.getProperty("authReqTime"));
        d.put("drmauthurl", contentBaseUrl() + "/player/drm");
        d.put("drmauthtime", store.props.getProperty("drmAuthTime"));
        d.put("drmauthid", pid);
        return d;
    }

    /** The download variant of the info call: the query is Base64 JSON {siteid, userid, apptype, ids}; the answer Base64 JSON {contents}. */
    private void playerDownloadInfo(Req r) throws IOException {
        Map<?, ?> request;
        try {
            // The parsed value is cast to a Map. A malformed body makes Json throw an index or
            // cast exception, so the catch here turns any such input into 400.
            request = (Map<?, ?>) new Json(new String(Base64.getDecoder().decode(r.rawQuery.replace(' ', '+')), StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            send(r.ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String uid = String.valueOf(request.get("userid"));
        Map<String, String> user = store.userOf(uid);
        List<Object> contents = new ArrayList<>();
        if (request.get("ids") instanceof List<?> ids) {
            for (Object id : ids) {
                Map<String, String> s = pidSection(String.valueOf(id)), c = s == null ? null : store.course(s.get("CrsCode"));
                if (!store.canStudy(user, c) || store.expired(c) || s.get("vod").isEmpty()) continue;
                Map<String, Object> item = playData(uid, s, c);
                String path = s.get("vod").replaceFirst("^https?://[^/]+/", "") + "_hd.mp4";
                item.put("sitename", store.props.getProperty("siteName"));
                item.put("filename", hostCode(s.get("vod")) + "/" + path);
                item.put("filesize", Long.toString(store.media.get(path)));
                item.put("filetitle", s.get("SecName"));
                item.put("iscert", "1");
                item.put("downurl", contentBaseUrl() + "/player/callback");
                contents.add(item);
            }
        }
        String body = Base64.getEncoder().encodeToString(json(Map.of("contents", contents)).getBytes(StandardCharsets.UTF_8));
        send(r.ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ content server

    private void content(Req r) throws IOException {
        String path = r.path;
        boolean head = "HEAD".equals(r.ex.getRequestMethod());
        if (path.startsWith("/service/certificate_dn/") || path.startsWith("/service/thumbnail/") || path.startsWith("/vod/")) {
            // /vod/A/path/x_hd.mp4 leaves rest A/path/x_hd.mp4 and file path/x_hd.mp4, the key
            // into media and mediaSection.
            String rest = path.replaceFirst("^/(service/[a-z_]+|vod)/", "");
            String file = rest.substring(rest.indexOf('/') + 1);          // drops the host code (A-D)
            Long size = store.media.get(file);
            Map<String, String> s = store.mediaSection.get(file);
            if (size == null) { send(r.ex, 404, "text/plain", new byte[0]); return; }
            if (path.startsWith("/service/thumbnail/")) { send(r.ex, 200, "image/png", png(file)); return; }
            String user = path.startsWith("/vod/") ? r.get("uid") : r.header("User-Id");
            boolean allowed = path.startsWith("/vod/")
                    ? r.get("k") != null && gateKey(user, Store.integer(r.get("exp"), 0)).equals(r.get("k")) && Store.integer(r.get("exp"), 0) >= System.currentTimeMillis() / 1000
                    : head || user != null;
            if (!allowed || (!head && !store.canStudy(store.userOf(user), store.course(s.get("CrsCode"))))) {
                send(r.ex, 403, "text/plain", new byte[0]);
                return;
            }
            bytes(r, file, size, "video/mp4", head);
        } else {
            String file = path.substring("/files/".length());
            Long size = store.files.get(file);
            if (store.zips.containsKey(file)) send(r.ex, 200, "application/zip", zip(file, store.zips.get(file)));
            else if (size != null) bytes(r, file, size, "application/octet-stream", head);
            else if (file.matches(".*\\.(png|jpg)")) send(r.ex, 200, "image/png", png(file));
            else if (file.startsWith("info/") && store.course(file.replaceAll("^info/|\\.html$", "")) != null) {
                Map<String, String> c = store.course(file.replaceAll("^info/|\\.html$", ""));
                send(r.ex, 200, "text/html; charset=utf-8", page(c.get("CrsName"), "<h1>" + esc(c.get("CrsName")) + "</h1><p>" + esc(c.get("profName"))
                        + " | " + store.term(c) + " | " + store.sectionsOf(c.get("CrsCode")).size() + "강</p>").getBytes(StandardCharsets.UTF_8));
            } else if (file.endsWith(".html")) send(r.ex, 200, "text/html; charset=utf-8", page(file, "<h1>" + esc(file) + "</h1>").getBytes(StandardCharsets.UTF_8));
            else send(r.ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Sends a file's generated bytes, or the part a Range header asks for (206). */
    private static void bytes(Req r, String name, long size, String type, boolean head) throws IOException {
        long from = 0, to = size - 1;
        int code = 200;
        String range = r.header("Range");
        var headers = r.ex.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        // Every file served through bytes carries X-Content-Protection: none, so
        // LibZoneDRM.saveCertificate in this build answers RESULT_NO_DRM for any file this server
        // knows.
        headers.set("X-Content-Protection", "none");
        headers.set("Content-Type", type);
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", 2);
            try {
                // bytes=-500 on a 1000-byte file gives 500 to 999. bytes=200- runs to the end, and
                // an end past the file is clipped. A start beyond the end, or an unparsable
                // number, answers 416.
                if (ends[0].isEmpty()) from = size - Long.parseLong(ends[1]);
                else {
                    from = Long.parseLong(ends[0]);
                    if (ends.length > 1 && !ends[1].isEmpty()) to = Math.min(to, Long.parseLong(ends[1]));
                }
            } catch (NumberFormatException e) {
                from = -1;
            }
            if (from < 0 || from > to) {
                headers.set("Content-Range", "bytes */" + size);
                r.ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            headers.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        if (head) {
            headers.set("Content-Length", Long.toString(to - from + 1));
            r.ex.sendResponseHeaders(code, -1);
            return;
        }
        r.ex.sendResponseHeaders(code, to - from + 1);
        long seed = seed(name);
        byte[] buf = new byte[65536];
        try (OutputStream out = r.ex.getResponseBody()) {
            for (long i = from; i <= to; ) {
                int n = (int) Math.min(buf.length, to - i + 1);
                for (int j = 0; j < n; j++) buf[j] = byteAt(seed, i + j);
                out.write(buf, 0, n);
                i += n;
            }
        }
    }

    /** A zip attachment: its entries' bytes are generated as a file's, from the entry's path after the archive's (…/a.zip/b.pdf). */
    private static byte[] zip(String name, List<String> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                String path = entry.substring(0, entry.lastIndexOf('='));
                long size = Long.parseLong(entry.substring(entry.lastIndexOf('=') + 1)), seed = seed(name + "/" + path);
                zip.putNextEntry(new ZipEntry(path));
                for (long i = 0; i < size; i++) zip.write(byteAt(seed, i));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static long seed(String name) {
        byte[] d = Store.digest("SHA-256", name);
        long seed = 0;
        // The seed is the first 8 bytes of the name's SHA-256, read big-endian.
        for (int i = 0; i < 8; i++) seed = (seed << 8) | (d[i] & 0xFF);
        return seed;
    }

    /** Byte {@code i} of a generated file: SplitMix64 of its seed and {@code i / 8}, so any range can be made alone. */
    private static byte byteAt(long seed, long i) {
        // Eight consecutive bytes share one SplitMix64 output: byte 13 uses block 1 and takes bits
        // 40 to 47.
        long x = seed + (i >>> 3) * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return (byte) (x >>> ((i & 7) * 8));
    }

    /** A small PNG whose colours come from the file name. */
    private static byte[] png(String name) throws IOException {
        long seed = seed(name);
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((int) seed & 0xFFFFFF));
        g.fillRect(0, 0, 64, 36);
        g.setColor(new Color((int) (seed >>> 24) & 0xFFFFFF));
        g.fillRect(0, 24, 64, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ output helpers

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows, so the response body is opened
        // only when there are bytes.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void xml(Req r, String body) throws IOException {
        send(r.ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    private static void html(Req r, String body) throws IOException {
        send(r.ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String error(String message) {
        return "<r>" + el("Error", message) + "</r>";
    }

    private static String el(String tag, Object value) {
        return "<" + tag + ">" + esc(String.valueOf(value == null ? "" : value)) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Undoes TextUtils.htmlEncode, which SubNoteListItem.getContentRaw applies before sending. */
    private static String unescapeHtml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static LocalDateTime local(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    private static <T> List<T> paged(List<T> list, Req r) {
        // PLC defaults to 10 and CP to 1, and both are at least 1. CP 3 with PLC 10 gives items 20
        // to 29; a page past the end is empty.
        int plc = Math.max(1, Store.integer(Objects.toString(r.get("PLC"), ""), 10)), cp = Math.max(1, Store.integer(Objects.toString(r.get("CP"), ""), 1));
        int from = Math.min(list.size(), (cp - 1) * plc);
        return list.subList(from, Math.min(list.size(), from + plc));
    }

    private static String json(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            m.forEach((k, x) -> sb.append(sb.length() > 1 ? "," : "").append(json(String.valueOf(k))).append(':').append(json(x)));
            return sb.append('}').toString();
        }
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("[");
            for (Object x : l) sb.append(sb.length() > 1 ? "," : "").append(json(x));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : String.valueOf(v).toCharArray())
            sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return sb.append('"').toString();
    }

    /** A minimal JSON reader for the player's download info request (objects, arrays, strings, numbers, literals). */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char ch = s.charAt(i);
            if (ch == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String key = (String) value();
                    skip();
                    i++;    // ':'
                    m.put(key, value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return m;
            }
            if (ch == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',') i++;
                }
                i++;
                return l;
            }
            if (ch == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\\') {
                        c = s.charAt(++i);
                        if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (c == 'n') c = '\n';
                        else if (c == 't') c = '\t';
                    }
                    sb.append(c);
                }
                i++;
                return sb.toString();
            }
            // Numbers and literals come back as their raw text: 45 gives "45" and true gives
            // "true".
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
