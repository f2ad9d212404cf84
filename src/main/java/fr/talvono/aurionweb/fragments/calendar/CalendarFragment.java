/*
 * Opens the timetable page in the Aurion WebView. networkInit walks the server path to the
 * timetable for the shared session. If that throws, it marks the fragment failed and falls back to
 * the home page, so preload skips the timetable URL. Finished pages have the site header and
 * banner elements removed.
 */
package fr.talvono.aurionweb.fragments.calendar;

import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import fr.talvono.aurionweb.aurionweb.AurionManager;
import fr.talvono.aurionweb.aurionweb.AurionSession;
import fr.talvono.aurionweb.fragments.AurionViewFragment;
import fr.talvono.aurionweb.fragments.home.HomeFragment;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class CalendarFragment extends AurionViewFragment {

    public static final String AURION_CAL_URL = "https://aurionweb.ensiie.fr/faces/Planning.xhtml";
    private boolean failed = false;

    @Override
    public void pageFinished(WebView view, String url) {
        // Each \\\\: in the Java source becomes \\: in the script and then an escaped colon in the
        // jQuery selector, which matches ids that contain colons.
        view.evaluateJavascript(
                "$('#form\\\\:headerSubview\\\\:header,.divCurrentUser,.CardBigTopic,.EmptyBox20.cacherImpression').remove();" +
                        " $('#layout-container').css('padding-top', '0rem');" +
                        " $('.CardBigTopic').remove();", null);
    }


    @Override
    public void networkInit(AurionSession session) {
        try {
            AurionManager.getInstance().initEdtSection(currentSession);
            AurionManager.getInstance().reachMyEdtFromInit(currentSession);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // Never reset, so after one failure every later preload on this instance leaves the
            // home page in place.
            failed = true;
            Log.e(getClass().getSimpleName(), "Impossible de charger le chemin vers l'emploi du temps (" + e.getLocalizedMessage() + ")");
            if(getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "Impossible de charger le chemin vers l'emploi du temps (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
                    // This runs before the check's callback sets the cookie, so it is set here first
                    setCookie();
                    webView.loadUrl(HomeFragment.AURIONURL, getHeaders());
                });
        }
    }

    @Override
    public void preload() {
        if(!failed)
            webView.loadUrl(AURION_CAL_URL, getHeaders());
    }
}
