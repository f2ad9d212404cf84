/*
 * Checks a password through AurionManager on a background thread while a bottom-sheet loading
 * dialog that cannot be cancelled is shown, then passes the boolean result to the callback on the
 * UI thread. If the check succeeds, the extra session consumer also runs in the background on the
 * same AurionSession. Only the first AurionCred passed to execute is used.
 */
package fr.talvono.aurionweb.aurionweb;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.LayoutMode;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.bottomsheets.BottomSheet;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;

import fr.talvono.aurionweb.R;

import java.security.GeneralSecurityException;
import java.util.function.Consumer;

public class CheckConnectionTask extends AsyncTask<AurionCred, Void, Boolean> {
    private MaterialDialog loading;
    private Consumer<Boolean> callback;
    private Consumer<AurionSession> networkStuff;
    private AurionSession session;

    public CheckConnectionTask(Context ctx, Consumer<Boolean> callback) {
        // This form uses a fresh session and a consumer that does nothing, so only the result of
        // the check is reported.
        this(ctx, new AurionSession(), callback, l -> {
        });
    }

    public CheckConnectionTask(Context ctx, AurionSession session, Consumer<Boolean> callback, Consumer<AurionSession> networkStuff) {
        this.callback = callback;
        this.networkStuff = networkStuff;
        this.session = session;

        //load dialog
        loading = new MaterialDialog(ctx, new BottomSheet(LayoutMode.WRAP_CONTENT))
                .cancelable(false)
                .cancelOnTouchOutside(false)
                .title(R.string.loading, null)
                .noAutoDismiss();

        DialogCustomViewExtKt.customView(loading, R.layout.dialog_loading, null, false, false, true, true);

        // The dialog is hidden right after it is built, so it appears only when onPreExecute shows
        // it.
        loading.dismiss();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        loading.show();
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);

        //dismiss the loader
        loading.dismiss();

        //Fire Callback
        callback.accept(res);
    }

    @Override
    protected Boolean doInBackground(AurionCred... aurionCreds) {
        try {
            boolean res = AurionManager.getInstance().checkPassword(session, aurionCreds[0]);

            if (res) {
                // This runs on the worker thread before onPostExecute hides the dialog.
                networkStuff.accept(session);
            }

            return res;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        }
    }
}
