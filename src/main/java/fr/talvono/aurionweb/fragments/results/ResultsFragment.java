/*
 * Opens the grades page after login, walking the server path to it in networkInit and falling back
 * to the home page with a toast when that throws. Each finished page is reshaped by script: header
 * parts and date cells are removed, cells may wrap, and grade rows are re-sorted.
 */
package fr.talvono.aurionweb.fragments.results;

import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import fr.talvono.aurionweb.aurionweb.AurionManager;
import fr.talvono.aurionweb.aurionweb.AurionSession;
import fr.talvono.aurionweb.fragments.AurionViewFragment;
import fr.talvono.aurionweb.fragments.home.HomeFragment;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ResultsFragment extends AurionViewFragment {

    public static final String AURION_RES_URL = "https://aurionweb.ensiie.fr/faces/LearnerNotationListPage.xhtml";
    private boolean failed = false;

    @Override
    public void pageFinished(WebView view, String url) {
        // Each row is keyed by the second child node of the cell holding the Code title, e.g.
        // 'MAT12'. The regex keeps the first digit run after at least one character, giving 12.
        // Rows sort by that number descending, with ties broken by localeCompare, so MAT12 comes
        // before MAT3. The first data tbody is then emptied and refilled in that order.
        view.evaluateJavascript(
                "$('#form\\\\:headerSubview\\\\:header,.divCurrentUser,.CardBigTopic,.EmptyBox20.cacherImpression').remove();" +
                        "$('#layout-container').css('padding-top', '0rem');" +
                        "$('.CardBigTopic').remove();" +
                        "$('.ui-column-title:contains(Date)').map(function(){return $(this).parent();}).get().forEach(function(e){ $(e).remove();});" +
                        "$('head').append('<style type=\"text/css\">.learnerNotationListPage .dataTable td { white-space: initial; }</style>');" +
                        "var grades = $('td > .ui-column-title:contains(Code)').map(function(){return {'id':$(this).parent().contents().get(1).nodeValue, 'el':$(this).parent().parent()[0]};}).get().sort(function(a,b){var an = parseInt(a['id'].replace(/(^.+?)(\\d+).*$/i,'$2'));var bn = parseInt(b['id'].replace(/(^.+?)(\\d+).*$/i,'$2'));return an==bn?a['id'].localeCompare(b['id']):bn-an;});" +
                        "var table = $('tbody.ui-datatable-data')[0];" +
                        "table.innerHTML='';" +
                        "grades.forEach(function(e){table.append(e['el'])});", null);
    }


    @Override
    public void networkInit(AurionSession session) {
        try {
            AurionManager.getInstance().initResultsSection(currentSession);
            AurionManager.getInstance().reachMyResultsFromInit(currentSession);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // Never reset, so after one failure preload no longer opens the grades page on this
            // instance.
            failed = true;
            Log.e(getClass().getSimpleName(), "Impossible de charger le chemin vers les résultats (" + e.getLocalizedMessage() + ")");
            if(getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    Toast.makeText(getContext(), "Impossible de charger le chemin vers les résultats (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
                    // This runs before the check's callback sets the cookie, so it is set here first
                    setCookie();
                    webView.loadUrl(HomeFragment.AURIONURL, getHeaders());
                });
        }
    }

    @Override
    public void preload() {
        if(!failed)
            webView.loadUrl(AURION_RES_URL, getHeaders());
    }
}
