package fr.talvono.aurionweb;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;

import fr.talvono.aurionweb.aurionweb.AurionManager;
import fr.talvono.aurionweb.update.UpdateManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStore;
import stubs.PortalServer;
import stubs.UpdateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-ins the app runs against in the tests, and what a user sees and does on its screens.
 */
public class Screens {
    public static final String USERNAME = "etudiant";
    public static final String PASSWORD = "motdepasse";

    /** Starts the portal with one user and an update server whose newest release is the installed one. */
    public static PortalServer startStandIns() throws IOException {
        AndroidKeyStore.install();
        PortalServer portal = new PortalServer();
        portal.addUser(USERNAME, new PortalServer.User(PASSWORD, List.of("Algorithmique"), Map.of("IN201", "15")));
        AurionManager.CAS_URL = portal.casUrl();
        AurionManager.AURION_URL = portal.url();
        UpdateManager.CHECK_URL = new UpdateServer(List.of(new UpdateServer.Release("1.2.1", List.of("Première version"), new byte[0]))).checkUrl();
        return portal;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            SystemClock.sleep(0);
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

    public static MaterialDialog loginDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.login_username) != null ? (MaterialDialog) dialog : null;
    }

    /** Types the credentials in the shown login dialog and confirms it. */
    public static void signIn(String username, String password) {
        waitFor(() -> loginDialog() != null);
        MaterialDialog dialog = loginDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
    }
}
