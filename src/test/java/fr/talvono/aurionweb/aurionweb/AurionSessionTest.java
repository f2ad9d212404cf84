/*
 * Unit tests of AurionSession's parsers on hand-built pages. They cover a page with no ids, a menu
 * item matched by text but lacking an exact submenu class, a sidebar with several candidates, an
 * event popup parsed twice, and clearing. Passing null to a parser makes it reuse the last
 * document the session parsed, which several assertions rely on.
 */
package fr.talvono.aurionweb.aurionweb;

import java.util.Arrays;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The parsers' rules where the portal's pages differ from the expected shape.
 */
@RunWith(RobolectricTestRunner.class)
public class AurionSessionTest {
    private final AurionSession session = new AurionSession();

    @Test
    public void pageWithoutIdsGivesFalseAndNull() {
        Document empty = Jsoup.parse("<html><body><script type=\"text/javascript\">var x = 1;</script></body></html>");
        // The page has a script but no view state, so the view state stays null.
        session.parseViewState(empty);
        assertNull(session.getViewState());
        assertFalse(session.parseConnectMenuFormId(null));
        assertNull(session.getMenuFormId());
        assertFalse(session.parseConnectMenuId(null));
        assertNull(session.getMenuId());
        assertFalse(session.parseConnectMenuResId(null));
        assertNull(session.getMenuResId());
        assertFalse(session.parseChoixPlanningFormId(null));
        assertFalse(session.parseChoixPlanningSubmitBtnId(null));
        assertFalse(session.parsePlanningFormId(null));
        // setLastDoc(null) gives back the last document, which after all the failed parses is
        // still the one given to parseViewState.
        assertSame(empty, session.setLastDoc(null));
    }

    @Test
    public void menuMatchedByTextWithoutSubmenuClassGivesEmptyId() {
        Document page = Jsoup.parse("<ul><li class=\"ui-menuitem xsubmenu_4\">Emploi du temps</li><li class=\"submenu_7 ui-menuitem\">Résultats</li></ul>");
        // The item is found by its text, but its only submenu-like class is xsubmenu_4, so the
        // result is true with an empty id.
        assertTrue(session.parseConnectMenuId(page));
        assertEquals("", session.getMenuId());
        // Null reuses page, and submenu_7 is found even though it is not the item's first class.
        assertTrue(session.parseConnectMenuResId(null));
        assertEquals("submenu_7", session.getMenuResId());
    }

    @Test
    public void sidebarTakesFirstItemWithOneChildAndAnId() {
        String item = "<li><a onclick=\"x({'form:sidebar_menuid':'%s'})\">%s</a></li>";
        // The first item holds two elements, a link and a span, so it is skipped; 1_1 then wins
        // over 1_2 as the first match.
        String sidebar = "<li><a onclick=\"x({'form:sidebar_menuid':'1_0'})\">Mon planning</a> <span>!</span></li>"
                + String.format(item, "1_1", "Mon planning") + String.format(item, "1_2", "Mon planning")
                + "<li><a onclick=\"x()\">Epreuves année en cours</a></li>";
        // The sidebar HTML sits in CDATA inside an XML partial response, the same shape openMenu
        // receives.
        Document partial = Jsoup.parse("<partial-response><changes><update id=\"form:sidebar\"><![CDATA[<ul>" + sidebar
                + "</ul>]]></update></changes></partial-response>", "", Parser.xmlParser());
        assertTrue(session.parseConnectSubmenuId(partial));
        assertEquals("1_1", session.getSubmenuId());
        // The results link has no sidebar_menuid in its onclick, so no id is found and the id is
        // left empty.
        assertFalse(session.parseConnectSubmenuResId(partial));
        assertEquals("", session.getSubmenuResId());
    }

    @Test
    public void eventPropsFillOneSlotPerLabel() {
        Document popup = Jsoup.parse("<a href=\"#c\">Cours</a><a href=\"#i\">Intervenants</a><a href=\"#r\"><b>Ressources</b></a>"
                + "<div id=\"c\"><span id=\"c_x\"></span><span id=\"c_data\"></span></div><div id=\"i\"><p id=\"i_data\"></p></div>"
                + "<div id=\"r\"><p id=\"r_data\"></p></div>");
        session.parseEventProps(popup);
        // Parsing the popup twice must not add entries; the list keeps one slot per label.
        session.parseEventProps(popup);
        // Cours takes c_data rather than c_x, and Ressources, whose label sits in a b element,
        // leaves its slot null.
        assertEquals(Arrays.asList("c_data", "i_data", null), session.getElemsPopupId());
    }

    @Test
    public void clearResetsTheSession() {
        session.setJSESSIONID("abc");
        session.parseConnectMenuResId(Jsoup.parse("<li class=\"submenu_2\">Résultat</li>"));
        session.clear();
        // After clear the session equals a new one, so the cookie and the parsed ids are both
        // reset.
        assertEquals(new AurionSession(), session);
    }
}
