/*
 * Part of the stub server (see StubServer): stand-in for the digital library server, the textbook
 * platform and the unified web sign-in service, with the data of data/library.json (users, e-books,
 * media, self-built resources, news). State (tokens, loans, progress, notes, devices) lives in memory.
 * Keys are the app's deployment settings, read on each use through Settings.key (system properties
 * frame.key.NAME): YOUR_SECRET_KEY (requests and replies), YOUR_SIGN_KEY (platform signatures).
 * The licence answers always refuse: the e-book licence (fetchBookLicense), the point-read activation
 * (getDianduStatus, getProductCode) and the textbook authorisation (checkTextbook, applyDownloadTextbook).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.velvalix.frame.diandu.config.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class LibraryServer {

    /** The settings the app and this server share; ensureKeys() fills the unset ones. */
    static final String[] KEY_NAMES = {"YOUR_SECRET_KEY", "YOUR_USERINFO_SECRET_KEY", "YOUR_AES_KEY",
            "YOUR_LICENSE_AES_KEY", "YOUR_SIGN_KEY", "YOUR_VIDEO_SECRET_KEY"};
    /** NetLoginActivity decrypts the sign-in page's userdata with AESEncryptUtil.decrypt(data), i.e. this key. */
    private static final String USERDATA_KEY = "YOUR_SECRET_KEY";
    private static final Pattern ACTION = Pattern.compile(".*/v2/(\\w+)\\.action");
    private static final Pattern PLATFORM = Pattern.compile("/interface/textbook/(\\w+)\\.action");
    private static final Pattern FILES = Pattern.compile("(?:.*/v2)?(/files/.+)");
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "appLogin", "getLoginMethod", "checkAndroidAppVersion", "getBakcGroundImage", "resourceDownloadPage"));
    /** Rows per page of the catalogue lists (pageNo). */
    private static final int PAGE_SIZE = 10;
    private static final String[][] PLATFORM_PARAMS = {
            {"checkTextbook", "p", "a", "u", "b", "t"},
            {"applyDownloadTextbook", "p", "a", "u", "b", "t", "dv", "dn"},
            {"syncUsedData", "p", "a", "u", "t", "dv", "d"},
            {"listDevice", "p", "a", "u", "t"},
            {"syncHomeDevice", "p", "a", "u", "t", "dv", "ds"},
            {"cancelDevice", "p", "a", "u", "t", "dv"}};

    private final JsonObject data;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();      // userId -> user
    private final Map<String, JsonObject> books = new LinkedHashMap<>();      // bookId -> book
    private final Map<String, JsonObject> media = new LinkedHashMap<>();
    private final Map<String, JsonObject> selfRes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();                // /files/... and content keys
    private final Map<String, String> tokens = new HashMap<>();               // token -> userId
    private final Map<String, String> loans = new HashMap<>();                // userId/bookId -> expiry yyyy-MM-dd
    private final Map<String, JsonObject> progress = new LinkedHashMap<>();   // userId/bookId -> {pageNum, maxPage}
    private final Map<String, List<JsonObject>> notes = new HashMap<>();      // userId/bookId -> notes
    private final Map<String, JsonObject> playback = new LinkedHashMap<>();   // userId/mediaFileId -> last report
    private final Map<String, List<JsonObject>> devices = new HashMap<>();    // userId -> {dv, dn, isHome}
    private String loginMethod;
    private int seq = 1;

    LibraryServer() throws IOException {
        data = StubServer.readData("library.json").getAsJsonObject();
        loginMethod = data.get("loginMethod").getAsString();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("userId").getAsString(), u);
            String path = "/files/portrait/" + u.get("userId").getAsString() + ".png";
            files.put(path, BookFiles.png(u.get("portrait").getAsString()));
            u.addProperty("portrait", path.substring(1));
        }
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject b = e.getAsJsonObject();
            // The readers decrypt a book with its licence key, which this stand-in never hands out
            // (fetchBookLicense refuses): the files it serves are plain.
            addBook(b, "txt".equals(b.get("fileType").getAsString())
                    ? b.remove("text").getAsString().getBytes(StandardCharsets.UTF_8)
                    : BookFiles.pdf(pages(b.remove("pages").getAsJsonArray())));
        }
        for (JsonElement e : data.getAsJsonArray("media")) {
            JsonObject m = e.getAsJsonObject();
            String id = m.get("mediaId").getAsString();
            m.addProperty("headImage", cover("media", id, m));
            m.addProperty("totalSectionCount", m.getAsJsonArray("files").size());
            int index = 0;
            for (JsonElement f : m.getAsJsonArray("files")) {
                JsonObject file = f.getAsJsonObject();
                int frames = file.remove("frames").getAsInt();
                byte[] mp3 = BookFiles.mp3(frames);
                files.put("media:" + file.get("id").getAsString(), mp3);
                file.addProperty("fileSize", mp3.length);
                file.addProperty("duration", frames * 36 / 1000);   // s, as the app keeps it; 36 ms a frame
                file.addProperty("index", index++);
            }
            media.put(id, m);
        }
        for (JsonElement e : data.getAsJsonArray("selfRes")) {
            JsonObject r = e.getAsJsonObject();
            String id = r.get("selfResId").getAsString();
            byte[] content = r.has("frames") ? BookFiles.mp3(r.remove("frames").getAsInt())
                    : BookFiles.pdf(pages(r.remove("pages").getAsJsonArray()));
            files.put("selfRes:" + id, content);
            r.addProperty("fileSize", String.valueOf(content.length));
            r.addProperty("headPortrait", cover("selfres", id, r));
            selfRes.put(id, r);
        }
        files.put("/files/bg/login.png", BookFiles.png("#DDE8F0"));
        // The newer release that checkAndroidAppVersion links to: an archive that carries no app signature.
        files.put("/files/app/DigitalLibrary.apk", BookFiles.zip("", Collections.singletonMap("assets/version.txt",
                data.get("appVersion").getAsString().getBytes(StandardCharsets.UTF_8))));
    }

    /** Sets every unset key setting (KEY_NAMES) to a new random Base64 AES-128 key. */
    static void ensureKeys() {
        SecureRandom random = new SecureRandom();
        for (String name : KEY_NAMES) {
            if (System.getProperty("frame.key." + name) == null) {
                byte[] key = new byte[16];
                random.nextBytes(key);
                System.setProperty("frame.key." + name, Base64.getEncoder().encodeToString(key));
            }
        }
    }

    /** A book of the catalogue (bookId, bookName, author, fileType, cover colour...) and the file fetchBookFile serves. */
    synchronized void addBook(JsonObject b, byte[] content) throws IOException {
        String id = b.get("bookId").getAsString();
        files.put("book:" + id, content);
        b.addProperty("fileSize", content.length);
        b.addProperty("bookCover", cover("book", id, b));
        books.put(id, b);
    }

    synchronized void setLoginMethod(String method) {
        loginMethod = method;
    }

    synchronized void registerDevice(String userId, String deviceId, String deviceName) {
        JsonObject device = new JsonObject();
        device.addProperty("dv", deviceId);
        device.addProperty("dn", deviceName);
        device.addProperty("isHome", "0");
        devices.computeIfAbsent(userId, k -> new ArrayList<>()).add(device);
    }

    synchronized String playback(String userId, String mediaFileId) {
        JsonObject report = playback.get(userId + "/" + mediaFileId);
        return report == null ? null : report.toString();
    }

    /** Serves the request if the path is one of this server's; false otherwise. */
    boolean handle(HttpExchange ex, String path, String base) throws Exception {
        Matcher m;
        if ((m = ACTION.matcher(path)).matches()) {
            action(ex, m.group(1), base);
        } else if ((m = PLATFORM.matcher(path)).matches()) {
            Map<String, String> q = new HashMap<>();
            StubServer.parse(ex.getRequestURI().getRawQuery(), q);
            StubServer.json(ex, platform(m.group(1), q));
        } else if (path.equals("/sso/login.html")) {
            StubServer.send(ex, 200, "text/html;charset=UTF-8", SSO_PAGE.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/sso/login") && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> p = new HashMap<>();
            StubServer.parse(new String(StubServer.body(ex), StandardCharsets.UTF_8), p);
            StubServer.json(ex, sso(p.get("account"), p.get("password")));
        } else if ((m = FILES.matcher(path)).matches() && files.containsKey(m.group(1))) {
            StubServer.file(ex, files.get(m.group(1)));
        } else {
            return false;
        }
        return true;
    }

    // ---------- library server: <server>/v2/*.action ----------

    private void action(HttpExchange ex, String name, String base) throws Exception {
        Map<String, String> q = new HashMap<>();
        StubServer.parse(ex.getRequestURI().getRawQuery(), q);
        JsonObject in = q.containsKey("info")
                ? JsonParser.parseString(new String(aes(Cipher.DECRYPT_MODE, secret(), Base64.getMimeDecoder().decode(q.get("info"))),
                StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        if ("resourceDownloadPage".equals(name)) {      // the QR borrow link: plain query parameters
            for (Map.Entry<String, String> e : q.entrySet()) {
                in.addProperty(e.getKey(), e.getValue());
            }
            in.addProperty("token", q.get("clientToken"));
        }
        String userId;
        synchronized (this) {
            userId = tokens.get(str(in, "token"));
        }
        if (name.equals("fetchBookFile") || name.equals("fetchMedia") || name.equals("fetchSelfResource")) {
            fetch(ex, name, userId, in);
            return;
        }
        if (userId == null && !OPEN.contains(name)) {
            reply(ex, result("-1", "登录已失效，请重新登录"));
            return;
        }
        if (name.equals("uploadUserPortrait")) {
            reply(ex, upload(userId, str(in, "userId"), StubServer.body(ex)));
            return;
        }
        reply(ex, answer(name, userId, in, base));
    }

    private synchronized JsonObject answer(String name, String userId, JsonObject in, String base) throws Exception {
        JsonObject user = userId == null ? null : users.get(userId);
        JsonObject r = result("0", "success");
        switch (name) {
            case "appLogin": {
                for (JsonObject u : users.values()) {
                    if (u.get("account").getAsString().equals(str(in, "loginName"))
                            && u.get("password").getAsString().equals(str(in, "loginPass"))) {
                        r.add("user", userJson(u, newToken(u)));
                        r.addProperty("msg", "登录成功");
                        return r;
                    }
                }
                return result("1", "用户名或密码错误");
            }
            case "appLogout":
                tokens.remove(str(in, "token"));
                return r;
            case "getLoginMethod":
                r.addProperty("method", loginMethod);
                r.addProperty("link", base + "/sso/login.html");
                return r;
            case "getDianduStatus":     // the point-read activation: a licence, always refused
                r.addProperty("s", "0");
                // fall through
            case "getProductCode":
                r.addProperty("c", "1002");
                r.addProperty("m", "数字图书馆未激活");
                return r;
            case "getUserInfoMore":
                r.addProperty("mechanism", user.get("mechanism").getAsString());
                r.add("user", userJson(user, null));
                return r;
            case "checkAndroidAppVersion":
                if (newer(data.get("appVersion").getAsString(), str(in, "ver"))) {
                    r.addProperty("msg", "有新版本");
                    r.addProperty("link", base + "/files/app/DigitalLibrary.apk");
                } else {
                    r.addProperty("msg", "没有新版本");
                }
                return r;
            case "getBakcGroundImage":
                r.addProperty("image", "files/bg/login.png");
                return r;
            case "synchonizationReadPage": {
                JsonArray list = new JsonArray();
                for (String bookId : str(in, "bookIds").split(",")) {
                    JsonObject p = progress.get(userId + "/" + bookId);
                    if (p != null) {
                        JsonObject o = new JsonObject();
                        o.addProperty("bookId", bookId);
                        o.addProperty("readPage", p.get("pageNum").getAsLong());
                        list.add(o);
                    }
                }
                r.add("data", list);
                return r;
            }
            case "readBookSynchronize": {
                if (!books.containsKey(str(in, "bookId"))) {
                    return result("1", "图书不存在");
                }
                JsonObject p = new JsonObject();
                p.addProperty("pageNum", Long.parseLong(str(in, "pageNum")));
                p.addProperty("maxPage", Long.parseLong(str(in, "maxPage")));
                progress.put(userId + "/" + str(in, "bookId"), p);
                return r;
            }
            case "getUserRBSchedule": {
                JsonObject p = progress.get(userId + "/" + str(in, "bookId"));
                JsonObject s = new JsonObject();
                s.addProperty("bookId", str(in, "bookId"));
                s.addProperty("pageNum", p == null ? 0 : p.get("pageNum").getAsLong());
                r.add("schedule", s);
                return r;
            }
            case "getBookDetails": {
                JsonObject b = books.get(str(in, "bookId"));
                if (b == null) {
                    return result("1", "图书不存在");
                }
                r.add("book", bookJson(b, base));
                return r;
            }
            case "fetchBookLicense":    // the e-book licence: always refused, no key leaves this stand-in
                return result("1", "没有可用的授权");
            case "resourceDownloadPage":
                return borrow(userId, str(in, "type"), str(in, "id"));
            case "getMedia": {
                JsonObject m = media.get(str(in, "mediaId"));
                if (m == null) {
                    return result("1", "音视频不存在");
                }
                JsonObject copy = m.deepCopy();
                r.add("mediaFiles", copy.remove("files"));
                copy.remove("cover");
                r.add("media", copy);
                return r;
            }
            case "getSelfResource": {
                JsonObject s = selfRes.get(str(in, "selfResId"));
                if (s == null) {
                    return result("1", "资源不存在");
                }
                JsonObject copy = s.deepCopy();
                copy.remove("cover");
                r.add("selfRes", copy);
                return r;
            }
            case "getUserBookNoteDetails": {
                JsonArray list = noteArray(userId, str(in, "bookId"));
                r.addProperty("itemCount", list.size());
                r.add("uBNotes", list);
                return r;
            }
            case "syncUserBookNote":
                // "1" hands the full list to the reader, which replaces every synced note with it.
                r.addProperty("result", "1");
                r.add("annotations", noteArray(userId, str(in, "bookId")));
                return r;
            case "addUserBookNote": {
                String bookId = str(in, "bookId");
                if (!books.containsKey(bookId)) {
                    return result("1", "图书不存在");
                }
                List<JsonObject> list = notes.computeIfAbsent(userId + "/" + bookId, k -> new ArrayList<>());
                for (JsonObject n : list) {
                    if (n.get("annotationIndex").getAsString().equals(str(in, "annotationIndex"))
                            && n.get("annotation").getAsString().equals(str(in, "annotation"))) {
                        r.addProperty("id", n.get("id").getAsString());
                        return r;
                    }
                }
                JsonObject n = new JsonObject();
                n.addProperty("id", String.valueOf(seq++));
                n.addProperty("bookId", bookId);
                n.addProperty("pageNum", str(in, "pageNum"));
                n.addProperty("annotationIndex", str(in, "annotationIndex"));
                n.addProperty("annotation", str(in, "annotation"));
                n.addProperty("addTime", str(in, "addTime"));
                list.add(n);
                r.addProperty("id", n.get("id").getAsString());
                return r;
            }
            case "deleteUserBookNote":
            case "updateUserBookNote": {
                List<JsonObject> list = notes.get(userId + "/" + str(in, "bookId"));
                String id = in.has("noteId") ? str(in, "noteId") : str(in, "id");
                for (int i = 0; list != null && i < list.size(); i++) {
                    if (list.get(i).get("id").getAsString().equals(id)) {
                        if (name.equals("deleteUserBookNote")) {
                            list.remove(i);
                        } else if (in.has("annotation")) {
                            list.get(i).addProperty("annotation", str(in, "annotation"));
                        }
                        return r;
                    }
                }
                return result("1", "笔记不存在");
            }
            case "playMediaSynchronize":
                playback.put(userId + "/" + str(in, "mediaFileId"), in);
                return r;
            case "addUserReadBookTime":
                JsonParser.parseString(str(in, "data")).getAsJsonArray();
                r.addProperty("result", "1");
                return r;
            case "getRecommendBookList":
                r.add("data", page(bookList(base), in));
                return r;
            case "getNewMediaList":
                r.add("data", page(listJson(media.values(), "2", "mediaId", base), in));
                return r;
            case "getNewSelfResourceList":
                r.add("data", page(listJson(selfRes.values(), "3", "selfResId", base), in));
                return r;
            case "getDynamicList":
                r.add("data", data.getAsJsonArray("dynamics").deepCopy());
                return r;
            case "searchResource": {
                String type = str(in, "type");
                String word = str(in, "keyWord").toLowerCase();
                JsonArray all = "2".equals(type) ? listJson(media.values(), "2", "mediaId", base)
                        : "3".equals(type) ? listJson(selfRes.values(), "3", "selfResId", base)
                        : bookList(base);
                JsonArray list = new JsonArray();
                for (JsonElement e : all) {
                    JsonObject o = e.getAsJsonObject();
                    String title = o.has("bookName") ? o.get("bookName").getAsString() : o.get("title").getAsString();
                    if (title.toLowerCase().contains(word)) {
                        list.add(o);
                    }
                }
                r.add("data", list);
                return r;
            }
            default:
                return result("1", "未知接口 " + name);
        }
    }

    /** A new loan for a book, or the existing one; null when every copy is lent out. The expiry never moves. */
    private String loan(String userId, String bookId) {
        String key = userId + "/" + bookId;
        if (loans.containsKey(key)) {
            return loans.get(key);
        }
        int lent = 0;
        for (String k : loans.keySet()) {
            if (k.endsWith("/" + bookId)) {
                lent++;
            }
        }
        JsonObject b = books.get(bookId);
        if (lent >= b.get("copies").getAsInt()) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, b.get("licenseDays").getAsInt());
        String expiry = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
        loans.put(key, expiry);
        return expiry;
    }

    private boolean loanValid(String userId, String bookId) throws Exception {
        String expiry = loans.get(userId + "/" + bookId);
        return expiry != null && new Date().before(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiry + " 23:59:59"));
    }

    /** The QR borrow page: type 1 book, 2 media, 3 self-built resource. */
    private JsonObject borrow(String userId, String type, String id) {
        if (userId == null) {
            return result("1", "请先登录");
        }
        JsonObject r = result("0", "借阅成功");
        r.addProperty("type", type);
        if ("1".equals(type) && books.containsKey(id)) {
            if (loan(userId, id) == null) {
                return result("3", "本书已经全部借出，请过几天再来借阅");
            }
            r.addProperty("bookId", id);
        } else if ("2".equals(type) && media.containsKey(id)) {
            r.addProperty("mediaId", id);
            r.add("mediaFiles", media.get(id).getAsJsonArray("files").deepCopy());
        } else if ("3".equals(type) && selfRes.containsKey(id)) {
            r.addProperty("selfResId", id);
        } else {
            return result("1", "资源不存在");
        }
        return r;
    }

    /** A file download (Range supported); a refusal is encrypted JSON with no length, as the services expect. */
    private void fetch(HttpExchange ex, String name, String userId, JsonObject in) throws Exception {
        byte[] content = null;
        String refusal = null;
        synchronized (this) {
            if (userId == null) {
                refusal = "登录已失效，请重新登录";
            } else if (name.equals("fetchBookFile")) {
                String bookId = str(in, "bookId");
                if (!books.containsKey(bookId)) {
                    refusal = "图书不存在";
                } else if (!loans.containsKey(userId + "/" + bookId)) {
                    refusal = "尚未借阅本书";
                } else if (!loanValid(userId, bookId)) {
                    refusal = "借阅已到期";
                } else {
                    content = files.get("book:" + bookId);
                }
            } else if (name.equals("fetchMedia")) {
                JsonObject m = media.get(str(in, "mediaId"));
                for (JsonElement f : m == null ? new JsonArray() : m.getAsJsonArray("files")) {
                    if (f.getAsJsonObject().get("id").getAsString().equals(str(in, "mediaFileId"))) {
                        content = files.get("media:" + str(in, "mediaFileId"));
                    }
                }
            } else {
                content = files.get("selfRes:" + str(in, "selfResId"));
            }
        }
        if (content != null) {
            StubServer.file(ex, content);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        out.write(encrypt(result("1", refusal != null ? refusal : "文件不存在")).getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /** Takes the "portrait" part of the multipart body as the user's new portrait. */
    private synchronized JsonObject upload(String userId, String claimed, byte[] body) {
        if (!userId.equals(claimed)) {
            return result("1", "用户不匹配");
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"portrait\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        if (start < 0) {
            return result("1", "没有头像文件");
        }
        String boundary = text.substring(0, text.indexOf("\r\n"));
        int end = text.indexOf("\r\n" + boundary, start + 4);
        if (end < 0) {
            return result("1", "没有头像文件");
        }
        String path = "files/portrait/" + userId + "_" + (seq++) + ".jpg";
        files.put("/" + path, Arrays.copyOfRange(body, start + 4, end));
        users.get(userId).addProperty("portrait", path);
        JsonObject r = result("0", "上传成功");
        r.addProperty("path", path);
        return r;
    }

    // ---------- textbook platform: /interface/textbook/*.action, plain JSON {c, m[, d]} ----------

    private synchronized JsonObject platform(String name, Map<String, String> q) throws Exception {
        String[] names = null;
        for (String[] p : PLATFORM_PARAMS) {
            if (p[0].equals(name)) {
                names = p;
            }
        }
        if (names == null) {
            return code("1004", "未知接口");
        }
        // The callers sign the sorted "k=v" pairs, each followed by "&", then "key=" + the sign key.
        List<String> pairs = new ArrayList<>();
        for (int i = 1; i < names.length; i++) {
            if (q.get(names[i]) == null || q.get(names[i]).isEmpty()) {
                return code("1000", "参数异常");
            }
            pairs.add(names[i] + "=" + q.get(names[i]));
        }
        String[] sorted = pairs.toArray(new String[0]);
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String s : sorted) {
            sb.append(s).append('&');
        }
        sb.append("key=").append(Settings.key("YOUR_SIGN_KEY"));
        if (!StubServer.md5(sb.toString()).equalsIgnoreCase(q.get("s")) || !q.get("t").matches("\\d+")
                || !users.containsKey(q.get("u"))) {
            return code("1000", "参数异常");
        }
        String u = q.get("u");
        List<JsonObject> list = devices.computeIfAbsent(u, k -> new ArrayList<>());
        JsonObject device = null;
        for (JsonObject o : list) {
            if (o.get("dv").getAsString().equals(q.get("dv"))) {
                device = o;
            }
        }
        switch (name) {
            case "checkTextbook":          // the school's textbook authorisation: a licence, always refused
            case "applyDownloadTextbook":
                return code("1001", "当前学校没有开通教材点读功能");
            case "syncUsedData":
                JsonParser.parseString(new String(Base64.getMimeDecoder().decode(q.get("d")), StandardCharsets.UTF_8)).getAsJsonArray();
                return code("0", "同步成功");
            case "listDevice": {
                JsonObject r = code("0", "成功");
                JsonArray array = new JsonArray();
                for (JsonObject o : list) {
                    array.add(o.deepCopy());
                }
                r.add("d", array);
                return r;
            }
            case "syncHomeDevice":
                if (device == null) {
                    return code("1004", "设备不存在");
                }
                for (JsonObject o : list) {
                    o.addProperty("isHome", o == device && "1".equals(q.get("ds")) ? "1" : "0");
                }
                return code("0", "成功");
            default:  // cancelDevice
                if (device == null) {
                    return code("1004", "设备不存在");
                }
                list.remove(device);
                return code("0", "成功");
        }
    }

    // ---------- unified web sign-in ----------

    private synchronized JsonObject sso(String account, String password) throws Exception {
        for (JsonObject u : users.values()) {
            if (u.get("account").getAsString().equals(account) && u.get("password").getAsString().equals(password)) {
                JsonObject info = new JsonObject();
                info.addProperty("Result", "0");
                info.addProperty("ReturnMsg", "");
                info.add("user", userJson(u, newToken(u)));
                JsonObject r = result("0", "登录成功");
                r.addProperty("version", "数字图书馆 1.0");
                r.addProperty("userdata", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE,
                        Base64.getMimeDecoder().decode(Settings.key(USERDATA_KEY)), info.toString().getBytes(StandardCharsets.UTF_8))));
                return r;
            }
        }
        return result("1", "用户名或密码错误");
    }

    private static final String SSO_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>统一身份认证</title></head>\n"
            + "<body><h2>统一身份认证</h2>\n"
            + "<form id=\"f\" onsubmit=\"return login()\">\n"
            + "<p><input id=\"account\" name=\"account\" placeholder=\"账号\"></p>\n"
            + "<p><input id=\"password\" name=\"password\" type=\"password\" placeholder=\"密码\"></p>\n"
            + "<p><button type=\"submit\">登录</button></p><p id=\"msg\"></p></form>\n"
            + "<script>\n"
            + "function login() {\n"
            + "  var x = new XMLHttpRequest();\n"
            + "  x.open('POST', 'login', true);\n"
            + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
            + "  x.onload = function () {\n"
            + "    var r = JSON.parse(x.responseText);\n"
            + "    if (r.result !== '0') { document.getElementById('msg').innerHTML = r.msg; return; }\n"
            + "    window._dsbridge.call('loginCallback', JSON.stringify({data: {version: r.version, userdata: r.userdata}, _dscbstub: 'cb'}));\n"
            + "  };\n"
            + "  x.send('account=' + encodeURIComponent(document.getElementById('account').value)\n"
            + "    + '&password=' + encodeURIComponent(document.getElementById('password').value));\n"
            + "  return false;\n"
            + "}\n"
            + "</script></body></html>\n";

    // ---------- helpers ----------

    private String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("userId").getAsString());
        return token;
    }

    private JsonObject userJson(JsonObject u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.get("userId").getAsInt());
        o.addProperty("userType", u.get("userType").getAsInt());
        o.addProperty("username", u.get("username").getAsString());
        o.addProperty("mobile", u.get("mobile").getAsString());
        o.addProperty("phone", u.get("mobile").getAsString());
        o.addProperty("email", u.get("email").getAsString());
        o.addProperty("portrait", u.get("portrait").getAsString());
        int lent = 0;
        for (String k : loans.keySet()) {
            if (k.startsWith(u.get("userId").getAsString() + "/")) {
                lent++;
            }
        }
        o.addProperty("bookNum", String.valueOf(lent));
        if (token != null) {
            o.addProperty("token", token);
        }
        return o;
    }

    private static JsonObject bookJson(JsonObject b, String base) {
        JsonObject o = b.deepCopy();
        o.remove("cover");
        o.remove("copies");
        o.remove("licenseDays");
        o.addProperty("qrUrl", base + "/v2/resourceDownloadPage.action?type=1&id=" + b.get("bookId").getAsString());
        return o;
    }

    private JsonArray bookList(String base) {
        JsonArray list = new JsonArray();
        for (JsonObject b : books.values()) {
            list.add(bookJson(b, base));
        }
        return list;
    }

    /** Page pageNo (from 1, default 1) of a list, PAGE_SIZE rows a page; past the end it is empty. */
    private static JsonArray page(JsonArray all, JsonObject in) {
        int pageNo = in.has("pageNo") ? in.get("pageNo").getAsInt() : 1;
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, (pageNo - 1) * PAGE_SIZE); i < all.size() && i < pageNo * PAGE_SIZE; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private static JsonArray listJson(Iterable<JsonObject> items, String type, String idName, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject item : items) {
            JsonObject o = item.deepCopy();
            o.remove("cover");
            o.remove("files");
            o.addProperty("qrUrl", base + "/v2/resourceDownloadPage.action?type=" + type + "&id=" + item.get(idName).getAsString());
            list.add(o);
        }
        return list;
    }

    private JsonArray noteArray(String userId, String bookId) {
        JsonArray array = new JsonArray();
        List<JsonObject> list = notes.get(userId + "/" + bookId);
        for (int i = 0; list != null && i < list.size(); i++) {
            array.add(list.get(i).deepCopy());
        }
        return array;
    }

    /** Makes the cover PNG of an item and returns its relative path. */
    private String cover(String kind, String id, JsonObject item) throws IOException {
        String path = "files/" + kind + "/" + id + ".png";
        files.put("/" + path, BookFiles.png(item.get("cover").getAsString()));
        return path;
    }

    private static List<List<String>> pages(JsonArray array) {
        List<List<String>> pages = new ArrayList<>();
        for (JsonElement p : array) {
            List<String> lines = new ArrayList<>();
            for (JsonElement line : p.getAsJsonArray()) {
                lines.add(line.getAsString());
            }
            pages.add(lines);
        }
        return pages;
    }

    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = (current == null ? "" : current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String str(JsonObject in, String name) {
        JsonElement e = in.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject result(String result, String msg) {
        return StubServer.reply("result", result, "msg", msg);
    }

    private static JsonObject code(String c, String m) {
        return StubServer.reply("c", c, "m", m);
    }

    private static byte[] secret() {
        return Base64.getMimeDecoder().decode(Settings.key("YOUR_SECRET_KEY"));
    }

    /** AES/ECB/PKCS5Padding, as AESEncryptUtil. */
    private static byte[] aes(int mode, byte[] key, byte[] input) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(input);
    }

    private static String encrypt(JsonObject reply) throws Exception {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, secret(), reply.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static void reply(HttpExchange ex, JsonObject reply) throws Exception {
        StubServer.send(ex, 200, "text/plain;charset=UTF-8", encrypt(reply).getBytes(StandardCharsets.UTF_8));
    }
}
