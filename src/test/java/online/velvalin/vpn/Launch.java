package online.velvalin.vpn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user would, under Robolectric: {@code mvn -q test -Dtest=Launch [-Dlink=…]}.
 * A radarvpn:// link is sent as the VIEW intent, an https link is typed and the button pressed;
 * it prints the screen's texts and saves target/screen.png. Surefire's name patterns skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launch {

    @Test
    public void run() throws Exception {
        String link = System.getProperty("link", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Only radarvpn: links go in as the VIEW intent. Any other link is typed below.
        if (link.startsWith("radarvpn:")) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A link that wasn't delivered as the intent's data is typed and the button pressed.
        if (!link.isEmpty() && intent.getData() == null) {
            activity.link.setText(link);
            activity.button.performClick();
        }
        await(activity);
        View screen = activity.getWindow().getDecorView();
        System.out.println(texts(screen));
        // The size comes from the qualifiers: 400dp × 860dp at xhdpi (2×) is 800 × 1720 px.
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        // target/ must already exist, as it does after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /** Waits, at most 30 s, while the status line says the import is running. */
    static void await(MainActivity activity) throws InterruptedException {
        // 600 × 50 ms is 30 s. The loop ends as soon as the status changes, whether to success or
        // to an error.
        for (int i = 0; i < 600 && activity.status.getText().toString().equals("Загрузка…"); i++) {
            Thread.sleep(50);
            // Robolectric runs the runOnUiThread posts only when the main looper is idled.
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts on screen, one a line, in the order they are shown. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Depth-first, so texts come in view order. An EditText is a TextView, so its text is
        // listed too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
