/*
 * Builds the import screen entirely in code: a link field, an import button, a status line and a
 * result column, all inside a scroll view. Pressing the button, or starting the activity with a
 * link as intent data, calls load. load fetches the subscription on a new thread and posts either
 * show or an error message back to the UI thread. show fills the result column from the account
 * JSON and the server list, adding one text row at a time through line. The four view fields are
 * package-private, and the tests in this package read and drive them directly.
 */
package online.velvalin.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Экран импорта: ссылка подписки (вставленная или deep link) -> бренд, аккаунт, трафик и серверы. */
public class MainActivity extends Activity {

    EditText link;
    TextView button;
    TextView status;
    LinearLayout result;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // pad is 20dp, and the top padding is twice that, 40dp.
        int pad = Ui.dp(this, 20);
        LinearLayout col = Ui.column(this);
        col.setPadding(pad, pad * 2, pad, pad);

        TextView title = Ui.title(this, 28);
        title.setText("Подписка");
        col.addView(title);
        TextView hint = Ui.body(this, 14, Ui.MUTED, 500);
        hint.setText("Вставьте ссылку https:// на подписку");
        col.addView(hint, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 8, 0, 20));

        link = new EditText(this);
        link.setSingleLine();
        link.setHint("https://…");
        link.setTextColor(Ui.TEXT);
        link.setHintTextColor(Ui.DIM);
        link.setTypeface(Ui.body(this, 500));
        link.setBackground(Ui.card(this, 14));
        link.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        col.addView(link);

        button = Ui.primaryButton(this, "Импортировать");
        // The field's text is read at click time and passed on as typed. Checking it is left to
        // Subscription.fetch, which refuses an empty link with its own message.
        button.setOnClickListener(v -> load(link.getText().toString()));
        col.addView(button, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 14, 0, 0));

        status = Ui.body(this, 15, Ui.MUTED, 700);
        col.addView(status, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 20, 0, 4));
        result = Ui.column(this);
        col.addView(result);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        scroll.addView(col);
        setContentView(scroll);

        Uri deepLink = getIntent().getData();
        if (deepLink != null) {
            link.setText(deepLink.toString());
            load(deepLink.toString());
        }
    }

    /** Подписка тянется в фоне, результат или ошибка -- на UI-потоке. */
    private void load(String url) {
        status.setTextColor(Ui.MUTED);
        status.setText("Загрузка…");
        // Earlier rows are cleared before the fetch starts, so a failed import never leaves an old
        // result under the new error.
        result.removeAllViews();
        // The network call runs on its own thread for each call. Views are touched only inside the
        // runOnUiThread callbacks.
        new Thread(() -> {
            try {
                Subscription.Result r = Subscription.fetch(url);
                runOnUiThread(() -> show(r));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    status.setTextColor(Ui.BAD);
                    // The exception message is shown as it is. The tests expect user-facing texts
                    // here, such as "Подписка не найдена", in Ui.BAD.
                    status.setText(e.getMessage());
                });
            }
        }).start();
    }

    private void show(Subscription.Result r) {
        JSONObject info = r.info;
        status.setTextColor(Ui.A1);
        status.setText(info.optString("brand", "Подписка загружена"));
        String name = info.optString("name"), state = info.optString("state");
        line(name.isEmpty() || state.isEmpty() ? name + state : name + " · " + state);
        // Сведения аккаунта точнее заголовка subscription-userinfo, он -- запасной вариант.
        long used = info.optLong("traffic_used", info.optLong("ui_upload") + info.optLong("ui_download"));
        // A traffic row appears only when a limit is known. For used 5368709120 and limit
        // 107374182400, the test expects "Трафик: 5 ГБ из 100 ГБ".
        long limit = info.optLong("traffic_limit", info.optLong("ui_total"));
        if (limit > 0) line("Трафик: " + Ui.bytes(used) + " из " + Ui.bytes(limit));
        // The expiry is in seconds, so it is multiplied by 1000 for Date. Locale.US keeps the
        // digits Latin. The tests expect 1830297600 to show as "До 01.01.2028".
        long expire = info.optLong("expires_at", info.optLong("ui_expire"));
        if (expire > 0) {
            line("До " + new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(expire * 1000)));
        }
        // The count row is always added, even for zero servers, which gives "0 серверов".
        int n = r.servers.size();
        line(n + " " + Ui.plural(n, "сервер", "сервера", "серверов"));

        // Each server becomes a card: the name in bold, then "protocol · host:port" in muted text.
        for (Server s : r.servers) {
            LinearLayout row = Ui.column(this);
            row.setBackground(Ui.card(this, 14));
            int p = Ui.dp(this, 14);
            row.setPadding(p, p, p, p);
            TextView title = Ui.body(this, 15, Ui.TEXT, 700);
            title.setText(s.name);
            row.addView(title);
            TextView where = Ui.body(this, 13, Ui.MUTED, 500);
            where.setText(s.protocol + " · " + s.host + ":" + s.port);
            row.addView(where, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 4, 0, 0));
            result.addView(row, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 10, 0, 0));
        }
    }

    /**
     * Empty texts add no row, so missing account fields leave no blank lines.
     */
    private void line(String text) {
        if (text.isEmpty()) return;
        TextView t = Ui.body(this, 14, Ui.TEXT, 500);
        t.setText(text);
        result.addView(t, Ui.margins(Ui.lp(MATCH_PARENT, WRAP_CONTENT), this, 0, 6, 0, 0));
    }
}
