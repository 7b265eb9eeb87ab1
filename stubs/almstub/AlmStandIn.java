/*
 * STAND-IN for the HP ALM (Quality Center) server, which cannot be had on these machines. It serves,
 * on this machine only, the REST calls that QCClient makes, on the users, domains, projects, field
 * definitions and entities of an XML data file (alm-data.xml beside it). Changes live in memory for
 * the life of the process. JDK only.
 *
 * Start: java stubs/almstub/AlmStandIn.java <port> <data file>; the base URL is then
 * http://localhost:<port>/qcbin, and tests start it in-process with new AlmStandIn(file).start(0).
 *
 * Protocol. Every call but sign-in needs the session cookie QCSession that sign-in sets; 401 without.
 *   GET  /qcbin/authentication-point/authenticate  HTTP Basic credentials; 401 when refused
 *   GET  /qcbin/authentication-point/logout        ends the session
 *   GET  /qcbin/rest/domains                       <Domains><Domain Name="…"/>…</Domains>
 *   GET  /qcbin/rest/domains/{d}/projects          <Projects><Project Name="…"/>…</Projects>
 * Below P = /qcbin/rest/domains/{d}/projects/{p}; entity = requirement, test or test-folder, and its
 * collection is the plural: requirements, tests, test-folders.
 *   GET  P/customization/entities/{entity}/fields  <Fields><Field Name="id" Label="Req ID"><Editable>false</Editable></Field>…</Fields>
 *   GET  P/customization/permissions/{entity}/{action}  <Permission>true|false</Permission>; action Create, Modify or Delete
 *   GET  P/{collection}?query={parent-id[N]}        <Entities><Entity Type="…"><Fields><Field Name="id"><Value>5</Value></Field>…</Fields></Entity>…</Entities>
 *   GET  P/{collection}/{id}                        <Entity …>
 *   POST P/{collection}                             body <Entity>: creates it with the next free id, answers the created <Entity>
 *   PUT  P/{collection}/{id}                        body <Entity> with the changed fields, answers the changed <Entity>
 *   DELETE P/{collection}/{id}
 *   POST P/{collection}/{id}/lock, DELETE P/{collection}/{id}/lock   lock and unlock for the session
 * Refusals: 403 without the user's right (Create, Modify, Delete), 400 for an unknown or, on PUT,
 * not editable field, 423 while another session holds the entity's lock, 404 for what is not there.
 */
package almstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlmStandIn {

    private static final Pattern COOKIE = Pattern.compile("QCSession=([\\w-]+)");
    private static final Pattern QUERY = Pattern.compile("\\{([\\w-]+)\\[([^\\]]*)\\]\\}");

    private final Element data;
    /** session cookie value to user element */
    private final Map<String, Element> sessions = new HashMap<>();
    /** locked entity to the session that holds its lock */
    private final Map<Element, String> locks = new HashMap<>();
    private HttpServer server;

    public AlmStandIn(String dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataFile)).getDocumentElement();
    }

    public static void main(String[] args) throws Exception {
        int port = new AlmStandIn(args[1]).start(Integer.parseInt(args[0]));
        System.out.println("ALM stand-in serving http://localhost:" + port + "/qcbin");
    }

    /** Serves on the loopback address; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        // answers go out at once, not held back for the client's delayed acknowledgement
        System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/qcbin/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A refused call and its HTTP status. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "<Error>" + escape(refusal.getMessage()) + "</Error>";
        } catch (Exception e) {
            status = 500;
            answer = "<Error>" + escape(String.valueOf(e)) + "</Error>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        List<String> path = Arrays.asList(exchange.getRequestURI().getPath().substring("/qcbin/".length()).split("/"));
        if (path.equals(List.of("authentication-point", "authenticate"))) {
            return signIn(exchange);
        }
        String session = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            Matcher matcher = COOKIE.matcher(cookie);
            if (matcher.find())
                session = matcher.group(1);
        }
        Element user = sessions.get(session);
        if (user == null)
            throw new Refusal(401, "Not signed in");
        if (path.equals(List.of("authentication-point", "logout"))) {
            sessions.remove(session);
            return "";
        }
        if (path.size() < 2 || !path.subList(0, 2).equals(List.of("rest", "domains")))
            throw new Refusal(404, "Unknown resource");
        if (path.size() == 2)
            return list("Domains", "Domain", children(data, "domain"));
        Element domain = named(data, "domain", path.get(2));
        if (path.size() == 4 && path.get(3).equals("projects"))
            return list("Projects", "Project", children(domain, "project"));
        if (path.size() < 6 || !path.get(3).equals("projects"))
            throw new Refusal(404, "Unknown resource");
        Element project = named(domain, "project", path.get(4));
        List<String> rest = path.subList(5, path.size());
        if (rest.size() == 4 && rest.get(0).equals("customization"))
            return customization(project, user, rest.get(1), rest.get(2), rest.get(3));
        String type = rest.get(0).replaceFirst("s$", "");
        if (children(project, "field").stream().noneMatch(field -> field.getAttribute("entity").equals(type)))
            throw new Refusal(404, "Unknown collection " + rest.get(0));
        if (rest.size() == 1 && method.equals("GET"))
            return query(project, type, exchange.getRequestURI().getQuery());
        if (rest.size() == 1 && method.equals("POST"))
            return create(project, type, user, exchange.getRequestBody());
        if (rest.size() == 1 || rest.size() > 3 || rest.size() == 3 && !rest.get(2).equals("lock"))
            throw new Refusal(404, "Unknown resource");
        Element entity = children(project, type).stream().filter(e -> e.getAttribute("id").equals(rest.get(1)))
                .findFirst().orElseThrow(() -> new Refusal(404, "No " + type + " " + rest.get(1)));
        if (rest.size() == 2 && method.equals("GET"))
            return toXml(project, entity);
        String holder = locks.get(entity);
        if (holder != null && !holder.equals(session))
            throw new Refusal(423, type + " " + rest.get(1) + " is locked by another session");
        if (rest.size() == 3 && method.equals("POST")) {
            locks.put(entity, session);
            return "";
        }
        if (rest.size() == 3 && method.equals("DELETE")) {
            locks.remove(entity);
            return "";
        }
        if (rest.size() == 2 && method.equals("PUT")) {
            checkRight(user, "modify", type);
            Map<String, String> fields = readFields(project, type, exchange.getRequestBody());
            for (String name : fields.keySet())
                if (!field(project, type, name).getAttribute("editable").equals("true"))
                    throw new Refusal(400, "Field " + name + " is not editable");
            fields.forEach(entity::setAttribute);
            return toXml(project, entity);
        }
        if (rest.size() == 3 || !method.equals("DELETE"))
            throw new Refusal(405, "Method " + method + " not allowed");
        checkRight(user, "delete", type);
        project.removeChild(entity);
        locks.remove(entity);
        return "";
    }

    private String signIn(HttpExchange exchange) throws Refusal {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic "))
            throw new Refusal(401, "Credentials needed");
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        for (Element user : children(data, "user")) {
            if (user.getAttribute("name").equals(credentials[0]) && credentials.length == 2
                    && user.getAttribute("password").equals(credentials[1])) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, user);
                exchange.getResponseHeaders().add("Set-Cookie", "QCSession=" + session + "; Path=/qcbin");
                return "";
            }
        }
        throw new Refusal(401, "Wrong user name or password");
    }

    private String customization(Element project, Element user, String kind, String type, String last) throws Refusal {
        if (kind.equals("permissions")) {
            return "<Permission>" + may(user, last.toLowerCase(), type) + "</Permission>";
        }
        if (!kind.equals("entities") || !last.equals("fields"))
            throw new Refusal(404, "Unknown resource");
        StringBuilder xml = new StringBuilder("<Fields>");
        for (Element field : children(project, "field")) {
            if (field.getAttribute("entity").equals(type))
                xml.append("<Field Name=\"").append(escape(field.getAttribute("name"))).append("\" Label=\"")
                        .append(escape(field.getAttribute("label"))).append("\"><Editable>")
                        .append(field.getAttribute("editable").equals("true")).append("</Editable></Field>");
        }
        return xml.append("</Fields>").toString();
    }

    /** The entities of the type, filtered by {field[value]} when a query is given. */
    private String query(Element project, String type, String query) {
        Matcher filter = QUERY.matcher(query == null ? "" : query);
        boolean filtered = filter.find();
        StringBuilder xml = new StringBuilder("<Entities>");
        for (Element entity : children(project, type)) {
            if (!filtered || entity.getAttribute(filter.group(1)).equals(filter.group(2)))
                xml.append(toXml(project, entity));
        }
        return xml.append("</Entities>").toString();
    }

    private String create(Element project, String type, Element user, InputStream body) throws Exception {
        checkRight(user, "create", type);
        Map<String, String> fields = readFields(project, type, body);
        int id = 1 + children(project, type).stream().mapToInt(e -> Integer.parseInt(e.getAttribute("id"))).max().orElse(0);
        Element entity = data.getOwnerDocument().createElement(type);
        fields.forEach(entity::setAttribute);
        entity.setAttribute("id", String.valueOf(id));
        project.appendChild(entity);
        return toXml(project, entity);
    }

    /** Whether the user's attribute for the action (create, modify, delete) lists the type. */
    private static boolean may(Element user, String action, String type) {
        return Arrays.asList(user.getAttribute(action).split(" ")).contains(type);
    }

    private static void checkRight(Element user, String action, String type) throws Refusal {
        if (!may(user, action, type))
            throw new Refusal(403, user.getAttribute("name") + " may not " + action + " a " + type);
    }

    /** The fields of an <Entity> body, each one known for the type. */
    private Map<String, String> readFields(Element project, String type, InputStream body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(body)
                .getElementsByTagName("Field");
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = ((Element) nodes.item(i)).getAttribute("Name");
            field(project, type, name);
            fields.put(name, nodes.item(i).getTextContent());
        }
        return fields;
    }

    private static Element field(Element project, String type, String name) throws Refusal {
        for (Element field : children(project, "field")) {
            if (field.getAttribute("entity").equals(type) && field.getAttribute("name").equals(name))
                return field;
        }
        throw new Refusal(400, "Unknown field " + name + " of " + type);
    }

    private static String toXml(Element project, Element entity) {
        StringBuilder xml = new StringBuilder("<Entity Type=\"" + entity.getTagName() + "\"><Fields>");
        for (Element field : children(project, "field")) {
            String name = field.getAttribute("name");
            if (field.getAttribute("entity").equals(entity.getTagName()) && entity.hasAttribute(name))
                xml.append("<Field Name=\"").append(escape(name)).append("\"><Value>")
                        .append(escape(entity.getAttribute(name))).append("</Value></Field>");
        }
        return xml.append("</Fields></Entity>").toString();
    }

    private static String list(String listTag, String tag, List<Element> elements) {
        StringBuilder xml = new StringBuilder("<" + listTag + ">");
        for (Element element : elements)
            xml.append("<").append(tag).append(" Name=\"").append(escape(element.getAttribute("name"))).append("\"/>");
        return xml.append("</").append(listTag).append(">").toString();
    }

    private static Element named(Element parent, String tag, String name) throws Refusal {
        return children(parent, tag).stream().filter(e -> e.getAttribute("name").equals(name)).findFirst()
                .orElseThrow(() -> new Refusal(404, "No " + tag + " " + name));
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getTagName().equals(tag))
                children.add((Element) node);
        }
        return children;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
