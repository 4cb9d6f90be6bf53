/*
 * Drives both sign-in screens against the local server and reads the outcome from SysConfigDao. A
 * successful login stores a 32-character token and user id "1001"; a failed one leaves the token
 * as the empty string. The tests cover typed login on LoginInputPage, a wrong password, and an
 * HTTPS server with a self-signed certificate that must receive no request at all. They also cover
 * web sign-in, where NetLoginActivity loads the server's SSO page and the test plays the page
 * script's part through the dsbridge interface. submit fills the form and returns once either a
 * screen has started or a toast has appeared, so each caller must check which outcome happened.
 */
package com.pelviro.digitallibrary.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelviro.digitallibrary.R;
import com.pelviro.digitallibrary.data.dao.SysConfigDao;
import com.pelviro.digitallibrary.main.MainFragmentActivity;
import com.pelviro.digitallibrary.utils.JavaScriptUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.StubServer;
import testutil.Await;
import testutil.Library;
import wendu.dsbridge.DWebView;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = Library.start();
    }

    @After
    public void stop() {
        Library.stop(server);
    }

    /**
     * Reads the stored token; tests compare it with "" to show that nothing was stored.
     */
    private static String token() {
        return new SysConfigDao(RuntimeEnvironment.getApplication()).getUserToken();
    }

    /** Types into the login form and presses the button; waits until the page opens a screen or shows a message. */
    private static void submit(Activity page, String server, String account, String password) throws Exception {
        ((EditText) page.findViewById(R.id.edit_server)).setText(server);
        // A null account is used for the web sign-in page, where only the server address is typed.
        if (account != null) {
            ((EditText) page.findViewById(R.id.edit_username)).setText(account);
            ((EditText) page.findViewById(R.id.edit_userpwd)).setText(password);
        }
        page.findViewById(R.id.btn_login).performClick();
        // Waits for either outcome; peek leaves the started intent queued for the caller to take.
        Await.until(() -> Shadows.shadowOf(page).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void typedLoginStoresTheTokenAndOpensTheMainScreen() throws Exception {
        LoginInputPage page = Robolectric.buildActivity(LoginInputPage.class).setup().get();
        submit(page, server.baseUrl(), "reader", "reader123");
        // The refused point-read activation shows its toast before the main screen opens.
        Await.until(() -> Shadows.shadowOf(page).peekNextStartedActivity() != null);
        // Taking the intent here removes it from the queue.
        Intent next = Shadows.shadowOf(page).getNextStartedActivity();

        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
        // A stored token of 32 characters together with user id "1001" shows that the login reply
        // was saved.
        assertEquals(32, token().length());
        assertEquals("1001", new SysConfigDao(page).getUserId());
        // The bridge's user info is JSON that must carry the signed-in account name.
        assertTrue(new JavaScriptUtil(page, new android.webkit.WebView(page)).getUserInfo().contains("\"account\":\"reader\""));
    }

    @Test
    public void wrongPasswordIsRefusedAndStoresNoToken() throws Exception {
        LoginInputPage page = Robolectric.buildActivity(LoginInputPage.class).setup().get();
        submit(page, server.baseUrl(), "reader", "wrong");
        // A refused login starts no screen, shows the error toast and keeps the token empty.
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());

        assertEquals("服务器地址,用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", token());
    }

    @Test
    public void serverWhoseCertificateNoAuthoritySignedGetsNoPassword() throws Exception {
        // The temp file is deleted so that keytool creates the keystore itself instead of finding
        // an existing empty file.
        File keys = File.createTempFile("server", ".p12");
        keys.delete();
        // Generates a self-signed RSA key whose CN and IP SAN are both 127.0.0.1. The host name
        // therefore matches, and only the missing authority signature can make the client refuse.
        // waitFor blocks until the keystore is written.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keys.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the key managers are supplied; the server presents its certificate and does not
        // check clients.
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 binds a free loopback port, which is read back for the URL below.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicInteger requests = new AtomicInteger();
        // Each request that gets through the TLS handshake is counted and answered with 500. A
        // count of 0 after submit shows the client sent no request, so the password never left the
        // device.
        https.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        https.start();
        try {
            LoginInputPage page = Robolectric.buildActivity(LoginInputPage.class).setup().get();
            submit(page, "https://127.0.0.1:" + https.getAddress().getPort(), "reader", "reader123");
            assertEquals(0, requests.get());
            assertEquals("", token());
        } finally {
            // Stops at once and removes the keystore even if an assertion failed.
            https.stop(0);
            keys.delete();
        }
    }

    @Test
    public void webSignInLoadsThePageAndItsCallbackLogsIn() throws Exception {
        // Login method "2" makes LoginPage hand over to NetLoginActivity instead of asking for an
        // account and password.
        server.setLoginMethod("2");
        LoginPage login = Robolectric.buildActivity(LoginPage.class).setup().get();
        submit(login, server.baseUrl(), null, null);
        Await.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(NetLoginActivity.class.getName(), next.getComponent().getClassName());

        NetLoginActivity net = Robolectric.buildActivity(NetLoginActivity.class, next).setup().get();
        // DWebView wraps a platform WebView; the inner view's shadow records the loaded URL and
        // the registered JavaScript interfaces.
        android.webkit.WebView page = (android.webkit.WebView) ((DWebView) net.findViewById(R.id.list_webview)).getView();
        assertEquals(server.baseUrl() + "/sso/login.html", Shadows.shadowOf(page).getLastLoadedUrl());
        // Loading the page alone stores no token.
        assertEquals("", token());

        // What the page's script does: post the form, then hand the reply to the bridge.
        JSONObject reply = new JSONObject(post(server.baseUrl() + "/sso/login", "account=reader&password=reader123"));
        // The bridge call carries only the version and userdata fields of the SSO reply.
        JSONObject data = new JSONObject().put("version", reply.get("version")).put("userdata", reply.get("userdata"));
        // "_dsbridge" is the name under which DWebView registers its bridge. The argument JSON
        // holds the data and the "_dscbstub" callback name.
        DWebView.Bridge bridge = (DWebView.Bridge) Shadows.shadowOf(page).getJavascriptInterface("_dsbridge");
        bridge.call("loginCallback", new JSONObject().put("data", data).put("_dscbstub", "cb").toString());

        // After the callback logs in with the handed-over data, the web screen opens the main
        // screen and the same token and user checks as typed login hold.
        Await.until(() -> Shadows.shadowOf(net).peekNextStartedActivity() != null);
        assertEquals(MainFragmentActivity.class.getName(), Shadows.shadowOf(net).getNextStartedActivity().getComponent().getClassName());
        assertEquals(32, token().length());
        assertEquals("1001", new SysConfigDao(net).getUserId());
    }

    /**
     * Posts the form as UTF-8 and reads the whole reply body in 4096-byte chunks until read
     * returns -1. HttpURLConnection.getInputStream throws on an error status, so a refused login
     * fails the test here.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
