/*
 * Shows pages of the Aurion site in a WebView and runs the login-then-navigate flow that
 * subclasses build on. onCreateView configures the WebView once and calls initLoad. initLoad runs
 * a CheckConnectionTask with the saved credentials and the shared currentSession, and passes
 * networkInit as a hook so subclasses can prepare their section. On success the session cookie is
 * set and preload() navigates; on failure a login dialog clears the session and retries. Each
 * finished page either restarts the check or gets the dark stylesheet and the subclass's
 * pageFinished tweaks.
 */
package fr.talvono.aurionweb.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import fr.talvono.aurionweb.R;
import fr.talvono.aurionweb.Utils;
import fr.talvono.aurionweb.aurionweb.AurionManager;
import fr.talvono.aurionweb.aurionweb.AurionSession;
import fr.talvono.aurionweb.aurionweb.CheckConnectionTask;
import fr.talvono.aurionweb.security.SecurityManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AurionViewFragment extends Fragment {

    private View rootView;
    protected WebView webView;
    /**
     * Shared by the connection check, by networkInit in subclasses and by setCookie; cleared
     * before each retry after a failed check.
     */
    protected AurionSession currentSession = new AurionSession();

    /**
     * Needs an attached fragment, since both the task and the login dialog take getContext().
     * setCookie runs before preload() so the first navigation carries the session. The dialog
     * callback calls initLoad again, so each callback starts a fresh check.
     */
    protected void initLoad() {
        CheckConnectionTask cnct = new CheckConnectionTask(getContext(), currentSession, result -> {
            if(result) {
                setCookie();
                preload();
            } else {
                AurionManager.getInstance().spawnLoginDialog(getContext(), dialog -> {
                    currentSession.clear();
                    initLoad();
                });
            }
        }, this::networkInit);
        cnct.execute(SecurityManager.creds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once per fragment instance; later calls return the cached view with its
        // WebView and page, and initLoad does not run again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_aurionview, container, false);
            webView = rootView.findViewById(R.id.aurionView);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.BLACK);

            // Set dark theme if available
            if(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // A finished page on this host restarts the session check instead of being
                    // styled; other pages get the dark stylesheet before the subclass hook.
                    if(url.contains("cas.ensiie.fr")) {
                        initLoad();
                    } else {
                        applyDarkTheme();
                        pageFinished(view, url);
                        super.onPageFinished(view, url);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("WebClient", description);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                    // Proceeds only when the server certificate equals one of the two bundled
                    // certificates from Utils; a mismatch, or a CertificateException while loading
                    // them, cancels the load.
                    Context ctx = getContext();
                    SslCertificate WhiteListCAS, WhiteListAW, ServerCert;
                    try {
                        WhiteListCAS = new SslCertificate(Utils.getCasCert(ctx));
                        WhiteListAW = new SslCertificate(Utils.getAurionCert(ctx));
                        ServerCert = error.getCertificate();
                        // Above Q the X509 objects are compared directly; older releases compare
                        // encoded bytes through sameEncodedCertificate.
                        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                            if(Objects.equals(WhiteListAW.getX509Certificate(), ServerCert.getX509Certificate()) || Objects.equals(WhiteListCAS.getX509Certificate(), ServerCert.getX509Certificate())) {
                                handler.proceed();
                            } else {
                                handler.cancel();
                            }
                        } else {
                            if (sameEncodedCertificate(WhiteListCAS, ServerCert) || sameEncodedCertificate(WhiteListAW, ServerCert)) {
                                handler.proceed();
                            } else {
                                handler.cancel();
                            }
                        }
                    } catch (CertificateException e) {
                        e.printStackTrace();
                        Toast.makeText(ctx, "Erreur de certificat SSL : "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        handler.cancel();
                    }
                }
            }
            );

            initLoad();

            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) { // Accept third party cookies and clear the existing ones
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);
                CookieManager.getInstance().removeAllCookies(value -> {});
            }
        }
        return rootView;
    }

    public abstract void preload(); // Called once logged in

    /**
     * Compares the encoded bytes that SslCertificate.saveState stores under this key; a null
     * certificate, bundle or expected byte array gives false, so nothing missing ever matches.
     */
    private static boolean sameEncodedCertificate(SslCertificate expected, SslCertificate actual) {
        if (expected == null || actual == null)
            return false;
        Bundle expectedState = SslCertificate.saveState(expected);
        Bundle actualState = SslCertificate.saveState(actual);
        if (expectedState == null || actualState == null)
            return false;
        byte[] expectedBytes = expectedState.getByteArray("x509-certificate");
        byte[] actualBytes = actualState.getByteArray("x509-certificate");
        return expectedBytes != null && Arrays.equals(expectedBytes, actualBytes);
    }

    @Override
    public void onResume() {
        super.onResume();
        setCookie(); // Refresh cookie
    }

    /* Injects the dark theme stylesheet */
    public void applyDarkTheme() {
        if(getContext() == null )
            return;

        BufferedReader r;
        try {
            r = new BufferedReader(new InputStreamReader(getContext().getResources().openRawResource(R.raw.dark_theme)));
            // Only the first line is read, so the stylesheet must fit on one line. It lands inside
            // a single-quoted script string handed to jQuery, so a single quote in it would break
            // the script.
            String line = r.readLine();
            r.close();
            webView.evaluateJavascript("$('head').append('<style type=\"text/css\" rel=\"stylesheet\">" + line + "</style>');", null);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Impossible de récupérer le thème sombre (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hook handed to CheckConnectionTask; it does nothing here, and subclasses use it to open
     * their section's path on the server.
     */
    public void networkInit(AurionSession session) {

    }

    /**
     * Copies the JSESSIONID from currentSession into the WebView cookie store so page loads reuse
     * the session; it runs again on every resume.
     */
    public void setCookie() {
        CookieManager.getInstance().setCookie("https://aurionweb.ensiie.fr", "JSESSIONID="+currentSession.getJSESSIONID());
    }

    /**
     * Builds a new map on each call; subclasses pass it to loadUrl so navigations request uncached
     * content.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Accept", "*/*");
        extraHeaders.put("Accept-Encoding", "gzip, deflate");
        extraHeaders.put("Cache-Control", "no-cache");

        return extraHeaders;
    }

    /**
     * Runs from onPageFinished after the dark stylesheet is injected; it does nothing here.
     */
    public void pageFinished(WebView view, String url) {

    }
}
