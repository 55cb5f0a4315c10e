/*
 * Robolectric tests drive MainActivity the way a launcher, a user and a browser link would, and
 * compare the texts on screen. open builds and resumes the activity. press types a link, clicks
 * the button and waits through Launch.await until the loading text goes away. resolve asks the
 * package manager which activity class handles an intent. The expected names and numbers are those
 * of the LINK subscription.
 */
package online.velvalin.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LINK = "https://vpn-service.example/vpn/sub/demo-full-0001";

    private static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity press(MainActivity activity, String link) throws Exception {
        activity.link.setText(link);
        activity.button.performClick();
        Launch.await(activity);
        return activity;
    }

    private static String resolve(Intent intent) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // setPackage limits resolution to this app, so only its own intent filters are matched.
        return pm.resolveActivity(intent.setPackage("online.velvalin.vpn"), 0).activityInfo.name;
    }

    @Test
    public void launcherOpensImportScreen() {
        assertEquals(MainActivity.class.getName(),
                resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        MainActivity activity = open(null);
        // Title, hint, empty link field, button and empty status each give a line. The two empty
        // views account for the blank lines.
        assertEquals("Подписка\nВставьте ссылку https:// на подписку\n\nИмпортировать\n\n",
                Launch.texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void typedLinkListsServersAndAccount() throws Exception {
        MainActivity activity = press(open(null), LINK);
        assertEquals("Велвалин Демо", activity.status.getText().toString());
        String shown = Launch.texts(activity.result);
        // Only the account rows, the first server and the last server are fixed. The servers in
        // between may change without breaking the test.
        assertTrue(shown, shown.startsWith("demo@velvalin.online · active\nТрафик: 5 ГБ из 100 ГБ\nДо 01.01.2028\n"
                + "6 серверов\nГермания\nvless · de1.vpn-nodes.example:443\n"));
        assertTrue(shown, shown.endsWith("Japan TUIC\ntuic · jp1.vpn-nodes.example:443\n"));
    }

    @Test
    public void deepLinkOpensAndImports() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("radarvpn://import/" + LINK))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), resolve(view));
        MainActivity activity = open(view);
        // onCreate starts the load on its own, so only waiting is needed here.
        Launch.await(activity);
        // The field keeps the deep link as received, not the normalized https link.
        assertEquals("radarvpn://import/" + LINK, activity.link.getText().toString());
        assertTrue(Launch.texts(activity.result).contains("6 серверов\nГермания\n"));
    }

    @Test
    public void refusedImportsShowTheMessageAndTheScreenStaysUsable() throws Exception {
        // An empty link and an unknown token both fail. A valid link afterwards still imports, and
        // the status switches from Ui.BAD to Ui.A1.
        MainActivity activity = press(open(null), "");
        assertEquals("Нужна ссылка https://", activity.status.getText().toString());
        assertEquals(Ui.BAD, activity.status.getCurrentTextColor());
        press(activity, "https://vpn-service.example/vpn/sub/no-such-token");
        assertEquals("Подписка не найдена", activity.status.getText().toString());
        press(activity, LINK);
        assertEquals("Велвалин Демо", activity.status.getText().toString());
        assertEquals(Ui.A1, activity.status.getCurrentTextColor());
    }
}
