/*
 * Drives the WebView client that the app set on its portal WebView under Robolectric, taking it
 * from the WebView's shadow. One test feeds it page-finished events and checks the JavaScript it
 * evaluates and the page it loads afterwards. The other feeds it certificate errors and records
 * whether the client proceeds or cancels.
 */
package fr.talvono.aurionweb.fragments;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.talvono.aurionweb.MainActivity;
import fr.talvono.aurionweb.R;
import fr.talvono.aurionweb.Screens;
import fr.talvono.aurionweb.Utils;
import fr.talvono.aurionweb.fragments.home.HomeFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the portal's WebView does with a finished page and a certificate error.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void homeOpensMenuOnceInjectsDarkThemeAndSignsInAgainOnCas() throws Exception {
        MainActivity activity = Screens.startSignedIn();
        WebView webView = Screens.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The signed-in start must have loaded the page with a no-cache header; the shadow reports
        // the extra headers of its latest load that carried any.
        assertEquals("no-cache", shadowOf(webView).getLastAdditionalHttpHeaders().get("Cache-Control"));

        // Finishing the bare portal URL makes the client click the mobile menu button through
        // jQuery.
        client.onPageFinished(webView, HomeFragment.AURIONURL);
        assertEquals("$(\"#mobile-menu-btn\").click();", shadowOf(webView).getLastEvaluatedJavascript());
        // On the main menu page the expected script is the dark-theme style injection rather than
        // the menu click.
        client.onPageFinished(webView, HomeFragment.AURIONURL + "/faces/MainMenuPage.xhtml");
        // Only the first line of the raw resource is read, so the expected script holds only if
        // the stylesheet is one line.
        String css = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.dark_theme))).readLine();
        // The CSS is pasted inside a single-quoted JavaScript string, so an apostrophe in it would
        // end that string early.
        assertFalse(css.contains("'"));
        assertEquals("$('head').append('<style type=\"text/css\" rel=\"stylesheet\">" + css + "</style>');", shadowOf(webView).getLastEvaluatedJavascript());

        // Blanking the page first lets the wait below see a fresh load of the portal rather than
        // the earlier one.
        webView.loadUrl("about:blank");
        // A finished CAS login page while signed in must lead the app back to the portal URL,
        // which waitFor polls for.
        client.onPageFinished(webView, "https://cas.ensiie.fr/login");
        Screens.waitFor(() -> HomeFragment.AURIONURL.equals(Screens.loadedUrl(activity)));
    }

    @Test
    public void sslErrorProceedsOnlyForBundledCertificates() throws Exception {
        MainActivity activity = Screens.start();
        WebView webView = Screens.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals("proceed", sslError(client, webView, new SslCertificate(Utils.getCasCert(activity))));
        assertEquals("proceed", sslError(client, webView, new SslCertificate(Utils.getAurionCert(activity))));
        // A made-up certificate, with names that match neither bundled one, must be refused.
        assertEquals("cancel", sslError(client, webView, new SslCertificate("autre", "autre", new Date(), new Date())));
    }

    private static String sslError(WebViewClient client, WebView webView, SslCertificate certificate) {
        // A one-element array lets the anonymous handler write the answer. Appending means a
        // handler called twice gives "proceedcancel" and fails the check, while an unanswered
        // error gives "".
        String[] answer = {""};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] += "proceed";
            }

            @Override
            public void cancel() {
                answer[0] += "cancel";
            }
        }, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://cas.ensiie.fr"));
        return answer[0];
    }
}
