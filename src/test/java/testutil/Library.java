package testutil;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;

import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.data.helper.DBOpenHelper;
import com.pelviro.digitallibrary.utils.HttpUtil;
import com.pelviro.digitallibrary.utils.AESEncryptUtil;
import com.pelviro.digitallibrary.utils.LoginUtil;
import com.velvalix.frame.diandu.PRSDKManager;
import com.velvalix.frame.diandu.cache.DatabaseHelper;
import com.velvalix.frame.diandu.config.Settings;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.StubServer;

/** The stub server with shared keys, and the stored login the library screens need. */
public final class Library {

    private Library() {
    }

    /** Fills the key settings (before any app class reads them), starts the stub and points frame.host at it. */
    public static StubServer start() throws Exception {
        // Fills the key settings before any app class reads them.
        StubServer.ensureKeys();
        // Each test is a fresh install: drop the app's and the SDK's process-wide database helpers,
        // which would otherwise keep the previous test's database open across Robolectric's per-test reset.
        for (Class<?> owner : new Class<?>[] {DBOpenHelper.class, DatabaseHelper.class}) {
            Field helper = owner.getDeclaredField("instance");
            helper.setAccessible(true);
            // The fields are static, so the owner passed to set is null.
            helper.set(null, null);
        }
        // And a fresh event bus: its main-thread deliveries wait on a message that the previous
        // test's looper reset may have dropped, after which none would run.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        StubServer server = StubServer.start(0);
        System.setProperty("frame.host", server.baseUrl());
        // The app asks for it on its login screens; the user allows it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return server;
    }

    public static void stop(StubServer server) {
        server.stop();
        // Cleared so later code does not keep pointing at a stopped server.
        System.clearProperty("frame.host");
    }

    /** Stores server and account as the login page does, then logs in through LoginUtil as the app does. */
    public static void login(StubServer server, String account, String password) {
        Context app = RuntimeEnvironment.getApplication();
        SysConfigDao config = new SysConfigDao(app);
        // Config holds a single row: add it the first time, then update it.
        if (config.count() == 0) {
            config.add(server.baseUrl(), account, password);
        } else {
            config.update(server.baseUrl(), account, password);
        }
        // LoginUtil.login returns 1 for a successful login.
        assertEquals(1, new LoginUtil(app).login());
    }

    /**
     * What DownloadService stores from a granted licence (the library server's licence always refuses
     * here): the expiry, to the last second of its day, and the key, both encrypted.
     */
    public static ContentValues licence(long expiry, String key) throws Exception {
        ContentValues licence = new ContentValues();
        // Any time of the expiry's day becomes that day's 23:59:59, formatted in the JVM's default
        // time zone.
        licence.put("expiredDate", AESEncryptUtil.encrypt(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry))
                + " 23:59:59", Settings.key("YOUR_LICENSE_AES_KEY")));
        licence.put("key", AESEncryptUtil.encrypt(key, Settings.key("YOUR_LICENSE_AES_KEY")));
        return licence;
    }

    /**
     * Stores what LoginUtil stores after the point-read activation (getDianduStatus, getProductCode),
     * which the stub always refuses: the state "1", both codes "0", and the product and activity codes;
     * then sets up the SDK as the main screen does for an activated library.
     */
    public static void activatePointRead() {
        SysConfigDao config = new SysConfigDao(RuntimeEnvironment.getApplication());
        config.updatediandustate("1");
        // Both codes "0", joined by a comma.
        config.updatedianduerrorcode("0,0");
        config.updatediancode("P-TEST", "A-TEST");
        PRSDKManager.getInstance().init(RuntimeEnvironment.getApplication(), Settings.key("YOUR_APP_ID"));
    }

    /** The value of a field the screen keeps to itself, declared in type: owner's, or type's own when owner is null. */
    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared in type itself, not inherited ones. That is
        // why the declaring type is passed separately from owner.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The server's note ids (uBNotes) of the book's notes of a type (1 PDF, 2 TXT), by the annotationIndex they were uploaded with. */
    public static Map<String, String> serverNotes(String bookId, String type) throws Exception {
        Map<String, Object> query = new HashMap<>();
        query.put("bookId", bookId);
        query.put("type", type);
        Map<String, String> ids = new HashMap<>();
        // The server answer is cast as it comes.
        for (Map<?, ?> n : (List<Map<?, ?>>) HttpUtil.getMapData(RuntimeEnvironment.getApplication(),
                "getUserBookNoteDetails.action", query).get("uBNotes")) {
            // If two notes share an annotationIndex, the later one's id is kept.
            ids.put(n.get("annotationIndex").toString(), n.get("id").toString());
        }
        return ids;
    }
}
