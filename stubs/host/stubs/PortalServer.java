package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school's CAS sign-in and its JSF/PrimeFaces portal, which can't be reached here. One local
 * HTTP server plays both: the CAS under /cas (login form, password check, one-time ticket) and the portal
 * under / (JSESSIONID, menus, planning and results pages). Its ids and view states are drawn at random and
 * checked on each request, each session keeps its place, and the planning and results pages are built from
 * the users' courses and grades. A wrong password, id or view state fails.
 */
public class PortalServer {
    private static final String MAIN = "/faces/MainMenuPage.xhtml";
    private static final String CHOICE = "/faces/ChoixPlanning.xhtml";
    private static final String PLANNING = "/faces/Planning.xhtml";
    private static final String RESULTS = "/faces/LearnerNotationListPage.xhtml";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Set<String> executions = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tickets = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    // Ids handed out by this portal
    private final String menuFormId = "form:j_idt" + number();
    private final String edtMenu = "submenu_" + number();
    private final String resMenu = "submenu_" + number();
    private final String planningSubmenu = number() + "_" + number();
    private final String roomsSubmenu = number() + "_" + number();
    private final String resultsSubmenu = number() + "_" + number();
    private final String choiceTable = "form:j_idt" + number();
    private final String choiceButton = "form:j_idt" + number();
    private final String schedule = "form:j_idt" + number();
    /** Whether the timetable menu holds the "Mon planning" entry. */
    public boolean planningMenu = true;

    public static class User {
        final String password;
        final List<String> courses;
        final Map<String, String> grades;

        public User(String password, List<String> courses, Map<String, String> grades) {
            this.password = password;
            this.courses = courses;
            this.grades = grades;
        }
    }

    private static class Session {
        final User user;
        String viewState;
        String place = MAIN;

        Session(User user) {
            this.user = user;
        }
    }

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                Http.send(exchange, 500, "text/html", "<html><body>Erreur : " + e.getMessage() + "</body></html>");
            }
        });
        server.start();
    }

    public void addUser(String username, User user) {
        users.put(username, user);
    }

    public String casUrl() {
        return url() + "/cas";
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String number() {
        return Integer.toString(100 + random.nextInt(90000));
    }

    private String token() {
        return Long.toHexString(random.nextLong());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.decode(exchange.getRequestURI().getRawQuery());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/cas/login")) {
            cas(exchange, query.get("service"), post ? Http.body(exchange) : null);
        } else if (path.equals("/") && tickets.containsKey(query.getOrDefault("ticket", ""))) {
            // A ticket is accepted here by looking it up in this server's own map and removing it,
            // so each works once and no request is ever made to validate it; under the CAS
            // protocol a service instead has the ticket validated by a back-channel call to the
            // CAS server's validation endpoint.
            String id = token();
            sessions.put(id, new Session(users.get(tickets.remove(query.get("ticket")))));
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
            Http.redirect(exchange, MAIN);
        } else {
            Session session = sessions.get(cookie(exchange));
            if (session == null)
                Http.redirect(exchange, "/cas/login?service=" + URLEncoder.encode(url() + "/", StandardCharsets.UTF_8));
            else if (post)
                submit(exchange, session, path, Http.body(exchange));
            else
                page(exchange, session, path);
        }
    }

    private String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String cookie : header.split(";\\s*"))
                if (cookie.startsWith("JSESSIONID="))
                    return cookie.substring("JSESSIONID=".length());
        return "";
    }

    private void cas(HttpExchange exchange, String service, Map<String, String> form) throws IOException {
        if (form != null && executions.remove(form.getOrDefault("execution", ""))) {
            User user = users.get(form.getOrDefault("username", ""));
            if (user != null && user.password.equals(form.get("password"))) {
                // A real CAS server also sets its ticket-granting cookie on a successful sign-in,
                // so a later visit to /cas/login with a service is answered straight away with a
                // new ticket. This stub sets no such cookie, so every sign-in, including one after
                // the portal session is lost, goes through the form again.
                String ticket = "ST-" + token();
                tickets.put(ticket, form.get("username"));
                Http.redirect(exchange, service + "?ticket=" + ticket);
                return;
            }
        }
        String execution = token();
        executions.add(execution);
        String action = "/cas/login?service=" + URLEncoder.encode(service, StandardCharsets.UTF_8);
        Http.send(exchange, form == null ? 200 : 401, "text/html; charset=UTF-8", "<html><body><form method=\"post\" action=\"" + action + "\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"hidden\" name=\"execution\" value=\"" + execution + "\"><input type=\"hidden\" name=\"_eventId\" value=\"submit\">"
                + "</form></body></html>");
    }

    private void submit(HttpExchange exchange, Session session, String path, Map<String, String> form) throws IOException {
        check(session.viewState.equals(form.get("javax.faces.ViewState")), "ViewState expiré");
        String menuId = form.getOrDefault("form:sidebar_menuid", "");
        if (path.equals(MAIN) && "true".equals(form.get("javax.faces.partial.ajax"))) {
            check(menuFormId.equals(form.get("javax.faces.source")) && form.containsKey(menuFormId), "Source inconnue");
            check(menuId.equals(edtMenu) || menuId.equals(resMenu), "Menu inconnu");
            session.place = menuId;
            String items = menuId.equals(edtMenu)
                    ? (planningMenu ? item(planningSubmenu, "Mon planning") : "") + item(roomsSubmenu, "Planning des salles")
                    : item(resultsSubmenu, "Epreuves année en cours");
            Http.send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><partial-response><changes>"
                    + "<update id=\"form:sidebar\"><![CDATA[<ul>" + items + "</ul>]]></update>"
                    + "<update id=\"j_id1:javax.faces.ViewState:0\"><![CDATA[" + newViewState(session) + "]]></update>"
                    + "</changes></partial-response>");
        } else if (path.equals(MAIN)) {
            boolean planning = session.place.equals(edtMenu) && planningMenu && menuId.equals(planningSubmenu);
            check(planning || session.place.equals(resMenu) && menuId.equals(resultsSubmenu), "Sous-menu inconnu");
            session.place = planning ? CHOICE : RESULTS;
            Http.redirect(exchange, session.place);
        } else {
            check(path.equals(CHOICE) && session.place.equals(CHOICE), "Page inattendue");
            check("0".equals(form.get(choiceTable + "_selection")) && form.containsKey(choiceButton), "Choix de planning invalide");
            session.place = PLANNING;
            Http.redirect(exchange, PLANNING);
        }
    }

    private String item(String submenuId, String label) {
        return "<li class=\"ui-menuitem\"><a href=\"#\" onclick=\"PrimeFaces.addSubmitParam('form',{'form:sidebar':'form:sidebar','form:sidebar_menuid':'"
                + submenuId + "'}).submit('form');return false;\">" + label + "</a></li>";
    }

    private void page(HttpExchange exchange, Session session, String path) throws IOException {
        StringBuilder body = new StringBuilder();
        if (path.equals(MAIN)) {
            session.place = MAIN;
            body.append("<div id=\"form:sidebar\"><ul>")
                    .append("<li class=\"ui-menuitem ui-menu-parent ").append(edtMenu).append("\"><a href=\"#\" onclick=\"chargerSousMenu({'form:sidebar_menuid':'").append(edtMenu).append("'})\">Emploi du temps</a></li>")
                    .append("<li class=\"ui-menuitem ui-menu-parent ").append(resMenu).append("\"><a href=\"#\" onclick=\"chargerSousMenu({'form:sidebar_menuid':'").append(resMenu).append("'})\">Mes Résultats</a></li>")
                    .append("</ul></div>");
        } else if (path.equals(CHOICE) && session.place.equals(CHOICE)) {
            body.append("<div id=\"").append(choiceTable).append("\" class=\"ui-datatable ui-widget\"><table><tbody><tr data-rk=\"0\"><td>Mon planning</td></tr></tbody></table></div>")
                    .append("<button id=\"").append(choiceButton).append("\" name=\"").append(choiceButton).append("\" type=\"submit\">Voir planning</button>");
        } else if (path.equals(PLANNING) && session.place.equals(PLANNING)) {
            body.append("<div id=\"").append(schedule).append("\" class=\"schedule\">");
            for (String course : session.user.courses)
                body.append("<div class=\"fc-event\">").append(course).append("</div>");
            body.append("</div>");
        } else if (path.equals(RESULTS) && session.place.equals(RESULTS)) {
            body.append("<table><tbody class=\"ui-datatable-data\">");
            for (Map.Entry<String, String> grade : session.user.grades.entrySet())
                body.append("<tr><td><span class=\"ui-column-title\">Code</span>").append(grade.getKey()).append("</td><td>").append(grade.getValue()).append("</td></tr>");
            body.append("</tbody></table>");
        } else {
            Http.send(exchange, 404, "text/html", "<html><body>Page introuvable</body></html>");
            return;
        }
        Http.send(exchange, 200, "text/html; charset=UTF-8", "<html><head><script type=\"text/javascript\">chargerSousMenu = function(){PrimeFaces.ab({s:\""
                + menuFormId + "\",f:\"form\",u:\"form:sidebar\",pa:arguments[0]});}</script></head><body><form id=\"form\" method=\"post\" action=\"" + path + "\">"
                + body + "<input type=\"hidden\" name=\"javax.faces.ViewState\" id=\"j_id1:javax.faces.ViewState:0\" value=\"" + newViewState(session) + "\"></form></body></html>");
    }

    private String newViewState(Session session) {
        session.viewState = token() + ":" + token();
        return session.viewState;
    }

    private static void check(boolean ok, String message) {
        if (!ok)
            throw new IllegalStateException(message);
    }
}
