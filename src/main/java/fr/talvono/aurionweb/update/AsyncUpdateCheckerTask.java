/*
 * Asks the update server, off the UI thread, about the installed version "1.2.1" and turns the
 * JSON reply into one of three results. It returns null on failure, an empty object when the
 * server reports that same version, or the server's object otherwise. On the UI thread,
 * onPostExecute shows a failure toast, does nothing, or sets UpdateManager.updateAvailable and
 * hands the object to the UpdateManager singleton's update dialog.
 */
package fr.talvono.aurionweb.update;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AsyncUpdateCheckerTask extends AsyncTask<Void, Void, JsonObject> {

    /**
     * Held weakly so the running request does not keep the caller alive; onPostExecute drops the
     * result once the referent has been collected.
     */
    private WeakReference<Context> weakContext;

    public AsyncUpdateCheckerTask(Context c) {
        weakContext = new WeakReference<>(c);
    }

    @Override
    protected JsonObject doInBackground(Void... voids) {
        try {
            // The version is URL-encoded as UTF-8 before being appended as the query value of
            // UpdateManager.CHECK_URL.
            URL url = new URL(UpdateManager.CHECK_URL + URLEncoder.encode("1.2.1", StandardCharsets.UTF_8.displayName()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            JsonObject remote = new Gson().fromJson(reader, JsonObject.class);
            reader.close();
            conn.disconnect();
            // An empty object means the installed version is already the latest one
            if (remote.get("version").getAsString().equalsIgnoreCase("1.2.1")) return new JsonObject();
            else return remote;
        } catch (IOException | RuntimeException e) { // Also an empty or malformed answer, or one without a version
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (weakContext.get() == null) return;
        if (jsonObject == null) {
            Toast.makeText(weakContext.get(), "Impossible de vérifier les mises à jour ...", Toast.LENGTH_SHORT).show();
        } else {
            // An empty object means the app is up to date, so nothing is shown.
            if (jsonObject.entrySet().isEmpty()) return;
            UpdateManager.updateAvailable = true;
            UpdateManager.getInstance().spawnUpdateDialog(weakContext, jsonObject);
        }

    }
}
