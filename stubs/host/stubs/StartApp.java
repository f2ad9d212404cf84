package stubs;

import android.app.Dialog;
import android.widget.TextView;

import fr.talvono.aurionweb.MainActivity;
import fr.talvono.aurionweb.Screens;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: its launcher activity under Robolectric, against the stand-in portal (user "etudiant",
 * password "motdepasse"), the stand-in update server (releases 1.2.1 and 1.3.0) and the stand-in keystore,
 * registered as the device would provide it. Run by the README's start command; it prints what the app shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Screens.start(
                new UpdateServer.Release("1.2.1", List.of("Première version"), new byte[0]),
                new UpdateServer.Release("1.3.0", List.of("Nouvelle version"), new byte[4096]));
        Screens.waitFor(() -> Screens.dialog("Connexion") != null && Screens.dialog("Mise à jour disponible") != null);
        System.out.println("Écran : " + Screens.screen(activity).getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing())
                System.out.println("Boîte de dialogue : " + ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_title)).getText());
        }
    }
}
