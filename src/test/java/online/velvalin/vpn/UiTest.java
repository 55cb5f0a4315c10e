/*
 * Checks the Ui helpers. One part is text: byte counts, speeds, durations and Russian plural
 * forms. The other part, under native graphics, is what the fonts, buttons, glass backgrounds and
 * icons actually draw. The two draw methods render a view, measured and laid out at an exact size,
 * or a drawable set to given bounds, into an ARGB bitmap whose pixels can be read. assertRgb
 * compares red, green and blue separately, ignores alpha, and accepts a difference of up to 7 per
 * channel.
 */
package online.velvalin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

    @Test
    public void formatsBytesSpeedAndDuration() {
        // Negative sizes show as 0 Б, and units step by 1024. 1536 rounds to "2 КБ", while
        // 1572864, which is 1.5 × 1048576, keeps one decimal with a comma. 1 << 51 gives "2048
        // ТБ", so the terabyte is the largest unit.
        assertEquals("0 Б", Ui.bytes(0));
        assertEquals("0 Б", Ui.bytes(-5));
        assertEquals("1023 Б", Ui.bytes(1023));
        assertEquals("2 КБ", Ui.bytes(1536));
        assertEquals("1,5 МБ", Ui.bytes(1572864));
        assertEquals("1 ГБ", Ui.bytes(1L << 30));
        assertEquals("10 ГБ", Ui.bytes(10L << 30));
        assertEquals("2048 ТБ", Ui.bytes(1L << 51));
        // A speed is a byte count per second, with "/с" added.
        assertEquals("2 КБ/с", Ui.speed(2048));
        // The duration takes milliseconds and truncates, so 999 gives 00:00:00. 97389000 ms is
        // 97389 s, which is 27 h 3 min 9 s. The hours do not wrap at 24.
        assertEquals("00:00:00", Ui.duration(999));
        assertEquals("27:03:09", Ui.duration(97389000));
    }

    @Test
    public void pluralFollowsRussianRules() {
        // Numbers ending in 1 take the first form, and numbers ending in 2–4 take the second.
        // 11–14, 111 and 112 follow the many form despite their last digit, and so do 0 and -1.
        for (long n : new long[]{1, 21, 101}) assertEquals(n + "", "сервер", Ui.plural(n, "сервер", "сервера", "серверов"));
        for (long n : new long[]{2, 4, 22, 104}) assertEquals(n + "", "сервера", Ui.plural(n, "сервер", "сервера", "серверов"));
        for (long n : new long[]{0, 5, 11, 12, 14, 111, 112, -1}) {
            assertEquals(n + "", "серверов", Ui.plural(n, "сервер", "сервера", "серверов"));
        }
    }

    private static Bitmap draw(View view, int width, int height) {
        // EXACTLY specs force the given size, and layout is needed before draw can paint anything.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static Bitmap draw(Drawable d, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertRgb(int expected, int pixel) {
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(expected) - Color.red(pixel)) < 8
                && Math.abs(Color.green(expected) - Color.green(pixel)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 8);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void kitDraws() {
        Context c = RuntimeEnvironment.getApplication();
        // The fonts come from the app's assets, not the system's.
        Paint paint = new Paint();
        // The width of the same word under the default typeface must differ by more than 0.5 from
        // the width under each font from Ui.
        float system = paint.measureText("Подписка");
        for (Typeface font : new Typeface[]{Ui.body(c, 400), Ui.display(c, 700)}) {
            paint.setTypeface(font);
            assertNotEquals(system, paint.measureText("Подписка"), 0.5f);
        }

        // Liquid primary button: A1 -> A2 -> A3 in rounded corners, a ripple, and a press scales it.
        TextView primary = Ui.primaryButton(c, "Импорт");
        Bitmap button = draw(primary, 300, 60);
        // Pixels near the left, the middle and the right of a 300×60 button must match A1, A2 and
        // A3 in turn. The corner pixel must be fully transparent.
        assertRgb(Ui.A1, button.getPixel(5, 50));
        assertRgb(Ui.A2, button.getPixel(150, 50));
        assertRgb(Ui.A3, button.getPixel(295, 50));
        assertEquals(0, button.getPixel(0, 0));
        assertTrue(primary.getBackground() instanceof RippleDrawable);
        // A press must scale the button to 0.97 within 200 ms of main-looper time, and a release
        // must bring it back to 1 within 300 ms.
        primary.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(0.97f, primary.getScaleX(), 0.001f);
        primary.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1f, primary.getScaleX(), 0.001f);

        // Glass: the card is a faint white, the tinted glass takes its tint, the ghost button is a card.
        assertRgb(Color.WHITE, draw(Ui.card(c, 16), 300, 60).getPixel(150, 30));
        // A3 glass at full strength must read clearly blue: its blue channel must exceed red by
        // more than 40.
        int tinted = draw(Ui.glass(c, 16, Ui.A3, 1f), 300, 60).getPixel(150, 30);
        assertTrue(Integer.toHexString(tinted), Color.blue(tinted) > Color.red(tinted) + 40);
        TextView ghost = Ui.ghostButton(c, "Ещё");
        // A pixel with non-zero alpha shows that the ghost button draws a background at all.
        assertTrue(Color.alpha(draw(ghost, 300, 60).getPixel(150, 50)) > 0);
        assertTrue(ghost.getBackground() instanceof RippleDrawable);

        // Icon: the image in the given colour.
        assertRgb(Ui.A1, draw(Ui.icon(c, android.R.drawable.ic_menu_add, Ui.A1, 24), 48, 48).getPixel(24, 24));
    }
}
