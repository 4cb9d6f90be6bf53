/*
 * Stand-in for the servers the app talks to: the digital library server, the textbook platform, the
 * unified web sign-in page (those three in LibraryServer, data data/library.json), and the
 * reader/resource and data-collect servers of the point-read SDK (com.velvalix.frame.diandu:
 * UrlBuilder, TextbookApi, TokenApi; com.velvalix.frame.token). One JDK HttpServer on 127.0.0.1 serves
 * every host the code names (Settings.host sends them all to frame.host; the library server is the
 * address typed on the login page, t_sys_config.server), so it dispatches on the path only; a leading
 * "jx_click_api/" (the Legacy calls) is dropped. Data: data/users.json, data/books.json and
 * data/library.json (class path resource server/data/, else the folder in the system property
 * stub.data, default stubs/server/data); each book's files are built at startup.
 * Keys: the deployment settings frame.key.NAME (Settings.key), shared with the app; ensureKeys() fills
 * the unset ones with random keys.
 *
 * Library server: GET <server>/v2/{name}.action?info=URLEncode(AES(JSON params + token)) with the key
 * YOUR_SECRET_KEY (AES/ECB/PKCS5, Base64), as HttpUtil sends; every reply is the AES of a JSON object
 * with "result" ("0" success unless noted, else "1" with "msg"; "-1" for a missing or unknown token; the
 * fetch* actions answer a refusal as fetchBookFile does).
 *   appLogin          loginName, loginPass, deviceInfo -> {result, msg, user:{userId (int), userType (int), username,
 *                     mobile, phone, email, portrait (relative path), bookNum, token}}; "1" bad account or password
 *   appLogout         -> {result}; the token ends
 *   getLoginMethod    deviceInfo -> {result, method ("1" password, "2" web sign-in; setLoginMethod), link (the sign-in page)}
 *   getDianduStatus   -> {result, c "1002", s "0", m "数字图书馆未激活"}: the point-read activation, a licence, always refused
 *   getProductCode    -> {result, c "1002", m}: likewise refused, no product or activity code
 *   getUserInfoMore   -> {result, mechanism, user:{...as appLogin, no token}}
 *   checkAndroidAppVersion ver -> {result, msg "没有新版本" | "有新版本", link} (the newer release: a zip that carries no app signature)
 *   getBakcGroundImage -> {result, image}
 *   synchonizationReadPage bookIds "a,b" -> {result, data:[{bookId, readPage}]} (the user's stored progress)
 *   readBookSynchronize bookId, pageNum, maxPage, type -> {result}; getUserRBSchedule bookId -> {result, schedule:{bookId, pageNum}}
 *   getBookDetails    bookId -> {result, book:{bookId, bookName, author, publisher, summary, fileType, fileSize, bookCover, qrUrl}}
 *   fetchBookLicense  bookId -> {result "1", msg}: the e-book licence (expiry and book key), always refused
 *   fetchBookFile     bookId, type, Range header -> the file (206 for a range; plain, as no key is handed out) if the user's loan has not ended; else
 *                     an AES JSON {result "1", msg} with no Content-Length (DownloadService reads length -1 as a message)
 *   getMedia          mediaId -> {result, media:{mediaId, title, author, type "audio", reciter, remark, headImage,
 *                     totalSectionCount}, mediaFiles:[{id, fileName, fileSize, duration (s), index}]}
 *   fetchMedia        mediaId, mediaFileId, Range -> the MP3 (or an AES JSON message, as fetchBookFile)
 *   getSelfResource   selfResId -> {result, selfRes:{selfResId, title, author, userName, createTime, type, fileName,
 *                     fileSize, headPortrait}}; fetchSelfResource selfResId, type, Range -> the file
 *   getUserBookNoteDetails bookId, type -> {result, itemCount, uBNotes:[note]}
 *   syncUserBookNote  bookId, type -> {result "1", annotations:[note]} (always the full list: the readers replace theirs)
 *   addUserBookNote   bookId, pageNum, annotationIndex, addTime, annotation, type, bookdaoId -> {result, id}
 *   deleteUserBookNote noteId, bookId -> {result}; updateUserBookNote noteId (or id), bookId, annotation -> {result}
 *                     note = {id, bookId, pageNum, annotationIndex, annotation, addTime}, kept per user and book
 *   playMediaSynchronize mediaId, mediaFileId, mediaCurrTime, ... -> {result} (the last per user and file kept, see playback())
 *   addUserReadBookTime data (JSON array) -> {result "1"}
 *   uploadUserPortrait POST multipart, part "portrait"; info {userId, token} -> {result, path}
 *   getRecommendBookList, getNewMediaList, getNewSelfResourceList pageNo -> {result, data:[item + qrUrl]} (10 rows a page, pageNo from 1)
 *   getDynamicList    pageNo -> {result, data:[{id, title, time, content}]}
 *   searchResource    type (1 book, 2 media, 3 self-built), keyWord -> {result, data:[...]} (title contains keyWord)
 *   resourceDownloadPage type, id, clientToken (plain query: the QR borrow link, e.g. an item's qrUrl)
 *                     -> {result, type, bookId | mediaId + mediaFiles | selfResId}; a book is borrowed:
 *                     a loan per user (its end = borrow day + licenseDays, never moved); "3" all copies lent;
 *                     "1" unknown item or token
 *   GET [/v2]/files/... covers, portraits and the login background (PNG), the newer release (files/app/DigitalLibrary.apk)
 * Textbook platform: GET /interface/textbook/{name}.action, plain JSON {c, m}: c "0" success, "1000" a missing
 *   parameter, an unknown user or a bad signature s = MD5 of the sorted "k=v&" pairs + "key=" + YOUR_SIGN_KEY,
 *   "1004" failure.
 *   checkTextbook p,a,u,b,t and applyDownloadTextbook p,a,u,b,t,dv,dn -> "1001": the school's textbook
 *                     authorisation, a licence, always refused
 *   syncUsedData p,a,u,t,dv,d (Base64 JSON array) -> "0"
 *   listDevice p,a,u,t -> {c, m, d:[{dv, dn, isHome "1"/"0"}]} (the devices registerDevice registered)
 *   syncHomeDevice p,a,u,t,dv,ds (1 set, 0 clear home) -> "0"; cancelDevice p,a,u,t,dv -> "0"
 * Unified web sign-in (getLoginMethod's link):
 *   GET  /sso/login.html  a form; its script posts to /sso/login and then calls
 *        _dsbridge.call("loginCallback", JSON.stringify({data:{version, userdata}, _dscbstub:"cb"}))
 *   POST /sso/login       form account, password -> {result, msg, version, userdata: Base64 AES (key YOUR_SECRET_KEY,
 *        which NetLoginActivity decrypts with) of {"Result":"0","ReturnMsg":"","user":{...as appLogin, with token}}}
 *
 * Reader server (errcode 110 and errmsg "success" on success; other codes carry a message):
 *   POST /user/{ak}/{uid}/access_token.json   -> {errcode, errmsg, access_token, active_time (expiry, epoch ms)}
 *   POST /user/{ak}/{uid}/auth30000.json      form access_token, device_id, device_name: binds the device
 *        (at most 3 per user) -> {errcode, errmsg, devlist:[{dev_id, dev_name, create_time}],
 *        books:[{bookid, powertime (epoch ms)}]}; books lists only purchases recorded by recordPurchase.
 *   POST /user/{ak}/{uid}/unbind.json         form access_token, device_id, device_ids "a,b" -> {errcode, errmsg, devlist}
 *   GET  /static/textbook/bookList_{ak}.json  ?appkey&userID -> {errcode, errmsg, booklist:[{gradename, grade:[{term, textbooks:[book]}]}]}
 *   GET  /static/textbook/{bookId}.json       -> {errcode, errmsg, bookinfo: book}
 *   GET  /static/textbook/chapter/{bookId}.json -> {errcode, errmsg, bookID, catalog:[{nodeID, pid, nodeName,
 *        beginPage, endPage, beginPageName, endPageName, beginIndex, endIndex, children:[...]}]}
 *   GET  /resources/ak/{ak}/user/{uid}/urlSignature.json ?access_token&fileNameUrl&flag
 *        -> {errcode, errmsg, url_signature: "<this server>/res/<path of fileNameUrl>?expires=..&sign=.."};
 *        flag "0" (the callers that save the answer as the file) -> a 302 to that address, or the error with 403
 *   GET  /res/{path}?expires&sign             the file, if the signature is good and not expired (Range supported); a
 *        video also needs VideoUrlLoader's t&vsign (see Learning)
 *   GET  /static/cover/{bookId}.png           the cover (unsigned)
 *   POST /learn/{ak}/is_evaluation.anys       -> {errcode, errmsg, invalid: false}: the evaluation share permission, a licence, always refused
 *   (Learning:)
 *   GET  /static/textbook/chapter/{bookId}_sentence.json -> {errcode, errmsg, list:[{chapterId, groups:[{g_id, name,
 *        str_page, end_page (page index), sentences:[{s_id, text, file_path "/pub_cloud/52/B/audio/..", str_date, end_date (s)}]}]}]}
 *   GET  /static/textbook/knowledges/{bookId}.json -> {errcode, errmsg, book_id, book:[{chapter_id, page, knowledges:[{name,
 *        resource, thumbnail}]}]} (a math book's videos, paths as signed by urlSignature.json)
 *   GET  /resources/ak/{ak}/user/{uid}/uploadSignature.json ?fileName (user/{uid}/...)&access_token
 *        -> {errcode, errmsg, upload_signature: "<this server>/upload/<fileName>?expires=..&sign=.."}
 *   PUT  /upload/{fileName}?expires&sign      header x-oss-meta-author, the file; kept, see uploads()
 *   POST /learn/ak/{ak}/user/{uid}/saveLearnRecode.json ?access_token, JSON record -> {errcode, errmsg}; see learnRecords()
 *   POST /learn/ak/{ak}/englishCatalog/{catalogId}.anys ?access_token -> {errcode, errmsg, catalog_id, words:[{id, word,
 *        mp3, flag_emphasis, flag_mark}], halfway_datas:{spell_index (-1: none), spell_datas}}
 *   POST /learn/ak/{ak}/user/{uid}/save_user_english.json ?access_token, JSON {catalog_id, mark_datas, spell_index,
 *        spell_datas, submit_type (0 keeps the session to resume)} -> {errcode, errmsg}; see englishRecords()
 *   GET  /static/word/{wordId}.mp3            a word's audio (unsigned)
 * Files of book B: /pub_cloud/52/B/B.zip (download_url), /pub_cloud/10/B/B.pdf (book_url) and, as in the zip (its entries carry the folder: it is unpacked at the book root),
 *   /pub_cloud/52/B/{B.pdf, B.json (catalog), B.txt (book info), audio/B_p1_1.mp3 ...}; not in the zip, a math book's
 *   /pub_cloud/52/B/video/B_k1.{mp4, png}.
 * Data-collect server (form key, token, data; errcode "500110" on success):
 *   POST /data_collect/collect/service/token.json  key -> {errcode, errmsg, result:{access_token, active_time}}
 *   POST /data_collect/collect/service/url.json    key, token -> {errcode, errmsg, result:{url: the upload url}}
 *   POST /data_collect/collect/service/upload.json key, token, data -> {errcode, errmsg}; data kept, see collected()
 *
 * Purchases exist only through recordPurchase(...) called from Java; nothing over HTTP creates one.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    private static final int MAX_DEVICES = 3;
    private static final long TOKEN_LIFE = 2 * 3600 * 1000L;
    private static final long YEAR = 365 * 24 * 3600 * 1000L;
    private static final Pattern USER = Pattern.compile("/user/([^/]*)/([^/]+)/(access_token|auth30000|unbind)\\.json");
    private static final Pattern BOOK_LIST = Pattern.compile("/static/textbook/bookList_([^/]*)\\.json");
    private static final Pattern CHAPTER = Pattern.compile("/static/textbook/chapter/([^/]+)\\.json");
    private static final Pattern BOOK = Pattern.compile("/static/textbook/([^/]+)\\.json");
    private static final Pattern SIGN = Pattern.compile("/resources/ak/([^/]*)/user/([^/]+)/urlSignature\\.json");
    private static final Pattern COVER = Pattern.compile("/static/cover/([^/]+)\\.png");
    private static final Pattern COLLECT = Pattern.compile("/data_collect/collect/service/(token|url|upload)\\.json");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final byte[] secret = new byte[16];
    private final Map<String, JsonObject> books = new LinkedHashMap<>();    // book_id -> book (data fields)
    private final Map<String, JsonArray> catalogs = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();              // path -> content
    private final Map<String, String[]> tokens = new HashMap<>();           // token -> {owner, expiry}
    private final Map<String, List<JsonObject>> devices = new HashMap<>();  // user -> devices
    private final Map<String, Map<String, Long>> purchases = new HashMap<>(); // user -> book -> powertime
    private final List<String> collected = new ArrayList<>();
    private final LibraryServer library;
    private final Learning learning = new Learning(this);

    private StubServer(int port) throws IOException {
        new SecureRandom().nextBytes(secret);
        for (JsonElement u : readData("users.json").getAsJsonArray()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement d : u.getAsJsonObject().getAsJsonArray("devices")) {
                list.add(d.getAsJsonObject());
            }
            devices.put(u.getAsJsonObject().get("userId").getAsString(), list);
        }
        for (JsonElement b : readData("books.json").getAsJsonArray()) {
            addBook(b.getAsJsonObject());
        }
        library = new LibraryServer();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    /** Starts the server; keys not set as -Dframe.key.NAME are generated and printed, for the app's run. */
    public static void main(String[] args) throws IOException {
        ensureKeys();
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stub server on " + server.baseUrl());
        for (String name : LibraryServer.KEY_NAMES) {
            System.out.println("-Dframe.key." + name + "=" + System.getProperty("frame.key." + name));
        }
    }

    /**
     * Sets each unset key setting the app and this server share (frame.key.YOUR_SECRET_KEY,
     * YOUR_USERINFO_SECRET_KEY, YOUR_AES_KEY, YOUR_LICENSE_AES_KEY, YOUR_SIGN_KEY, YOUR_VIDEO_SECRET_KEY) to a new random
     * Base64 AES-128 key. Call it before AESEncryptUtil is loaded: that class reads its keys once.
     */
    public static void ensureKeys() {
        LibraryServer.ensureKeys();
    }

    /** The library server's getLoginMethod answer: "1" username and password (the default), "2" the web sign-in page. */
    public void setLoginMethod(String method) {
        library.setLoginMethod(method);
    }

    /**
     * Registers a device of the user's on the textbook platform (listDevice lists it). Nothing over
     * HTTP registers one: the authorisation that would (applyDownloadTextbook) always refuses.
     */
    public void registerDevice(String userId, String deviceId, String deviceName) {
        library.registerDevice(userId, deviceId, deviceName);
    }

    /**
     * Adds a book (JSON as in data/library.json, without its pages) to the library's catalogue, after
     * the data's books, with the file fetchBookFile serves for it: say one a test encrypted with its own key.
     */
    public void addLibraryBook(String book, byte[] file) throws IOException {
        library.addBook(JsonParser.parseString(book).getAsJsonObject(), file);
    }

    /** The library server's last playMediaSynchronize report (JSON) of userId for mediaFileId, or null. */
    public String playback(String userId, String mediaFileId) {
        return library.playback(userId, mediaFileId);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the system property frame.host. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Records a purchase of bookId by userId (the uid the SDK sends), valid for a year. */
    public void recordPurchase(String userId, String bookId) {
        recordPurchase(userId, bookId, System.currentTimeMillis() + YEAR);
    }

    /** Records a purchase valid until powertime (epoch ms); a past time records an expired one. */
    public synchronized void recordPurchase(String userId, String bookId, long powertime) {
        Map<String, Long> bought = purchases.get(userId);
        if (bought == null) {
            purchases.put(userId, bought = new LinkedHashMap<>());
        }
        bought.put(bookId, powertime);
    }

    public synchronized List<String> deviceIds(String userId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject d : userDevices(userId)) {
            ids.add(d.get("dev_id").getAsString());
        }
        return ids;
    }

    /** The evaluation recordings uploaded ("author:path:bytes", author the x-oss-meta-author header), in order. */
    public List<String> uploads() {
        return learning.uploads();
    }

    /** The learning records saved (saveLearnRecode.json: "uid:json"), in order. */
    public List<String> learnRecords() {
        return learning.learnRecords();
    }

    /** The English word practice saves (save_user_english.json: "uid:json"), in order. */
    public List<String> englishRecords() {
        return learning.englishRecords();
    }

    /** The data fields received by the data-collect upload, in order. */
    public synchronized List<String> collected() {
        return new ArrayList<>(collected);
    }

    private void addBook(JsonObject data) throws IOException {
        String id = data.get("book_id").getAsString();
        byte[] cover = BookFiles.png(data.remove("cover").getAsString());
        List<List<String>> pages = new ArrayList<>();
        for (JsonElement p : data.remove("pages").getAsJsonArray()) {
            List<String> lines = new ArrayList<>();
            for (JsonElement line : p.getAsJsonArray()) {
                lines.add(line.getAsString());
            }
            pages.add(lines);
        }
        JsonArray catalog = data.remove("catalog").getAsJsonArray();
        catalogs.put(id, catalog);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(id + ".pdf", BookFiles.pdf(pages));
        entries.put(id + ".json", catalogJson(id, catalog).toString().getBytes(StandardCharsets.UTF_8));
        for (JsonElement a : data.remove("audio").getAsJsonArray()) {
            entries.put("audio/" + id + "_" + a.getAsString() + ".mp3", BookFiles.mp3(14));
        }
        String dir = "/pub_cloud/52/" + id + "/";
        learning.addBook(id, data, dir, entries, files);
        long size = 0;
        for (byte[] content : entries.values()) {
            size += content.length;
        }
        data.addProperty("size", size);
        data.addProperty("book_url", "/pub_cloud/10/" + id + "/" + id + ".pdf");
        data.addProperty("download_url", dir + id + ".zip");
        data.addProperty("catalog_url", dir + id + ".json");
        entries.put(id + ".txt", data.toString().getBytes(StandardCharsets.UTF_8));
        byte[] zip = BookFiles.zip(dir.substring(1), entries);
        data.addProperty("size_hd", String.valueOf(zip.length));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            files.put(dir + e.getKey(), e.getValue());
        }
        files.put(dir + id + ".zip", zip);
        files.put("/pub_cloud/10/" + id + "/" + id + ".pdf", entries.get(id + ".pdf"));
        files.put("/static/cover/" + id + ".png", cover);
        books.put(id, data);
    }

    static JsonElement readData(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("data/" + name);
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("stub.data", "stubs/server/data"), name));
        }
        try {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/jx_click_api/")) {
                path = path.substring("/jx_click_api".length());
            }
            if (library.handle(ex, path, base(ex)) || learning.handle(ex, path, base(ex))) {
                return;
            }
            Map<String, String> p = params(ex);
            boolean post = "POST".equals(ex.getRequestMethod());
            Matcher m;
            if ((m = USER.matcher(path)).matches() && post) {
                String uid = m.group(2);
                if ("access_token".equals(m.group(3))) {
                    JsonObject r = ok();
                    r.addProperty("access_token", newToken(uid, r));
                    json(ex, r);
                } else if (!validToken(p.get("access_token"), uid)) {
                    json(ex, errcode(30002, "access_token无效"));
                } else if ("auth30000".equals(m.group(3))) {
                    json(ex, auth(uid, p.get("device_id"), p.get("device_name")));
                } else {
                    json(ex, unbind(uid, p.get("device_ids")));
                }
            } else if ((m = BOOK_LIST.matcher(path)).matches() && !post) {
                json(ex, bookList(base(ex), p.get("userID")));
            } else if ((m = CHAPTER.matcher(path)).matches() && !post) {
                JsonArray catalog = catalogs.get(m.group(1));
                json(ex, catalog == null ? errcode(30010, "教材不存在") : catalogJson(m.group(1), catalog));
            } else if ((m = BOOK.matcher(path)).matches() && !post) {
                JsonObject r = books.containsKey(m.group(1)) ? ok() : errcode(30010, "教材不存在");
                if (books.containsKey(m.group(1))) {
                    r.add("bookinfo", bookInfo(m.group(1), base(ex), p.get("userID")));
                }
                json(ex, r);
            } else if ((m = SIGN.matcher(path)).matches() && !post) {
                JsonObject r = signature(base(ex), m.group(2), p.get("access_token"), p.get("fileNameUrl"));
                if (!"0".equals(p.get("flag"))) {
                    json(ex, r);
                } else if (r.has("url_signature")) {    // flag 0: the file itself, by way of its signed address
                    ex.getResponseHeaders().set("Location", r.get("url_signature").getAsString());
                    send(ex, 302, "text/plain", new byte[0]);
                } else {
                    json(ex, 403, r);
                }
            } else if (path.startsWith("/res/") && !post) {
                String file = normalise(path.substring(4));
                if (!files.containsKey(file) || !signed(file, p.get("expires"), p.get("sign"))
                        || !learning.videoSigned(file, p.get("t"), p.get("vsign"))) {
                    send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
                } else {
                    file(ex, files.get(file));
                }
            } else if ((m = COVER.matcher(path)).matches() && files.containsKey(path) && !post) {
                send(ex, 200, "image/png", files.get(path));
            } else if (path.matches("/learn/[^/]+/is_evaluation\\.anys") && post) {
                JsonObject r = ok();
                r.addProperty("invalid", false);
                json(ex, r);
            } else if ((m = COLLECT.matcher(path)).matches() && post) {
                json(ex, collect(m.group(1), base(ex), p));
            } else {
                json(ex, 404, errcode(404, "not found"));
            }
        } catch (Exception e) {
            json(ex, 500, errcode(500, String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized JsonObject auth(String uid, String deviceId, String deviceName) {
        if (deviceId == null || deviceId.isEmpty()) {
            return errcode(30005, "缺少设备号");
        }
        List<JsonObject> list = userDevices(uid);
        if (!deviceIds(uid).contains(deviceId)) {
            if (list.size() >= MAX_DEVICES) {
                JsonObject r = errcode(30003, "绑定设备数已达上限");
                r.add("devlist", toArray(list));
                return r;
            }
            JsonObject d = new JsonObject();
            d.addProperty("dev_id", deviceId);
            d.addProperty("dev_name", deviceName == null ? "" : deviceName);
            d.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            list.add(d);
        }
        JsonObject r = ok();
        r.add("devlist", toArray(list));
        JsonArray bought = new JsonArray();
        Map<String, Long> map = purchases.get(uid);
        if (map != null) {
            for (Map.Entry<String, Long> e : map.entrySet()) {
                JsonObject b = new JsonObject();
                b.addProperty("bookid", e.getKey());
                b.addProperty("powertime", String.valueOf(e.getValue()));
                bought.add(b);
            }
        }
        r.add("books", bought);
        return r;
    }

    private synchronized JsonObject unbind(String uid, String deviceIds) {
        List<String> remove = deviceIds == null ? new ArrayList<String>() : Arrays.asList(deviceIds.split(","));
        List<JsonObject> list = userDevices(uid);
        int before = list.size();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (remove.contains(list.get(i).get("dev_id").getAsString())) {
                list.remove(i);
            }
        }
        JsonObject r = list.size() < before ? ok() : errcode(30004, "设备不存在");
        r.add("devlist", toArray(list));
        return r;
    }

    private JsonObject bookList(String base, String userId) {
        JsonArray grades = new JsonArray();
        Map<String, Map<String, JsonArray>> byGrade = new LinkedHashMap<>();
        for (JsonObject b : books.values()) {
            String grade = b.get("grade").getAsString();
            String term = b.get("term").getAsString();
            if (!byGrade.containsKey(grade)) {
                byGrade.put(grade, new LinkedHashMap<String, JsonArray>());
            }
            if (!byGrade.get(grade).containsKey(term)) {
                byGrade.get(grade).put(term, new JsonArray());
            }
            byGrade.get(grade).get(term).add(bookInfo(b.get("book_id").getAsString(), base, userId));
        }
        for (Map.Entry<String, Map<String, JsonArray>> g : byGrade.entrySet()) {
            JsonArray terms = new JsonArray();
            for (Map.Entry<String, JsonArray> t : g.getValue().entrySet()) {
                JsonObject term = new JsonObject();
                term.addProperty("term", t.getKey());
                term.add("textbooks", t.getValue());
                terms.add(term);
            }
            JsonObject grade = new JsonObject();
            grade.addProperty("gradename", g.getKey());
            grade.add("grade", terms);
            grades.add(grade);
        }
        JsonObject r = ok();
        r.add("booklist", grades);
        return r;
    }

    private synchronized JsonObject bookInfo(String id, String base, String userId) {
        JsonObject b = books.get(id).deepCopy();
        b.addProperty("icon_url", base + "/static/cover/" + id + ".png");
        b.addProperty("preview_url", base + "/static/cover/" + id + ".png");
        Map<String, Long> bought = purchases.get(userId);
        if (bought != null && bought.containsKey(id)) {
            b.addProperty("powertime", String.valueOf(bought.get(id)));
        }
        return b;
    }

    private static JsonObject catalogJson(String id, JsonArray catalog) {
        JsonObject r = ok();
        r.addProperty("bookID", id);
        r.add("catalog", catalog);
        return r;
    }

    private JsonObject signature(String base, String uid, String token, String fileNameUrl) throws Exception {
        if (!validToken(token, uid)) {
            return errcode(30002, "access_token无效");
        }
        String file = fileNameUrl == null ? "" : normalise(URI.create(fileNameUrl.replace(" ", "%20")).getPath());
        if (!files.containsKey(file) && file.startsWith("/test/")) {
            file = file.substring(5); // the test host's files live under /test/
        }
        if (!files.containsKey(file)) {
            return errcode(30020, "资源不存在");
        }
        String expires = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        JsonObject r = ok();
        r.addProperty("url_signature", base + "/res" + file + "?expires=" + expires + "&sign=" + sign(file, expires));
        return r;
    }

    private JsonObject collect(String step, String base, Map<String, String> p) {
        String key = p.get("key");
        if (key == null || key.isEmpty()) {
            return errcode("500101", "key为空");
        }
        if ("token".equals(step)) {
            JsonObject result = new JsonObject();
            result.addProperty("access_token", newToken("collect:" + key, result));
            JsonObject r = errcode("500110", "success");
            r.add("result", result);
            return r;
        }
        if (!validToken(p.get("token"), "collect:" + key)) {
            return errcode("500102", "token无效");
        }
        if ("url".equals(step)) {
            JsonObject result = new JsonObject();
            result.addProperty("url", base + "/data_collect/collect/service/upload.json");
            JsonObject r = errcode("500110", "success");
            r.add("result", result);
            return r;
        }
        String data = p.get("data");
        if (data == null || data.isEmpty()) {
            return errcode("500103", "data为空");
        }
        synchronized (this) {
            collected.add(data);
        }
        return errcode("500110", "success");
    }


    private synchronized String newToken(String owner, JsonObject into) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiry = System.currentTimeMillis() + TOKEN_LIFE;
        tokens.put(token, new String[]{owner, String.valueOf(expiry)});
        into.addProperty("active_time", expiry);
        return token;
    }

    private synchronized boolean validToken(String token, String owner) {
        return owner.equals(owner(token));
    }

    /** The owner of a token that has not expired, else null. */
    synchronized String owner(String token) {
        String[] t = token == null ? null : tokens.get(token);
        return t != null && Long.parseLong(t[1]) > System.currentTimeMillis() ? t[0] : null;
    }

    private List<JsonObject> userDevices(String uid) {
        List<JsonObject> list = devices.get(uid);
        if (list == null) {
            devices.put(uid, list = new ArrayList<>());
        }
        return list;
    }

    String sign(String file, String expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return hex(mac.doFinal((file + "|" + expires).getBytes(StandardCharsets.UTF_8)));
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    boolean signed(String file, String expires, String sign) throws Exception {
        return expires != null && sign != null && expires.matches("\\d{1,12}")
                && Long.parseLong(expires) * 1000 > System.currentTimeMillis() && sign(file, expires).equals(sign);
    }

    /** Collapses repeated slashes (the code joins a base ending in '/' with paths starting with '/'). */
    private static String normalise(String path) {
        return ("/" + path).replaceAll("/+", "/");
    }

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    static JsonObject ok() {
        return errcode(110, "success");
    }

    /** The reader and data-collect servers' reply: errcode (a number, or the data-collect server's string) and errmsg. */
    static JsonObject errcode(Object code, String msg) {
        return reply("errcode", code, "errmsg", msg);
    }

    /** A reply of a code and its message, under the field names of its server. */
    static JsonObject reply(String codeName, Object code, String msgName, String msg) {
        JsonObject r = new JsonObject();
        r.add(codeName, code instanceof Number ? new JsonPrimitive((Number) code) : new JsonPrimitive(code.toString()));
        r.addProperty(msgName, msg);
        return r;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) {
            array.add(o.deepCopy());
        }
        return array;
    }

    /** Query and form-body parameters together (the body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        byte[] body = body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parse(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static void json(HttpExchange ex, JsonObject body) throws IOException {
        json(ex, 200, body);
    }

    static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json;charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a file, honouring a single "Range: bytes=a-b" (as OkDownload asks). */
    static void file(HttpExchange ex, byte[] content) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, "application/octet-stream", content);
            return;
        }
        int len = content.length;
        int from = m.group(1).isEmpty() ? Math.max(0, len - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
        int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(m.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        }
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
    }
}
