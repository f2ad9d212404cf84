/*
 * Signs a user in through the CAS login form, then drives the portal's JSF pages by posting the
 * session cookie and latest view state, storing the ids it finds in the AurionSession.
 * checkPassword must succeed first, since it fills the cookie, view state and menu ids the other
 * steps send. Each section then needs two calls in order: initEdtSection before
 * reachMyEdtFromInit, and initResultsSection before reachMyResultsFromInit. In each pair the first
 * call finds the submenu id that the second opens. Each response's view state is parsed into the
 * session before the next post uses it.
 */
package fr.talvono.aurionweb.aurionweb;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;

import fr.talvono.aurionweb.R;
import fr.talvono.aurionweb.StorageManager;
import fr.talvono.aurionweb.security.SecurityManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.function.Consumer;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Signs in through the CAS and walks the portal's JSF menus, filling the session as it goes.
 */
public class AurionManager {
    private static final String TAG = "AurionManager";
    /**
     * These fields are not final, so the sign-in and portal hosts can be pointed elsewhere, as
     * Screens.start does.
     */
    public static String CAS_URL = "https://cas.ensiie.fr";
    public static String AURION_URL = "https://aurionweb.ensiie.fr";
    private static final String MAIN_MENU_PAGE = "/faces/MainMenuPage.xhtml";
    private static final String RESULTS_PAGE = "/faces/LearnerNotationListPage.xhtml";
    private static AurionManager instance;

    /**
     * Connexion au CAS puis au portail, dont la page principale est analysée dans la session
     *
     * @return true si la connexion a réussi et que la page principale est analysée, false sinon
     */
    public boolean checkPassword(AurionSession session, AurionCred cred) throws GeneralSecurityException {
        // Empty or missing credentials fail at once, without any network request.
        if (cred == null || cred.getUsername().isEmpty() || cred.getPassword().isEmpty())
            return false;
        try {
            String service = URLEncoder.encode(AURION_URL + "/", StandardCharsets.UTF_8.name());
            // The service parameter tells the CAS where to send the user back after sign-in; the
            // login page's cookies are reused for the post.
            Connection.Response loginPage = Jsoup.connect(CAS_URL + "/login?service=" + service).execute();
            // The login form is the one holding a password field; a page without one is not a
            // login page, and sign-in fails.
            Element form = loginPage.parse().selectFirst("form:has(input[name=password])");
            if (form == null)
                return false;
            Connection login = Jsoup.connect(form.absUrl("action")).cookies(loginPage.cookies()).method(Connection.Method.POST);
            // Hidden fields are sent back unchanged along with the credentials, as the CAS login
            // form expects.
            for (Element hidden : form.select("input[type=hidden]"))
                login.data(hidden.attr("name"), hidden.val());
            // Wrong credentials: the CAS answers 401, thrown as an IOException. Otherwise the redirects lead
            // through the ticket to the portal's main page, which sets the session cookie
            Connection.Response res = login.data("username", cred.getUsername()).data("password", cred.getPassword()).execute();
            String jsessionid = res.cookie("JSESSIONID");
            // Both checks are needed: a missing JSESSIONID, or a final page outside the portal,
            // means the redirects did not end on the portal.
            if (jsessionid == null || !res.url().toString().startsWith(AURION_URL))
                return false;
            session.setJSESSIONID(jsessionid);
            session.parseViewState(res.parse());
            // Passing null makes the session reuse the last document it parsed, here the main
            // page. The && chain stops at the first id that is not found and returns false.
            return session.getViewState() != null && session.parseConnectMenuFormId(null)
                    && session.parseConnectMenuId(null) && session.parseConnectMenuResId(null);
        } catch (IOException e) {
            Log.e(TAG, "Connexion impossible : " + e.getLocalizedMessage());
            return false;
        }
    }

    public void initEdtSection(AurionSession session) throws IOException, GeneralSecurityException {
        // This needs the menu form id and menu id found by checkPassword; the submenu id parsed
        // here is what reachMyEdtFromInit opens.
        if (!session.parseConnectSubmenuId(openMenu(session, session.getMenuId())))
            throw new IOException("Menu 'Mon planning' introuvable");
    }

    public void reachMyEdtFromInit(AurionSession session) throws IOException, GeneralSecurityException {
        Connection.Response choice = openSubmenu(session, session.getSubmenuId());
        session.parseViewState(choice.parse());
        // Both ids are read from the choice page just parsed, which the null argument reuses.
        if (!session.parseChoixPlanningFormId(null) || !session.parseChoixPlanningSubmitBtnId(null))
            throw new IOException("Page de choix du planning introuvable");

        // The first row of the choice table is the student's own planning
        Connection.Response planning = post(choice.url().toString(), session)
                .data("form", "form")
                .data(session.getChoixpFormId() + "_selection", "0")
                .data(session.getChoixpSubmitId(), session.getChoixpSubmitId())
                .execute();
        // The session now holds the planning page's view state, replacing the choice page's, and
        // the next line reads the planning form id from it.
        session.parseViewState(planning.parse());
        if (!session.parsePlanningFormId(null))
            throw new IOException("Planning introuvable");
    }

    public void initResultsSection(AurionSession session) throws IOException, GeneralSecurityException {
        // Same pattern as initEdtSection, using the results menu id; the submenu id found here is
        // what reachMyResultsFromInit opens.
        if (!session.parseConnectSubmenuResId(openMenu(session, session.getMenuResId())))
            throw new IOException("Menu 'Epreuves année en cours' introuvable");
    }

    public void reachMyResultsFromInit(AurionSession session) throws IOException, GeneralSecurityException {
        Connection.Response results = openSubmenu(session, session.getSubmenuResId());
        session.parseViewState(results.parse());
        // The path of the final URL, after redirects, must end with the results page.
        if (!results.url().getPath().endsWith(RESULTS_PAGE))
            throw new IOException("Page des résultats introuvable");
    }

    /**
     * Ouvre un menu du sidebar (requête ajax de PrimeFaces), dont la réponse partielle XML garde le HTML du
     * sidebar en texte
     */
    private Document openMenu(AurionSession session, String menuId) throws IOException {
        // Faces-Request and the javax.faces.partial fields make this an ajax request that only
        // re-renders form:sidebar. The XML parser keeps the partial response's CDATA as text.
        Document partial = post(AURION_URL + MAIN_MENU_PAGE, session)
                .header("Faces-Request", "partial/ajax")
                .data("javax.faces.partial.ajax", "true")
                .data("javax.faces.source", session.getMenuFormId())
                .data("javax.faces.partial.execute", session.getMenuFormId())
                .data("javax.faces.partial.render", "form:sidebar")
                .data(session.getMenuFormId(), session.getMenuFormId())
                .data("form:sidebar_menuid", menuId)
                .parser(Parser.xmlParser())
                .post();
        session.parseViewState(partial);
        return partial;
    }

    /**
     * This is a full, non-ajax post of the sidebar with the submenu id; the response is the page
     * that the submenu leads to.
     */
    private Connection.Response openSubmenu(AurionSession session, String submenuId) throws IOException {
        return post(AURION_URL + MAIN_MENU_PAGE, session)
                .data("form", "form")
                .data("form:sidebar", "form:sidebar")
                .data("form:sidebar_menuid", submenuId)
                .execute();
    }

    /**
     * The base POST shared by every portal request, carrying the session cookie and current view
     * state; callers add their own fields.
     */
    private Connection post(String url, AurionSession session) {
        return Jsoup.connect(url).method(Connection.Method.POST)
                .cookie("JSESSIONID", session.getJSESSIONID())
                .data("javax.faces.ViewState", session.getViewState());
    }

    /**
     * Demande l'identifiant et le mot de passe, les sauvegarde et appelle callback avec la boîte de dialogue
     */
    public void spawnLoginDialog(Context context, Consumer<MaterialDialog> callback) {
        MaterialDialog dialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(null, "Connexion")
                .cancelable(false);
        DialogCustomViewExtKt.customView(dialog, R.layout.dialog_login, null, false, false, true, true);
        dialog.positiveButton(null, "CONNEXION", (d) -> {
            EditText username = d.findViewById(R.id.login_username);
            EditText password = d.findViewById(R.id.login_password);
            // The typed pair becomes the current credentials before saving, so a failed save still
            // leaves them in memory for this run, and the callback still runs.
            SecurityManager.creds = new AurionCred(username.getText().toString(), password.getText().toString());
            try {
                StorageManager.getInstance().saveCreds(context, SecurityManager.creds);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "Impossible de sauvegarder les identifiants (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
            }
            callback.accept(d);
            // The listener is a Kotlin function returning Unit, which Java expresses by returning
            // null.
            return null;
        }).show();
    }

    public static AurionManager getInstance() {
        if (instance == null) {
            instance = new AurionManager();
        }
        return instance;
    }
}
