/*
 * Runs the in-app update flow. checkUpdates starts the background check, whose result reaches
 * spawnUpdateDialog; that dialog lists the changelogs and, when confirmed, calls startDownload.
 * startDownload fetches the package into the cache directory as update.apk with PRDownloader,
 * shows progress in a non-cancelable dialog and holds a partial wake lock during the transfer.
 * When the download ends it opens the system installer through a FileProvider URI. Static fields
 * carry state between these steps: the download id used by the pause and resume hooks, and the
 * updateAvailable flag set by the checker task.
 */
package fr.talvono.aurionweb.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.github.lzyzsd.circleprogress.CircleProgress;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.talvono.aurionweb.R;
import fr.talvono.aurionweb.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateManager {

    public static String CHECK_URL = "https://updates.example/aurionweb-check/update.php?version=";
    private static UpdateManager instance;
    public static boolean updateAvailable = false;

    /**
     * Stays -1 until startDownload stores the id PRDownloader returns; the pause and resume hooks
     * pass whatever value it holds at the time they are called.
     */
    public static int downloadId = -1;

    public static void handleOnPause() {
        PRDownloader.pause(downloadId);
    }

    public static void handleOnResume() {
        PRDownloader.resume(downloadId);
    }

    public void checkUpdates(Context c) {
        new AsyncUpdateCheckerTask(c).execute();
    }

    /**
     * Returns on a null reference, but the referent itself is used directly, so the context must
     * still be alive when this is called.
     */
    public void startDownload(final WeakReference<Context> weakContext, String url) {
        if (weakContext == null) return;
        Context context = weakContext.get();
        MaterialDialog m = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(null, "Téléchargement")
                .icon(null, ContextCompat.getDrawable(context, R.drawable.ic_download))
                .cancelable(false);
        // The custom layout has to be attached before the findViewById calls below can find the
        // progress circle and its text.
        DialogCustomViewExtKt.customView(m, R.layout.dialog_download, null, false, false, true, true);
        WeakReference<CircleProgress> wrcp = new WeakReference<>(m.findViewById(R.id.circle_progress));
        WeakReference<TextView> wrt = new WeakReference<>(m.findViewById(R.id.progress_text));
        PowerManager pm = (PowerManager) weakContext.get().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off so the transfer can
        // continue.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "AurionWeb::DownloadWakelock");
        // A release after the ten-minute timeout has expired must not throw
        wakeLock.setReferenceCounted(false);
        // The directory and file name here must match the path onDownloadComplete rebuilds to find
        // the package.
        downloadId = PRDownloader.download(url, context.getCacheDir().getAbsolutePath(), "update.apk")
                    .setTag("UpdateDownload")
                    .build()
                    .setOnStartOrResumeListener(() -> {
                        // Runs on start and on each resume: it resets the progress to 0 of 100 and
                        // shows the dialog only if it is hidden. The lock is acquired only when it
                        // is not already held, so repeated resumes do not stack. The ten-minute
                        // timeout lets the lock lapse by itself if no end callback releases it.
                        if (wrcp != null) {
                            wrcp.get().setProgress(0);
                            wrcp.get().setMax(100);
                        }
                        if (wrt != null) {
                            wrt.get().setText("Chargement ...");
                        }
                        if (!m.isShowing()) {
                            m.show();
                        }
                        if (!wakeLock.isHeld())
                            wakeLock.acquire(10*60*1000L /*10 minutes*/);
                    })
                    .setOnPauseListener(() -> {

                    })
                    .setOnCancelListener(() -> {
                        if (weakContext.get() != null) {
                            Toast.makeText(weakContext.get(), "Téléchargement annulé", Toast.LENGTH_LONG).show();
                        }
                        // Cancellation ends the transfer, so the lock is given back here.
                        wakeLock.release();
                    })
                    .setOnProgressListener((progress) -> {
                        // For example, 2,500,000 of 10,000,000 bytes gives 25.0, which the cast
                        // below turns into a progress of 25.
                        double totalCurrentPercentage = progress.currentBytes * 100.0 / progress.totalBytes;
                        if (wrcp != null) {
                            wrcp.get().setProgress((int) totalCurrentPercentage);
                        }
                        if (wrt != null) {
                            // Shows the current and total sizes, each formatted by
                            // Utils.bytesToString.
                            String sText = Utils.bytesToString(progress.currentBytes) + " / " + Utils.bytesToString(progress.totalBytes);
                            wrt.get().setText(sText);
                        }
                    })
                    .start(new OnDownloadListener() {
                        @Override
                        public void onDownloadComplete() {
                            if (weakContext.get() != null) {
                                Context c = weakContext.get();
                                // Rebuilds the same cache path that was passed to PRDownloader as
                                // the download target.
                                File update = new File(weakContext.get().getCacheDir().getAbsolutePath(), "update.apk");
                                // The authority, the package name plus ".provider", must match a
                                // FileProvider declared with that authority, or getUriForFile
                                // throws.
                                Uri uri = FileProvider.getUriForFile(c,
                                        c.getApplicationContext().getPackageName() + ".provider",
                                        update);
                                try {
                                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
                                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the context passed
                                    // in may not be an Activity.
                                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // Lets the installer read the content URI, which it could not
                                    // open otherwise.
                                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                    m.dismiss();
                                    c.startActivity(install);
                                } catch (Exception e) {
                                    m.dismiss();
                                    // If any step throws, the user gets a dialog where the
                                    // download address is a clickable link for installing by hand.
                                    SpannableString s  = new SpannableString("Impossible d'installer l'application, veuillez aller sur " + url + " pour installer la mise à jour");
                                    Linkify.addLinks(s, Linkify.ALL);
                                    AlertDialog dialog = new AlertDialog.Builder(c)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .setIcon(R.drawable.ic_danger)
                                            .setMessage(s)
                                            .create();
                                    // The message TextView only exists once the dialog is shown,
                                    // so the link movement method is set after show().
                                    dialog.show();
                                    ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                            // Released whether or not the context survived, so the lock never
                            // outlives a finished download.
                            wakeLock.release();
                        }

                        @Override
                        public void onError(com.downloader.Error error) {
                            if (weakContext.get() != null) {
                                // A server's error answer (such as 404) carries no connection exception
                                if (error.getConnectionException() != null)
                                    error.getConnectionException().printStackTrace();
                                // Uses the connection exception's message when there is one,
                                // otherwise the server's error message.
                                Toast.makeText(weakContext.get(), "Erreur : " + (error.getConnectionException() != null ? error.getConnectionException().getMessage() : error.getServerErrorMessage()), Toast.LENGTH_LONG).show();
                            }
                            wakeLock.release();
                        }
                    });
    }

    /**
     * Expects the remote object to have a "version" string, a "url" string and a "changelogs"
     * array whose entries each hold a "version" string and a "msg" array of strings. A missing or
     * wrongly typed member before the dialog is shown throws; the catch below turns that into a
     * toast with the exception text.
     */
    public void spawnUpdateDialog(WeakReference<Context> weakContext, JsonObject remote) {
        if (weakContext == null) return;
        Context c = weakContext.get();
        StringBuilder cl = new StringBuilder();
        try {
            JsonArray changelogs = remote.get("changelogs").getAsJsonArray();
            for (JsonElement je : changelogs) {
                JsonObject o = je.getAsJsonObject();
                // For example, the entry {"version":"1.3","msg":["A","B"]} appends "1.3 :", then "
                // - A" and "  - B" on their own lines, then a blank line.
                cl.append(o.get("version").getAsString())
                        .append(" :").append("\n");
                JsonArray msgs = o.get("msg").getAsJsonArray();
                for (JsonElement msgJE : msgs) {
                    cl.append("  - ").append(msgJE.getAsString()).append("\n");
                }
                cl.append("\n");
            }

            // The format string receives, in order, the installed version, the remote version and
            // the built changelog text.
            new MaterialDialog(c, MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.dialog_update_title, null)
                    .icon(null, ContextCompat.getDrawable(c, R.drawable.ic_download))
                    .message(null, String.format(c.getResources().getString(R.string.dialog_update_msg), "1.2.1", remote.get("version").getAsString(), cl), null)
                    .cancelable(true)
                    .positiveButton(null,"METTRE A JOUR", (d) -> {
                        // The download address is read only when the button is pressed.
                        startDownload(weakContext, remote.get("url").getAsString());
                        // The callback is a Kotlin function returning Unit, so from Java the
                        // lambda has to return a value, and null is returned.
                        return null;
                    })
                    .negativeButton(null,"ANNULER", (d) -> {
                        d.dismiss();
                        return null;
                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(weakContext.get(), "Impossible de récupérer les mises à jour (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The instance is created on the first call and the same one is returned afterwards.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }
}
