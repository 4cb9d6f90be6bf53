/*
 * Starts the stub server and points the app at it through the frame.host property, then builds the
 * welcome activity from the launcher intent. It advances the main looper's clock so that the
 * welcome page's timer runs. If no activity has been started after one second, it swipes the guide
 * to its third page and waits three more seconds. It then builds the started activity itself,
 * waits for the content view to appear, and dumps both screens. The server is stopped in a finally
 * block, even when a step throws.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelviro.digitallibrary.WelcomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/**
 * The start command (not a test): starts the stub server, then the app the way Android starts a
 * launcher, and for the first screen and the one its timer opens prints what it shows and saves a
 * PNG under target/. Run: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.ensureKeys();
        StubServer server = StubServer.start(0);
        System.setProperty("frame.host", server.baseUrl());
        System.out.println("stub server on " + server.baseUrl());
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = Robolectric.buildActivity(WelcomePage.class, launcher).setup().get();
            show(screen, "welcome");
            // The main looper is paused under Robolectric; idleFor moves its clock one second
            // forward, so delayed runnables due by then run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Robolectric records the intent the screen started but does not start the activity.
            // Null means nothing has been started yet.
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                // The first start waits on the guide's last page, as a user would swipe to it.
                ((android.support.v4.view.ViewPager) screen.findViewById(com.pelviro.digitallibrary.R.id.WelcomeViewPager)).setCurrentItem(2);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                next = Shadows.shadowOf(screen).getNextStartedActivity();
            }
            // The next activity is built from the class named in the recorded intent. If no intent
            // was recorded even after the swipe, next is null and this line throws.
            Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Polls at most 100 times with 50 ms sleeps, about 5 s in all, and idles the looper
            // each time so that posted callbacks run. The screen is shown even if the content view
            // never appears.
            for (int i = 0; i < 100 && main.findViewById(com.pelviro.digitallibrary.R.id.content) == null; i++) {
                Thread.sleep(50);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            show(main, "main");
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root, "");
        // createBitmap rejects a zero size, so a root that was never laid out still gives a 1×1
        // image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative, so the file lands in target/ under the working directory, and
        // writing fails if that folder is missing.
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String what = view.getClass().getSimpleName();
        // A TextView with empty text prints only its class name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            what += " \"" + ((TextView) view).getText() + "\"";
        } else if (view instanceof WebView) {
            // The URL comes from Robolectric's shadow, which records the last URL the WebView was
            // asked to load.
            what += " " + Shadows.shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(indent + what);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
