package fr.talvono.aurionweb;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import fr.talvono.aurionweb.aurionweb.AurionManager;
import fr.talvono.aurionweb.fragments.home.HomeFragment;
import fr.talvono.aurionweb.update.UpdateManager;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStore;
import stubs.PortalServer;
import stubs.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app against the stand-ins, and reads and fills its screens as a user would.
 */
public class Screens {
    public static final String USERNAME = "etudiant";
    public static final String PASSWORD = "motdepasse";
    public static PortalServer portal;
    public static UpdateServer updates;

    /**
     * Starts the launcher activity against a portal with one user and an update server with the given
     * releases (by default only the installed one), the keystore stand-in registered as on a device.
     */
    public static MainActivity start(UpdateServer.Release... releases) throws IOException {
        AndroidKeyStore.install();
        if (portal != null) {
            portal.stop();
            updates.stop();
        }
        portal = new PortalServer();
        portal.addUser(USERNAME, new PortalServer.User(PASSWORD, List.of("Algorithmique", "Réseaux"), Map.of("IN201", "15", "MA12", "12")));
        updates = new UpdateServer(releases.length > 0 ? List.of(releases) : List.of(new UpdateServer.Release("1.2.1", List.of("Première version"), new byte[0])));
        AurionManager.CAS_URL = portal.casUrl();
        AurionManager.AURION_URL = portal.url();
        UpdateManager.CHECK_URL = updates.checkUrl();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app and signs in through the login dialog, up to the loaded home page. */
    public static MainActivity startSignedIn() throws IOException {
        MainActivity activity = start();
        signIn(USERNAME, PASSWORD);
        waitFor(() -> HomeFragment.AURIONURL.equals(loadedUrl(activity)));
        return activity;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static WebView webView(FragmentActivity activity) {
        return screen(activity).getView().findViewById(R.id.aurionView);
    }

    public static String loadedUrl(FragmentActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The shown dialog with this title, or null. */
    public static MaterialDialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_title);
            if (dialog.isShowing() && text != null && text.getText().toString().equals(title))
                return (MaterialDialog) dialog;
        }
        return null;
    }

    public static void confirm(MaterialDialog dialog) {
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    }

    /** Types the credentials in the login dialog once it shows, and confirms it. */
    public static void signIn(String username, String password) {
        waitFor(() -> dialog("Connexion") != null);
        MaterialDialog login = dialog("Connexion");
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        confirm(login);
    }
}
