package top.anime10.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import top.anime10.stubs.StubServer;

/**
 * Starts the app in Robolectric, its host, against the stand-in serving stubs/www or -Dstubs.root:
 * opens it, and opens it again as a user coming back later.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HttpsServer server = StubServer.start(new File(System.getProperty("stubs.root", "stubs/www")));
        try {
            System.out.println("Shown domain: " + open());
            System.out.println("Shown domain: " + open());
        } finally {
            server.stop(0);
        }
    }

    /** Opens the start activity and waits until its screen shows a domain. */
    static String open() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 600 && view.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return view.getText().toString();
    }
}
