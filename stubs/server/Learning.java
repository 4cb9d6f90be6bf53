/*
 * Part of the stub server (see StubServer): what the point-read reader's learning screens call on the
 * reader server, with the data of data/books.json: a book's evaluation sentences (data "evaluation":
 * each sentence names one of the book's audio files), a math book's knowledge videos (data "videos":
 * a video and its thumbnail are built per entry), a unit's English words (data "words") with the
 * user's marks and unfinished spelling session, the upload of evaluation recordings and the saved
 * learning records. Videos are served only on the address VideoUrlLoader signs with the deployment
 * key YOUR_VIDEO_SECRET_KEY: t (expiry, hex seconds) and vsign = md5(key + path + t).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.velvalix.frame.diandu.config.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Learning {

    private static final Pattern SENTENCES = Pattern.compile("/static/textbook/chapter/([^/]+)_sentence\\.json");
    private static final Pattern KNOWLEDGES = Pattern.compile("/static/textbook/knowledges/([^/]+)\\.json");
    private static final Pattern UPLOAD_SIGN = Pattern.compile("/resources/ak/([^/]*)/user/([^/]+)/uploadSignature\\.json");
    private static final Pattern UPLOAD = Pattern.compile("/upload/(.+)");
    private static final Pattern SAVE = Pattern.compile("/learn/ak/([^/]*)/user/([^/]+)/(saveLearnRecode|save_user_english)\\.json");
    private static final Pattern ENGLISH = Pattern.compile("/learn/ak/([^/]*)/englishCatalog/([^/]+)\\.anys");
    private static final Pattern WORD_AUDIO = Pattern.compile("/static/word/([^/]+)\\.mp3");

    private final StubServer server;
    private final Map<String, JsonObject> lists = new HashMap<>();      // path -> a book's sentences or videos, as replied
    private final Set<String> videoFiles = new HashSet<>();
    private final Map<String, JsonArray> words = new HashMap<>();       // catalog id -> [{id, word, flag_emphasis}]
    private final Map<String, byte[]> wordAudio = new HashMap<>();      // path -> MP3
    private final Map<String, Integer> marks = new HashMap<>();         // user|word id -> flag_mark
    private final Map<String, JsonObject> halfway = new HashMap<>();    // user|catalog id -> {spell_index, spell_datas}
    private final List<String> uploads = new ArrayList<>();
    private final List<String> learnRecords = new ArrayList<>();
    private final List<String> englishRecords = new ArrayList<>();

    Learning(StubServer server) {
        this.server = server;
    }

    /**
     * Takes the learning data out of a book's data: dir is the book's folder "/pub_cloud/52/B/", entries
     * the book's own files (by path in dir); the videos go into files, the served files by path.
     */
    void addBook(String id, JsonObject data, String dir, Map<String, byte[]> entries, Map<String, byte[]> files) throws IOException {
        if (data.has("evaluation")) {
            JsonArray list = data.remove("evaluation").getAsJsonArray();
            for (JsonElement chapter : list) {
                for (JsonElement group : chapter.getAsJsonObject().getAsJsonArray("groups")) {
                    for (JsonElement s : group.getAsJsonObject().getAsJsonArray("sentences")) {
                        // the path EvaluatePresenter joins to the book root and SignedUrlLoader to the host
                        String audio = "audio/" + id + "_" + s.getAsJsonObject().remove("audio").getAsString() + ".mp3";
                        if (!entries.containsKey(audio)) {
                            throw new IllegalStateException("no audio " + audio + " in book " + id);
                        }
                        s.getAsJsonObject().addProperty("file_path", dir + audio);
                    }
                }
            }
            JsonObject reply = StubServer.ok();
            reply.add("list", list);
            lists.put("/static/textbook/chapter/" + id + "_sentence.json", reply);
        }
        if (data.has("videos")) {
            JsonArray list = data.remove("videos").getAsJsonArray();
            for (JsonElement chapter : list) {
                for (JsonElement k : chapter.getAsJsonObject().getAsJsonArray("knowledges")) {
                    JsonObject knowledge = k.getAsJsonObject();
                    String path = dir + "video/" + id + "_" + knowledge.remove("video").getAsString();
                    files.put(path + ".mp4", BookFiles.mp4());
                    files.put(path + ".png", BookFiles.png(knowledge.remove("colour").getAsString()));
                    videoFiles.add(path + ".mp4");
                    knowledge.addProperty("resource", path.substring(1) + ".mp4");
                    knowledge.addProperty("thumbnail", path.substring(1) + ".png");
                }
            }
            JsonObject reply = StubServer.ok();
            reply.addProperty("book_id", id);
            reply.add("book", list);
            lists.put("/static/textbook/knowledges/" + id + ".json", reply);
        }
        if (data.has("words")) {
            for (Map.Entry<String, JsonElement> unit : data.remove("words").getAsJsonObject().entrySet()) {
                for (JsonElement w : unit.getValue().getAsJsonArray()) {
                    wordAudio.put("/static/word/" + w.getAsJsonObject().get("id").getAsString() + ".mp3", BookFiles.mp3(14));
                }
                words.put(unit.getKey(), unit.getValue().getAsJsonArray());
            }
        }
    }

    boolean handle(HttpExchange ex, String path, String base) throws Exception {
        Map<String, String> q = new HashMap<>();
        StubServer.parse(ex.getRequestURI().getRawQuery(), q);
        String method = ex.getRequestMethod();
        String user = server.owner(q.get("access_token"));
        Matcher m;
        if ((SENTENCES.matcher(path).matches() || KNOWLEDGES.matcher(path).matches()) && "GET".equals(method)) {
            JsonObject r = lists.get(path);
            StubServer.json(ex, r == null ? 404 : 200, r == null ? StubServer.errcode(404, "not found") : r);
        } else if ((m = UPLOAD_SIGN.matcher(path)).matches() && "GET".equals(method)) {
            // the upload signature and the saves take the token of the user in their path, the word list any user's
            StubServer.json(ex, m.group(2).equals(user) ? uploadSignature(base, user, q.get("fileName")) : invalidToken());
        } else if ((m = UPLOAD.matcher(path)).matches() && "PUT".equals(method)) {
            byte[] body = StubServer.body(ex);
            String file = "/" + m.group(1);
            if (!server.signed("PUT " + file, q.get("expires"), q.get("sign"))) {
                StubServer.send(ex, 403, "text/plain", "forbidden".getBytes(StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    uploads.add(ex.getRequestHeaders().getFirst("x-oss-meta-author") + ":" + m.group(1) + ":" + body.length);
                }
                StubServer.send(ex, 200, "text/plain", new byte[0]);
            }
        } else if ((m = SAVE.matcher(path)).matches() && "POST".equals(method)) {
            String body = new String(StubServer.body(ex), StandardCharsets.UTF_8);
            StubServer.json(ex, m.group(2).equals(user) ? save(user, m.group(3), body) : invalidToken());
        } else if ((m = ENGLISH.matcher(path)).matches() && "POST".equals(method)) {
            StubServer.json(ex, user != null ? englishCatalog(base, m.group(2), user) : invalidToken());
        } else if ((m = WORD_AUDIO.matcher(path)).matches() && wordAudio.containsKey(path) && "GET".equals(method)) {
            StubServer.file(ex, wordAudio.get(path));
        } else {
            return false;
        }
        return true;
    }

    private static JsonObject invalidToken() {
        return StubServer.errcode(30002, "access_token无效");
    }

    /** False for a video file whose address lacks VideoUrlLoader's signature or has an expired one. */
    boolean videoSigned(String file, String t, String vsign) throws Exception {
        if (!videoFiles.contains(file)) {
            return true;
        }
        return t != null && vsign != null && t.matches("[0-9a-f]{1,12}") && Long.parseLong(t, 16) * 1000 > System.currentTimeMillis()
                && StubServer.md5(Settings.key("YOUR_VIDEO_SECRET_KEY") + "/res" + file + t).equals(vsign);
    }

    synchronized List<String> uploads() {
        return new ArrayList<>(uploads);
    }

    synchronized List<String> learnRecords() {
        return new ArrayList<>(learnRecords);
    }

    synchronized List<String> englishRecords() {
        return new ArrayList<>(englishRecords);
    }

    /** A user may upload into his own folder, user/{uid}/, only. */
    private JsonObject uploadSignature(String base, String uid, String fileName) throws Exception {
        if (fileName == null || !fileName.startsWith("user/" + uid + "/") || fileName.contains("..")) {
            return StubServer.errcode(30021, "无上传权限");
        }
        String expires = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        JsonObject r = StubServer.ok();
        r.addProperty("upload_signature", base + "/upload/" + fileName + "?expires=" + expires
                + "&sign=" + server.sign("PUT /" + fileName, expires));
        return r;
    }

    private synchronized JsonObject save(String uid, String kind, String body) {
        JsonObject in;
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return StubServer.errcode(30006, "参数错误");
        }
        if ("saveLearnRecode".equals(kind)) {
            learnRecords.add(uid + ":" + body);
            return StubServer.ok();
        }
        String catalog = in.has("catalog_id") ? in.get("catalog_id").getAsString() : "";
        if (in.has("mark_datas")) {
            for (JsonElement mark : in.getAsJsonArray("mark_datas")) {
                JsonObject o = mark.getAsJsonObject();
                marks.put(uid + "|" + o.get("word_id").getAsString(), o.get("flag").getAsInt());
            }
        }
        int type = in.has("submit_type") ? in.get("submit_type").getAsInt() : 0;
        if (type == 0) {
            // saved on leaving: the session resumes from here
            JsonObject state = new JsonObject();
            state.addProperty("spell_index", in.has("spell_index") ? in.get("spell_index").getAsInt() : -1);
            state.add("spell_datas", in.has("spell_datas") ? in.get("spell_datas") : new JsonArray());
            halfway.put(uid + "|" + catalog, state);
        } else if (in.has("spell_datas")) {
            halfway.remove(uid + "|" + catalog);
        }
        englishRecords.add(uid + ":" + body);
        return StubServer.ok();
    }

    private synchronized JsonObject englishCatalog(String base, String catalog, String uid) {
        JsonArray list = words.get(catalog);
        if (list == null) {
            return StubServer.errcode(30010, "目录不存在");
        }
        JsonArray out = new JsonArray();
        for (JsonElement w : list) {
            JsonObject word = w.getAsJsonObject().deepCopy();
            String id = word.get("id").getAsString();
            word.addProperty("mp3", base + "/static/word/" + id + ".mp3");
            Integer flag = marks.get(uid + "|" + id);
            word.addProperty("flag_mark", flag == null ? 0 : flag);
            out.add(word);
        }
        JsonObject state = halfway.get(uid + "|" + catalog);
        if (state == null) {
            state = new JsonObject();
            state.addProperty("spell_index", -1);
        }
        JsonObject r = StubServer.ok();
        r.addProperty("catalog_id", catalog);
        r.add("words", out);
        r.add("halfway_datas", state.deepCopy());
        return r;
    }
}
