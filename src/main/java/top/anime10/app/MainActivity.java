package top.anime10.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Start screen. Resolves the domain and shows it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView view = new TextView(this);
        setContentView(view);
        final DomainResolver resolver = new DomainResolver(this);
        // resolve() does network I/O on the calling thread, so it runs off the main thread.
        new Thread(() -> {
            String domain = resolver.resolve();
            runOnUiThread(() -> view.setText(domain));
        }).start();
    }
}
