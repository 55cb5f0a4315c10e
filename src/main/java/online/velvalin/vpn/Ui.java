/*
 * Provides shared building blocks for views made in code: a colour palette, fonts from bundled
 * variable TTFs cached per weight, drawable factories, button and layout helpers, and
 * Russian-language formatters for sizes, speeds, durations and plural forms. primaryButton and
 * ghostButton combine these pieces: a body font, a liquid or Glass background wrapped by ripple,
 * and the press-scale listener from pressable. The two font caches are static arrays shared by all
 * callers and filled lazily, one slot per hundred of weight. Glass builds its shaders in
 * onBoundsChange and only uses them in draw, so it relies on bounds being set before it is drawn.
 */
package online.velvalin.vpn;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Общие UI-хелперы: палитра, шрифты, стеклянные карточки, жидкая кнопка-примари
 * на градиенте и форматирование величин. Всё — на чистом Paint/GradientDrawable.
 */
final class Ui {
    private Ui() {}

    // Палитра.
    static final int BG = 0xFF05070D;
    static final int TEXT = 0xFFEEF2FA;
    static final int MUTED = 0xFF8B95AB;
    static final int DIM = 0xFF56627A;
    static final int A1 = 0xFF2EF2C4;
    static final int A2 = 0xFF4F8CFF;
    static final int A3 = 0xFF9B6BFF;
    /**
     * Translucent whites: the high byte is alpha, so 0x0D is about 5% and 0x26 about 15% opacity.
     */
    static final int CARD = 0x0DFFFFFF;
    static final int CARD2 = 0x17FFFFFF;
    static final int BORDER = 0x17FFFFFF;
    static final int BORDER2 = 0x26FFFFFF;
    static final int WARN = 0xFFFFC857;
    static final int BAD = 0xFFFF5D7A;
    static final int ON_ACCENT = 0xFF04110D; // тёмный текст на градиент-кнопке

    /**
     * Slot 0 is never used because font clamps its key to 1..9.
     */
    private static Typeface[] body = new Typeface[10];
    private static Typeface[] display = new Typeface[10];

    /**
     * Rounds to whole pixels, e.g. 16dp at density 2.0 gives 32px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    // Шрифты — variable TTF из assets/fonts/, кэш по весу в сотнях (1..9).
    static Typeface body(Context c, int weight) {
        return font(c, body, "fonts/manrope.ttf", weight);
    }

    static Typeface display(Context c, int weight) {
        return font(c, display, "fonts/unbounded.ttf", weight);
    }

    private static Typeface font(Context c, Typeface[] cache, String asset, int weight) {
        // Weight is floored to hundreds and clamped: 450 → 4, 50 → 1, 1200 → 9, so weights in the
        // same hundred share one Typeface with wght set to key*100.
        int key = Math.max(1, Math.min(9, weight / 100));
        if (cache[key] == null) {
            try {
                cache[key] = new Typeface.Builder(c.getAssets(), asset)
                        .setFontVariationSettings("'wght' " + key * 100).build();
            } catch (Exception e) { // variable-вес не поддержан -> ближайший статический
                // The fallback is cached as well, so a failing slot is not rebuilt; keys 6 and up
                // become bold.
                cache[key] = Typeface.create(Typeface.SANS_SERIF, key >= 6 ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
        return cache[key];
    }

    static TextView text(Context c, float spSize, int color, Typeface tf) {
        TextView t = new TextView(c);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        t.setTextColor(color);
        t.setTypeface(tf);
        t.setIncludeFontPadding(false);
        return t;
    }

    static TextView body(Context c, float spSize, int color, int weight) {
        return text(c, spSize, color, body(c, weight));
    }

    static TextView title(Context c, float spSize) {
        TextView t = text(c, spSize, TEXT, display(c, 700));
        t.setLetterSpacing(-0.03f);
        return t;
    }

    static GradientDrawable round(int fill, float radius, int strokeColor, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // A stroke width of 0 or less leaves the shape without a border.
        if (strokeDp > 0) g.setStroke(strokeDp, strokeColor);
        return g;
    }

    /** Стеклянная карточка без тонировки. */
    static Drawable card(Context c, float radiusDp) {
        // A zero tint makes Glass skip its tint layer entirely, and strength 1 leaves the built-in
        // alphas unscaled.
        return new Glass(dp(c, radiusDp), dp(c, 1), 0, 1f);
    }

    /** Стекло с тонировкой цветом tint и силой strength. */
    static Drawable glass(Context c, float radiusDp, int tint, float strength) {
        return new Glass(dp(c, radiusDp), dp(c, 1), tint, strength);
    }

    static GradientDrawable grad(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{A1, A2, A3});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** "Жидкое стекло": градиентная заливка с зеркальным бликом сверху и светлым ребром. */
    static Drawable liquid(Context c, float radiusDp) {
        float r = dp(c, radiusDp);
        GradientDrawable specular = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x59FFFFFF, 0x0DFFFFFF, 0x00FFFFFF});
        specular.setCornerRadius(r);
        specular.setStroke(dp(c, 1), 0x66FFFFFF);
        // LayerDrawable paints in array order, so the highlight and light edge sit on top of the
        // gradient.
        return new LayerDrawable(new Drawable[]{grad(c, radiusDp), specular});
    }

    static Drawable ripple(Drawable content, float radius) {
        // Only the mask's shape matters: an opaque rounded rect of the same radius keeps the
        // ripple inside the corners.
        GradientDrawable mask = round(Color.WHITE, radius, 0, 0);
        return new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), content, mask);
    }

    /** Основное действие -- жидкая кнопка-примари: градиент + блик, тонкое ребро и ripple. */
    static TextView primaryButton(Context c, String label) {
        TextView v = body(c, 15.5f, ON_ACCENT, 800);
        v.setText(label);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(c, 20), dp(c, 16), dp(c, 20), dp(c, 16));
        v.setBackground(ripple(liquid(c, 16), dp(c, 16)));
        pressable(v);
        return v;
    }

    /** Вторичное действие -- стеклянная карточка + ripple. */
    static TextView ghostButton(Context c, String label) {
        TextView v = body(c, 14.5f, TEXT, 700);
        v.setText(label);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(c, 16), dp(c, 13), dp(c, 16), dp(c, 13));
        v.setBackground(ripple(card(c, 14), dp(c, 14)));
        pressable(v);
        return v;
    }

    static ImageView icon(Context c, int resId, int colorArgb, int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(resId);
        iv.setImageTintList(ColorStateList.valueOf(colorArgb));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** scale 0.97 при нажатии -- tap-feedback поверх ripple. */
    static void pressable(View v) {
        // Replaces any touch listener already set on v.
        v.setOnTouchListener((view, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
            } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                view.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            // Returning false leaves the event unconsumed, so clicks and the ripple still run
            // after the scale animation starts.
            return false;
        });
    }

    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams margins(LinearLayout.LayoutParams p, Context c,
                                              int l, int t, int r, int b) {
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    static LinearLayout column(Context c) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        return col;
    }

    static String bytes(long b) {
        if (b <= 0) return "0 Б";
        String[] unit = {"Б", "КБ", "МБ", "ГБ", "ТБ"};
        // The unit is floor(log base 1024 of b), capped at ТБ; e.g. 1536 gives i=1, v=1.5.
        int i = Math.min((int) (Math.log(b) / Math.log(1024)), unit.length - 1);
        double v = b / Math.pow(1024, i);
        // Bytes and kilobytes are rounded to whole numbers (1536 → "2 КБ"); from МБ up one decimal
        // is kept.
        String num = i > 1 ? String.format(Locale.US, "%.1f", v) : String.valueOf(Math.round(v));
        // A trailing ".0" is removed and the decimal point becomes a comma: 1.5 GiB prints "1,5
        // ГБ", 5 GiB prints "5 ГБ".
        return num.replace(".0", "").replace('.', ',') + " " + unit[i];
    }

    static String speed(long bytesPerSec) {
        return bytes(bytesPerSec) + "/с";
    }

    static String duration(long ms) {
        long s = ms / 1000;
        // Hours are not wrapped at 24: 90,061,000 ms is 90,061 s and prints "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    static String plural(long n, String one, String few, String many) {
        // Russian plural choice: 21 → one, 23 → few, 12 and 111 → many, because 11–19 in the last
        // two digits always take many.
        long mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 10 || mod100 >= 20)) return few;
        return many;
    }

    /** Стеклянная подложка: заливка, тонировка, блик и градиентный ободок. */
    static final class Glass extends Drawable {
        /**
         * Radius and stroke are in pixels; the factory methods convert from dp.
         */
        private final float radius;
        private final float stroke;
        private final int tint;
        /**
         * Multiplies every alpha below; white and withAlpha clamp the product to 0..1.
         */
        private final float strength;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        Glass(float radius, float stroke, int tint, float strength) {
            this.radius = radius;
            this.stroke = stroke;
            this.tint = tint;
            this.strength = strength;
            rim.setStyle(Paint.Style.STROKE);
            rim.setStrokeWidth(stroke);
        }

        /** Белый с альфой 0..1 (alpha в старшем байте). */
        private static int white(float alpha) {
            // e.g. alpha 0.1 gives round(25.5) = 26, i.e. 0x1AFFFFFF.
            int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
            return (a << 24) | 0x00FFFFFF;
        }

        private static int withAlpha(int rgb, float alpha) {
            int a = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
            // The alpha bits already in rgb are discarded and replaced.
            return (a << 24) | (rgb & 0x00FFFFFF);
        }

        @Override
        protected void onBoundsChange(Rect b) {
            float s = strength;
            // Заливка: белое 8.5% сверху, к низу тает до 3.5%.
            fill.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    white(0.085f * s), white(0.035f * s), Shader.TileMode.CLAMP));
            // Тинт — диагональ тона от 16% к 5%.
            if (tint != 0) {
                tintPaint.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                        withAlpha(tint, 0.16f * s), withAlpha(tint, 0.05f * s),
                        Shader.TileMode.CLAMP));
            }
            // Блик: белое 10% сверху, тает к прозрачному.
            float h = Math.min(b.height() * 0.55f, radius * 2.2f);
            shine.setShader(new LinearGradient(0, b.top, 0, b.top + h,
                    white(0.1f * s), white(0f), Shader.TileMode.CLAMP));
            // Ободок по диагонали: 42% → 10% → тинт 22% (или белое 6%) → 20%.
            int accent = tint != 0 ? withAlpha(tint, 0.22f * s) : white(0.06f * s);
            rim.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    new int[]{white(0.42f * s), white(0.1f * s), accent, white(s * 0.2f)},
                    new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas c) {
            // rect is reused across draws and reset from bounds each time, because the inset below
            // changes it.
            rect.set(getBounds());
            c.drawRoundRect(rect, radius, radius, fill);
            if (tint != 0) c.drawRoundRect(rect, radius, radius, tintPaint);
            c.drawRoundRect(rect, radius, radius, shine);
            // A stroke is centred on its path, so insetting by half the width keeps the whole rim
            // inside the bounds, and the smaller radius keeps the curve concentric.
            float inset = stroke / 2f;
            rect.inset(inset, inset);
            c.drawRoundRect(rect, radius - inset, radius - inset, rim);
        }

        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), radius);
            // Outline alpha scales the shadow cast under elevation, so 0 means this shape casts
            // none.
            outline.setAlpha(0f);
        }

        /**
         * Every layer is partly transparent, so the drawable always reports translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }
}
