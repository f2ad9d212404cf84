/*
 * Drives the update flow from a start against an update server whose installed release is 1.2.1. A
 * newer release is offered in a dialog listing each newer release's notes. Confirming it downloads
 * the file into the cache and hands it to the package installer, while failures show an error
 * toast. The wake lock taken for the download must be released after both success and failure. The
 * last test covers no newer release, an empty answer and a missing server.
 */
package fr.talvono.aurionweb;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import fr.talvono.aurionweb.update.UpdateManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check at the start, the update dialog, the download and the hand-over to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String TITLE = "Mise à jour disponible";
    /**
     * The 20000 bytes make the final progress read "19,5 Ko" for both the done and total sizes.
     */
    private static final byte[] APK = new byte[20_000];

    private static MainActivity startWithNewerRelease() throws Exception {
        // One nonzero byte means the file comparison checks the content, not only the length.
        APK[12_345] = 42;
        MainActivity activity = Screens.start(
                new UpdateServer.Release("1.2.1", List.of("Première version"), new byte[0]),
                new UpdateServer.Release("1.3.0", List.of("Correction de la connexion"), new byte[10]),
                new UpdateServer.Release("1.4.0", List.of("Nouveau thème", "Résultats triés"), APK));
        Screens.waitFor(() -> Screens.dialog(TITLE) != null);
        return activity;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        MainActivity activity = startWithNewerRelease();
        MaterialDialog offer = Screens.dialog(TITLE);
        String message = ((TextView) offer.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
        // Both newer releases must be listed, each version followed by its notes on indented dash
        // lines, and 1.2.1 must appear as well.
        assertTrue(message, message.contains("1.2.1") && message.contains("1.4.0 :\n  - Nouveau thème\n  - Résultats triés")
                && message.contains("1.3.0 :\n  - Correction de la connexion"));

        Screens.confirm(offer);
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The file is shared through a content URI with read permission granted, since the
        // installer runs in another app and cannot read this cache directly.
        assertEquals("content://fr.talvono.aurionweb.provider/update/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));

        // The download dialog showed the progress, and was closed for the installer
        Dialog download = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.progress_text) != null).findFirst().get();
        assertFalse(download.isShowing());
        // The last progress text is the full size over the full size, "19,5 Ko / 19,5 Ko" for this
        // file.
        String progress = Utils.bytesToString(APK.length) + " / " + Utils.bytesToString(APK.length);
        assertEquals(progress, ((TextView) download.findViewById(R.id.progress_text)).getText().toString());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failedDownloadShowsErrorAndReleasesWakeLock() throws Exception {
        // The server answers 404 for the release's file
        MainActivity activity = Screens.start(new UpdateServer.Release("1.2.1", List.of("Première version"), new byte[0]),
                new UpdateServer.Release("1.3.0", List.of("Correction de la connexion"), null));
        Screens.waitFor(() -> Screens.dialog(TITLE) != null);
        Screens.confirm(Screens.dialog(TITLE));
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The download error reaches the user as a toast carrying the HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur : HTTP 404"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The server can't be reached
        ShadowToast.reset();
        // A second check offers the same release again; stopping the server after the dialog shows
        // makes the download itself fail to connect.
        UpdateManager.getInstance().checkUpdates(activity);
        Screens.waitFor(() -> Screens.dialog(TITLE) != null);
        Screens.updates.stop();
        Screens.confirm(Screens.dialog(TITLE));
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur : "));
    }

    @Test
    public void sameVersionShowsNothingAndEmptyAnswerOrUnreachableServerShowsToast() throws Exception {
        MainActivity activity = Screens.start();
        Screens.waitFor(() -> Screens.dialog("Connexion") != null);
        // With only the installed release on the server, no update is offered and nothing is
        // reported.
        assertNull(Screens.dialog(TITLE));
        assertNull(ShadowToast.getTextOfLatestToast());

        // An empty answer (the installed release's empty file), then no server
        UpdateManager.CHECK_URL = Screens.updates.url() + "/apk/1.2.1.apk?version=";
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            UpdateManager.getInstance().checkUpdates(activity);
            Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Impossible de vérifier les mises à jour ...", ShadowToast.getTextOfLatestToast());
            assertNull(Screens.dialog(TITLE));
            // Stopping the server at the end of the first pass makes the second pass find no
            // server; both cases must give the same toast.
            Screens.updates.stop();
        }
    }
}
