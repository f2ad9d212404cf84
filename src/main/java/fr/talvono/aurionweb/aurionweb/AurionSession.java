package fr.talvono.aurionweb.aurionweb;

import android.util.Log;

import fr.talvono.aurionweb.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class AurionSession {

    private static final String TAG = "AurionSession";

    /**
     * Captures the s value of the first PrimeFaces.ab({s:"..." call, lazily up to the next double
     * quote.
     */
    private static final Pattern menuIdPattern = Pattern.compile("\\{PrimeFaces\\.ab\\(\\{s:\"(.*?)\"", Pattern.MULTILINE);
    /**
     * Captures the quoted value that follows 'form:sidebar_menuid' in an onclick attribute.
     */
    private static final Pattern liSubmenuPattern = Pattern.compile("'form:sidebar_menuid':'(.*?)'", Pattern.MULTILINE);
    /**
     * Matched as substrings of lowercased link text, so "cour" also matches "Cours". The index of
     * each label is the index of its id in elemsPopupId.
     */
    private static final List<String> elemsPopupLabel = Arrays.asList("cour", "interve", "ressourc"); //On cherchera chaque label à cote du lien qui ouvre les détails

    @Setter
    private String JSESSIONID = "";
    @Setter(AccessLevel.PRIVATE)
    private String viewState = "";
    private String menuFormId = "";
    private String menuResId = "";
    private String submenuResId = "";
    private String menuId = "";
    private String submenuId = "";
    private String choixpFormId = "";
    private String choixpSubmitId = "";
    private String planningFormId = "";
    /**
     * One slot per entry of elemsPopupLabel, in the same order. A slot stays null when no link
     * matched its label.
     */
    private ArrayList<String> elemsPopupId = new ArrayList<>(3);
    private Document lastDoc;

    /**
     * Récupère le ViewState (document HTML fourni)
     *
     * @param doc - Document d'où on doit extraire le viewstate
     * @return Le viewstate s'il est trouvé et null sinon
     */
    private static String getViewState(Document doc) {
        Element elt = doc.getElementById("j_id1:javax.faces.ViewState:0");

        if (elt == null)
            return null;

        // A hidden input carries the view state in value, while a partial response carries it as
        // element text, hence the fallback.
        String viewState = elt.attr("value");
        if (viewState.isEmpty())
            viewState = elt.text();

        return viewState;
    }

    /**
     * Analyse le ViewState, et le définit si il est trouvé (sinon logge une erreur)
     *
     * @param doc - Document depuis lequel on veut extraire le viewstate
     */
    public void parseViewState(Document doc) {
        // A null doc reuses the last stored document instead.
        Document nonNullDoc = setLastDoc(doc);

        String viewState = getViewState(nonNullDoc);

        if (viewState == null)
            Log.e(TAG, "Impossible d'analyser le ViewState pour : \n" + nonNullDoc.outerHtml());

        // When nothing is found, viewState becomes null rather than "".
        setViewState(viewState);
    }

    /**
     * Analyse le menuID de la page de connexion, qui doit être en analysant les scripts, à la recherche
     * d'une méthode JS qui envoie l'id de formulaire "chargerSousMenu", et on récupère son paramètre "s".
     *
     * @param doc - Document dont on veut extraire l'id de menu
     * @return true si l'id est trouvé, false sinon
     */
    public boolean parseConnectMenuFormId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        // Only the first text/javascript element defining chargerSousMenu is searched. With none,
        // the pattern runs on "" and finds nothing.
        String js = nonNullDoc.getElementsByAttributeValue("type", "text/javascript").stream().map(Node::outerHtml).filter(elt -> elt.contains("chargerSousMenu = function()")).findFirst().orElse("");

        Matcher m = menuIdPattern.matcher(js);
        menuFormId = m.find() ? m.group(1) : null;

        if (menuFormId == null) {
            Log.e(TAG, "Impossible de trouver l'ID menu dans : " + js);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Analyse le Menu id de la page de connexion, en cherchant le menu "Emploi du temps".
     *
     * @param doc - document à analyser
     * @return true si le menu est trouvé, false sinon
     */
    public boolean parseConnectMenuId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        //On cherche un sous menu dont le texte (sans accent et en lowercase) correspond à la demande
        Element elt = nonNullDoc.getElementsByAttributeValueContaining("class", "submenu_").stream().filter(e -> Utils.stripAccents(e.text()).toLowerCase().contains("emploi du temps")).findFirst().orElse(null);
        // Elements are selected by substring, so a matching one may have no class name starting
        // with "submenu_". Then menuId is "" and the method still returns true; null only means no
        // element's text matched.
        menuId = (elt != null) ? elt.classNames().stream().filter(className -> className.startsWith("submenu_")).findFirst().orElse("") : null;

        if (menuId == null) {
            Log.e(TAG, "Impossible de trouver un menu avec 'Emploi du temps' comme texte !");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Analyse le Menu id de la page de connexion, en cherchant le menu "Résultat".
     *
     * @param doc - document à analyser
     * @return true si le menu est trouvé, false sinon
     */
    public boolean parseConnectMenuResId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        //On cherche un sous menu dont le texte (sans accent et en lowercase) correspond à la demande
        Element elt = nonNullDoc.getElementsByAttributeValueContaining("class", "submenu_").stream().filter(e -> Utils.stripAccents(e.text()).toLowerCase().trim().contains("resultat")).findFirst().orElse(null);
        // Same rule as menuId: "" still counts as found, and null means no text matched.
        menuResId = (elt != null) ? elt.classNames().stream().filter(className -> className.startsWith("submenu_")).findFirst().orElse("") : null;

        if (menuResId == null) {
            Log.e(TAG, "Impossible de trouver un menu avec 'Résultat' comme texte !");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Récupère l'id de sous menu associé au tag "Mon planning", sachant qu'il est dans un "li"
     *
     * @param doc - Document depuis lequel on veut extraire l'id de sous menu
     */
    public boolean parseConnectSubmenuId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        //On récupère le sidebar et on analyse son texte comme un document séparé
        Element sidebar = nonNullDoc.getElementById("form:sidebar");
        if (sidebar == null)
            return false;
        // The sidebar's markup is present as text, so it is parsed again to obtain real li
        // elements.
        Element rootsidebar = Jsoup.parse(sidebar.text());

        //On cherche dans les éléments li un texte qui correspond à la demande, avec un seul noeud enfant
        List<Element> lst = rootsidebar.getElementsByTag("li").stream().filter(elt -> {
            // Only items with a single child node qualify, and the first qualifying one wins.
            if (elt.childNodeSize() == 1) {
                String eltText = Utils.stripAccents(elt.text()).toLowerCase();
                return eltText.contains("mon planning");
            }

            return false;
        }).collect(Collectors.toList());

        Element elt = lst.stream().findFirst().orElse(null);

        //Si il y a un résultat, on récupère l'attribut onclick et on cherche le sous menu id
        if (elt != null) {

            // The onclick of the item's first child element carries the submenu id.
            String onclkAttr = elt.child(0).attr("onclick");

            Matcher m = liSubmenuPattern.matcher(onclkAttr);
            if (m.find()) {
                submenuId = m.group(1);
                return true;
            } else {
                Log.e(TAG, "Impossible de trouver le submenuID dans l'attribut (Section Planning)");
                return false;
            }
        } else {
            Log.e(TAG, "Impossible de trouver un sous menu de tag 'li' avec 'Mon planning' comme texte !");
            return false;
        }
    }

    /**
     * Récupère l'id de sous menu associé au tag li contenant "Epreuves année en cours"
     * @param doc - Document depuis lequel on veut extraire l'id de sous menu
     */
    public boolean parseConnectSubmenuResId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        //On récupère le sidebar et on analyse son texte comme un document séparé
        Element sidebar = nonNullDoc.getElementById("form:sidebar");
        if (sidebar == null)
            return false;
        Element rootsidebar = Jsoup.parse(sidebar.text());

        //On cherche dans les éléments li un texte qui correspond à la demande, avec un seul noeud enfant
        List<Element> lst = rootsidebar.getElementsByTag("li").stream().filter(elt -> {
            if (elt.childNodeSize() == 1) {
                String eltText = Utils.stripAccents(elt.text()).toLowerCase().trim();
                return eltText.contains("epreuves annee en cours");
            }

            return false;
        }).collect(Collectors.toList());

        Element elt = lst.stream().findFirst().orElse(null);

        //Si il y a un résultat, on récupère l'attribut onclick et on cherche le sous menu id
        if (elt != null) {

            String onclkAttr = elt.child(0).attr("onclick");

            Matcher m = liSubmenuPattern.matcher(onclkAttr);
            if (m.find()) {
                submenuResId = m.group(1);
                return true;
            } else {
                Log.e(TAG, "Impossible de trouver le submenuID dans l'attribut (Section annee en cours)");
                return false;
            }
        } else {
            Log.e(TAG, "Impossible de trouver un sous menu de tag 'li' avec 'année en cours' comme texte !");
            return false;
        }
    }

    /**
     * Récupère l'id du formulaire de la page de choix du planning
     *
     * @param doc - Document depuis lequel on veut extraire l'id du formulaire
     */
    public boolean parseChoixPlanningFormId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);


        // Substring match on the whole class attribute, so both classes must appear adjacent and
        // in this order. The first such element wins.
        Element datatable = nonNullDoc.getElementsByAttributeValueContaining("class", "ui-datatable ui-widget").first();
        if (datatable != null) {
            choixpFormId = datatable.id();
            return true;
        } else
            return false;
    }

    /**
     * Récupère l'id du boutton de la page de choix du planning
     *
     * @param doc - Document depuis lequel on veut extraire l'id du boutton
     */
    public boolean parseChoixPlanningSubmitBtnId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        // Matching uses only the lowercased button text. The first submit button containing "voir
        // planning" is used.
        Element btn = nonNullDoc.getElementsByAttributeValue("type", "submit").stream().filter(e -> e.text().toLowerCase().contains("voir planning")).findFirst().orElse(null);
        if (btn != null) {
            choixpSubmitId = btn.id();
            return true;
        } else
            return false;
    }

    /**
     * Récupère l'id du formulaire principal du planning
     *
     * @param doc - Document depuis lequel on veut extraire l'id du formulaire
     */
    public boolean parsePlanningFormId(Document doc) {
        Document nonNullDoc = setLastDoc(doc);

        Element elt = nonNullDoc.getElementsByClass("schedule").first();
        if (elt != null) {
            planningFormId = elt.id();
            return true;
        } else
            return false;
    }

    /**
     * Récupère tous les IDs des éléments popups correspondant à ceux présents dans @elemsPopupLabel
     *
     * @param doc - Document qui possède tous les éléments pour la popup AJAX (après click par ex)
     */
    public void parseEventProps(Document doc) {
        //Clear la liste pour ne pas faire de duplicates
        elemsPopupId.clear();

        //Prefill la liste
        for (int i = 0; i < elemsPopupLabel.size(); i++)
            elemsPopupId.add(null);

        //On cherche dans tous les éléments a, et si un contient du texte (sans fils) que l'on recherche
        for (Element elt : doc.getElementsByTag("a")) {
            // Only links without child elements are considered, so the match is on the link's own
            // text.
            if (elt.children().size() == 0) {
                for (int i = 0; i < elemsPopupLabel.size(); i++) {
                    //Si ça correspond à un des labels souhaités, on stocke
                    if (elt.text().toLowerCase().contains(elemsPopupLabel.get(i))) {
                        // href is a fragment such as "#x", and substring(1) drops the "#" to look
                        // up the target. That target's first descendant with "_data" in its id
                        // gives the stored id. A later link for the same label overwrites an
                        // earlier one, and one link can fill several slots. A link without such a
                        // fragment, target or descendant leaves the slot as it is.
                        Element target = elt.attr("href").startsWith("#") ? doc.getElementById(elt.attr("href").substring(1)) : null;
                        Element data = (target != null) ? target.getElementsByAttributeValueContaining("id", "_data").first() : null;
                        if (data != null)
                            elemsPopupId.set(i, data.id());
                    }
                }
            }
        }

    }


    /**
     * Change le dernier document pour docu, ou renvoie le dernier document si docu est null
     *
     * @param docu - document d'où analyser
     * @return le document à utiliser
     */
    public Document setLastDoc(Document docu) {
        Document docToUse;
        // The stored lastDoc is left unchanged. The result is null if no document was ever stored.
        if (docu == null)
            docToUse = getLastDoc();
        else {
            lastDoc = docu;
            docToUse = lastDoc;
        }

        return docToUse;
    }

    /**
     * Efface les attributs de la session avec une valeur par défaut
     */
    public void clear() {
        choixpFormId = "";
        choixpSubmitId = ""; 
        // The list is replaced rather than emptied, so a list obtained earlier through the getter
        // keeps its old ids.
        elemsPopupId = new ArrayList<>();
        JSESSIONID = "";
        lastDoc = null;
        menuFormId = "";
        menuId = "";
        menuResId = "";
        planningFormId = "";
        submenuId = "";
        submenuResId = "";
        viewState = "";
    }

}
