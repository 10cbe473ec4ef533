package stubs.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in server's data: the data set in stubs/server/data (TSV files with a header line, '#'
 * comments, "-" for empty) and, in memory, what requests change (devices, logins, favourite and
 * hidden courses, study records, board posts, sub-notes, player sessions).
 */
final class Store {
    static final DateTimeFormatter TERM = DateTimeFormatter.ofPattern("yy/MM/dd");
    static final DateTimeFormatter STUDIED = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");
    static final DateTimeFormatter NOTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter DOTS = DateTimeFormatter.ofPattern("yyyy.MM.dd");

    final Properties props = new Properties();
    final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    final List<Map<String, String>> courses, sections, events, dailyTests, versions;
    final List<Map<String, String>> posts;
    /** Media files by path (the URL path without host, e.g. galleza/0101A01/s01_hd.mp4): size. */
    final Map<String, Long> media = new HashMap<>();
    final Map<String, Map<String, String>> mediaSection = new HashMap<>();
    /** Attachment, board and APK files under /files/: size. */
    final Map<String, Long> files = new HashMap<>();
    /** Zip attachments under /files/: their entries, each "name=size". */
    final Map<String, List<String>> zips = new HashMap<>();

    // what requests change
    final Map<String, Set<String>> devices = new HashMap<>();      // user -> devices PhoneAuth registered
    final Set<String> logins = new HashSet<>();                    // user|device that passed LoginChkV2
    final Map<String, Integer> crsStatus = new HashMap<>();        // user|CrsCode -> 1 favourite, 2 hidden (bits)
    final Map<String, double[]> progress = new HashMap<>();        // user|CrsCode|SecNo -> base s, rate s, bookmark s, last ms
    final Map<String, Object[]> live = new HashMap<>();            // user -> {device, ms} of the last live record
    final Map<String, String[]> notes = new LinkedHashMap<>();     // user|CrsCode|SecNo -> {time ms, content}
    final Map<String, Object[]> playing = new HashMap<>();         // user -> {device, playid, ms} of the player's auth
    int nextPostId;

    Store(Path dir) throws IOException {
        try (Reader r = Files.newBufferedReader(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
            props.load(r);
        }
        for (Map<String, String> u : tsv(dir.resolve("users.tsv"))) users.put(u.get("id"), u);
        courses = tsv(dir.resolve("courses.tsv"));
        sections = tsv(dir.resolve("sections.tsv"));
        posts = tsv(dir.resolve("boards.tsv"));
        events = tsv(dir.resolve("events.tsv"));
        dailyTests = tsv(dir.resolve("dailytest.tsv"));
        versions = tsv(dir.resolve("versions.tsv"));
        for (Map<String, String> s : sections) {
            if (!s.get("vod").isEmpty()) {
                long size = Long.parseLong(s.get("size"));
                String path = s.get("vod").replaceFirst("^https?://[^/]+/", "");
                media.put(path + "_hd.mp4", size);
                media.put(path + "_sd.mp4", size / 2);
                mediaSection.put(path + "_hd.mp4", s);
                mediaSection.put(path + "_sd.mp4", s);
            }
            for (String f : attachments(s)) {
                String[] a = f.split(":", 2);
                if (a[0].endsWith(".zip")) zips.put(s.get("CrsCode") + "/" + a[0], Arrays.asList(a[1].split("\\+")));
                else files.put(s.get("CrsCode") + "/" + a[0], Long.parseLong(a[1]));
            }
        }
        for (Map<String, String> v : versions) files.put("apk/" + v.get("file"), Long.parseLong(v.get("size")));
        for (Map<String, String> p : tsv(dir.resolve("progress.tsv"))) {
            long when = System.currentTimeMillis() - Long.parseLong(p.get("daysAgo")) * 86_400_000L;
            progress.put(p.get("user") + "|" + p.get("CrsCode") + "|" + p.get("SecNo"), new double[]{
                    num(p.get("base")), num(p.get("rate")), num(p.get("bookmark")), when});
        }
        for (Map<String, String> n : tsv(dir.resolve("subnotes.tsv"))) {
            long when = LocalDateTime.parse(n.get("time"), NOTE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            notes.put(n.get("user") + "|" + n.get("CrsCode") + "|" + n.get("SecNo"), new String[]{Long.toString(when), n.get("content")});
        }
        for (Map<String, String> p : posts) {
            nextPostId = Math.max(nextPostId, Integer.parseInt(p.get("id")) + 1);
            if (!p.get("attach").isEmpty()) files.put("board/" + p.get("attach").split(":")[0], Long.parseLong(p.get("attach").split(":")[1]));
        }
    }

    static List<Map<String, String>> tsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (head == null) { head = cells; continue; }
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < head.length; i++) row.put(head[i], i < cells.length && !cells[i].equals("-") ? cells[i] : "");
            rows.add(row);
        }
        return rows;
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    static int integer(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
    }

    static List<String> attachments(Map<String, String> section) {
        return section.get("files").isEmpty() ? List.of() : Arrays.asList(section.get("files").split("\\|"));
    }

    // ---- users

    /** The user a uid of the &lt;msg&gt; token names: id@domain for personal accounts, the bare id for the free one. */
    Map<String, String> userOf(String uid) {
        if (uid == null) return null;
        int at = uid.lastIndexOf('@');
        Map<String, String> u = users.get(at < 0 ? uid : uid.substring(0, at));
        if (u == null) return null;
        boolean free = "free".equals(u.get("type"));
        return free == (at < 0) && (free || uid.substring(at + 1).equals(props.getProperty("domain"))) ? u : null;
    }

    boolean isFree(Map<String, String> user) {
        return "free".equals(user.get("type"));
    }

    Map<String, String> freeUser() {
        return users.values().stream().filter(this::isFree).findFirst().orElse(null);
    }

    // ---- courses and sections

    Map<String, String> course(String crsCode) {
        return courses.stream().filter(c -> c.get("CrsCode").equals(crsCode)).findFirst().orElse(null);
    }

    /** The course a request names, if its OpenCrsCode and ApplySeq (when given) match. */
    Map<String, String> course(String crsCode, String openCrsCode, String applySeq) {
        Map<String, String> c = course(crsCode);
        if (c == null || (openCrsCode != null && !openCrsCode.equals(c.get("OpenCrsCode")))
                || (applySeq != null && !applySeq.equals(c.get("ApplySeq")))) return null;
        return c;
    }

    List<Map<String, String>> sectionsOf(String crsCode) {
        return sections.stream().filter(s -> s.get("CrsCode").equals(crsCode)).toList();
    }

    Map<String, String> section(String crsCode, String secNo) {
        return sectionsOf(crsCode).stream().filter(s -> s.get("SecNo").equals(secNo)).findFirst().orElse(null);
    }

    /** Free courses are open to every user; paid and bonus ones to the personal accounts they list. */
    boolean canStudy(Map<String, String> user, Map<String, String> course) {
        if (user == null || course == null) return false;
        if ("free".equals(course.get("kind"))) return true;
        return !isFree(user) && Arrays.asList(course.get("users").split(",")).stream()
                .anyMatch(u -> u.equals("*") || u.equals(user.get("id")));
    }

    LocalDate termDay(Map<String, String> course, int part) {
        return LocalDate.now().plusDays(Long.parseLong(course.get("term").split("~")[part].replace("+", "")));
    }

    String term(Map<String, String> course) {
        return TERM.format(termDay(course, 0)) + "~" + TERM.format(termDay(course, 1));
    }

    boolean expired(Map<String, String> course) {
        return LocalDate.now().isAfter(termDay(course, 1));
    }

    /** Courses of one list: MyCrsv2 (bonus false) gives paid courses, or free ones for the free account; freeCrs gives bonus ones. */
    List<Map<String, String>> courseList(Map<String, String> user, boolean bonus) {
        String kind = bonus ? "bonus" : isFree(user) ? "free" : "paid";
        if (bonus && isFree(user)) return List.of();
        return courses.stream().filter(c -> c.get("kind").equals(kind) && canStudy(user, c)).toList();
    }

    // ---- study records

    double[] progress(Map<String, String> user, String crsCode, String secNo) {
        return progress.computeIfAbsent(user.get("id") + "|" + crsCode + "|" + secNo, k -> new double[4]);
    }

    double[] peekProgress(Map<String, String> user, String crsCode, String secNo) {
        return progress.getOrDefault(user.get("id") + "|" + crsCode + "|" + secNo, new double[4]);
    }

    /** Minutes studied at playback speed, at most the section's length: the section's progress. */
    int progressMinutes(Map<String, String> user, Map<String, String> section) {
        double[] p = peekProgress(user, section.get("CrsCode"), section.get("SecNo"));
        return (int) Math.min(integer(section.get("SecTime"), 0), p[1] / 60);
    }

    int crsProgress(Map<String, String> user, Map<String, String> course) {
        List<Map<String, String>> list = sectionsOf(course.get("CrsCode"));
        int sum = 0;
        for (Map<String, String> s : list) sum += 100 * progressMinutes(user, s) / Math.max(1, integer(s.get("SecTime"), 1));
        return list.isEmpty() ? 0 : sum / list.size();
    }

    /** The section studied last (the first one when none was), or null for a course without sections. */
    Map<String, String> lastStudied(Map<String, String> user, Map<String, String> course) {
        Map<String, String> best = null;
        double last = -1;
        for (Map<String, String> s : sectionsOf(course.get("CrsCode"))) {
            double t = peekProgress(user, s.get("CrsCode"), s.get("SecNo"))[3];
            if (t > last) { last = t; best = s; }
        }
        return best;
    }

    long lastStudyTime(Map<String, String> user, Map<String, String> course) {
        long last = 0;
        for (Map<String, String> s : sectionsOf(course.get("CrsCode")))
            last = Math.max(last, (long) peekProgress(user, s.get("CrsCode"), s.get("SecNo"))[3]);
        return last;
    }

    String[] note(Map<String, String> user, String crsCode, String secNo) {
        return notes.get(user.get("id") + "|" + crsCode + "|" + secNo);
    }

    // ---- board posts

    List<Map<String, String>> board(String bbsid) {
        List<Map<String, String>> list = new ArrayList<>(posts.stream().filter(p -> p.get("bbsid").equals(bbsid)).toList());
        list.sort((a, b) -> {
            int t = Integer.compare(integer(b.get("vid"), 0), integer(a.get("vid"), 0));
            return t != 0 ? t : Integer.compare(integer(a.get("id"), 0), integer(b.get("id"), 0));
        });
        return list;
    }

    Map<String, String> post(String bbsid, String id) {
        return posts.stream().filter(p -> p.get("bbsid").equals(bbsid) && p.get("id").equals(id)).findFirst().orElse(null);
    }

    // ---- helpers

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(String text) {
        return hex(digest("SHA-256", text));
    }

    static String md5(String text) {
        return hex(digest("MD5", text));
    }
}
