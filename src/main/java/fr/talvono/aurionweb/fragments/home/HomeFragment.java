/*
 * Loads the Aurion home page after login and clicks the mobile menu button on the first finished
 * page only; hasLoaded is never reset, so the click happens once per instance.
 */
package fr.talvono.aurionweb.fragments.home;

import android.webkit.WebView;

import fr.talvono.aurionweb.fragments.AurionViewFragment;

public class HomeFragment extends AurionViewFragment {

    public static final String AURIONURL = "https://aurionweb.ensiie.fr";
    private boolean hasLoaded = false;

    @Override
    public void pageFinished(WebView view, String url) {
        if (!hasLoaded) {
            view.evaluateJavascript("$(\"#mobile-menu-btn\").click();", null);
            hasLoaded = true;
        }
    }

    @Override
    public void preload() {
        webView.loadUrl(AURIONURL, getHeaders());
    }
}
