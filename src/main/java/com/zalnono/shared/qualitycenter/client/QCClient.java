/*
 * Talks to a REST server of requirements, tests and test folders over HTTP/1.1, using
 * java.net.http and DOM parsing. setServer, setUserName and setPassword must be called before
 * login, which sends Basic credentials. The shared CookieManager keeps the session cookie so later
 * calls are authenticated. Reads go through read, which throws on any status other than 200, while
 * writes go through call, which turns the status into a boolean. Tree queries walk parent-id
 * queries breadth first, and created entities are also copied under their field labels.
 */
package com.zalnono.shared.qualitycenter.client;

import com.zalnono.shared.qualitycenter.model.Folder;
import com.zalnono.shared.qualitycenter.model.QCEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the REST interface of an HP ALM (Quality Center) server. The server is given by its
 * base URL, such as http://localhost:8080/qcbin. Signing in opens a session, kept as a cookie, that
 * every later call carries. The calls and their XML are listed at the top of the ALM stand-in,
 * stubs/almstub/AlmStandIn.java.
 */
public class QCClient {

	/**
	 * One client serves this object's whole life; its CookieManager stores the session cookie from
	 * login, so replacing the client or its cookie handler would drop the session.
	 */
	private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.cookieHandler(new CookieManager()).build();
	private String server;
	private String userName;
	private String password;
	private boolean loggedIn;

	public void setServer(String server) {
		// Trailing slashes are stripped so that joining with paths that start with '/' yields a
		// single slash; a value ending in 'qcbin//' ends in 'qcbin'.
		this.server = server.replaceAll("/+$", "");
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Signs in with the user name and password; refused credentials leave isLoggedIn() false.
	 */
	public void login() throws QualityCenterException {
		// Basic scheme: user and password are joined by a colon, encoded as UTF-8, then as Base64;
		// a null user or password becomes the text null.
		String credentials = Base64.getEncoder()
				.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		// Only status 200 counts as signed in; any other status leaves loggedIn false without
		// throwing, while an unreachable server throws from send.
		loggedIn = send("GET", "/authentication-point/authenticate", null, "Authorization",
				"Basic " + credentials).statusCode() == 200;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void disconnect() throws QualityCenterException {
		// The flag is cleared before the request, so it stays false even when the logout call
		// throws.
		loggedIn = false;
		send("GET", "/authentication-point/logout", null);
	}

	public String[] getDomains() throws QualityCenterException {
		// Returns the Name attribute of every Domain element at any depth in the answer.
		return names(read("/rest/domains"), "Domain");
	}

	public String[] getProjects(String domain) throws QualityCenterException {
		return names(read("/rest/domains/" + encode(domain) + "/projects"), "Project");
	}

	public Map<String, String> getRequirementFieldNames(String domain, String project)
			throws QualityCenterException {
		return getFieldNames(domain, project, "requirement");
	}

	public Map<String, String> getTestFieldNames(String domain, String project) throws QualityCenterException {
		return getFieldNames(domain, project, "test");
	}

	public Map<String, String> getTestFolderFieldNames(String domain, String project)
			throws QualityCenterException {
		return getFieldNames(domain, project, "test-folder");
	}

	/**
	 * Field name to label.
	 */
	private Map<String, String> getFieldNames(String domain, String project, String entity)
			throws QualityCenterException {
		Map<String, String> labels = new HashMap<String, String>();
		for (Element field : elements(readFields(domain, project, entity), "Field")) {
			// A field listed twice keeps the label of the later element, since put overwrites.
			labels.put(field.getAttribute("Name"), field.getAttribute("Label"));
		}
		return labels;
	}

	/**
	 * Field name to whether the field can be changed.
	 */
	public Map<String, Boolean> getFieldEditProp(String domain, String project, String entity)
			throws QualityCenterException {
		Map<String, Boolean> editable = new HashMap<String, Boolean>();
		for (Element field : elements(readFields(domain, project, entity), "Field")) {
			// Boolean.valueOf gives false for a missing Editable (null) and for any text other
			// than true, ignoring case.
			editable.put(field.getAttribute("Name"), Boolean.valueOf(text(field, "Editable")));
		}
		return editable;
	}

	private Element readFields(String domain, String project, String entity) throws QualityCenterException {
		return read(projectPath(domain, project) + "/customization/entities/" + entity + "/fields");
	}

	/**
	 * Whether the signed-in user may do action (Create, Modify, Delete) on entities of this type.
	 */
	public boolean getPermissions(String domain, String project, String entity, String action)
			throws QualityCenterException {
		// The whole body text is trimmed and parsed, so only true, in any case, grants the action;
		// any other text, including an empty body, means false.
		return Boolean.parseBoolean(read(projectPath(domain, project) + "/customization/permissions/" + entity
				+ "/" + action).getTextContent().trim());
	}

	/**
	 * Every requirement below requirement superID, at any depth.
	 */
	public List<QCEntity> getRequirements(IProgressMonitor monitor, String domain, String project, int superID)
			throws QualityCenterException {
		return getEntitiesBelow(monitor, domain, project, superID, "requirement");
	}

	/**
	 * Every test folder and test below test folder superID, at any depth.
	 */
	public List<QCEntity> getTestFoldersWithTests(IProgressMonitor monitor, String domain, String project,
			int superID) throws QualityCenterException {
		return getEntitiesBelow(monitor, domain, project, superID, "test-folder", "test");
	}

	/**
	 * Walks the tree of the first type breadth first; entities of the other types are leaves.
	 */
	private List<QCEntity> getEntitiesBelow(IProgressMonitor monitor, String domain, String project, int superID,
			String... types) throws QualityCenterException {
		List<QCEntity> entities = new ArrayList<QCEntity>();
		Deque<String> parents = new ArrayDeque<String>();
		parents.add(String.valueOf(superID));
		// The total is UNKNOWN because the tree size is not known in advance; each dequeued parent
		// reports one unit.
		monitor.beginTask("Reading " + types[0] + " " + superID, IProgressMonitor.UNKNOWN);
		while (!parents.isEmpty()) {
			// poll takes from the head and add appends at the tail, so parents are handled level
			// by level; for superID 5 with children 7 and 8, 5 is queried first, then 7, then 8.
			String parentID = parents.poll();
			for (String type : types) {
				// Each parent is queried once per type, so for test folders one request reads
				// child folders and another reads tests.
				for (QCEntity entity : getChildren(domain, project, type, parentID)) {
					entities.add(entity);
					// Only entities of the first type are queued as parents, so entities of the
					// other types are collected but never queried for children.
					if (type.equals(types[0]))
						parents.add(entity.getAttribute("id"));
				}
			}
			monitor.worked(1);
		}
		monitor.done();
		return entities;
	}

	private List<QCEntity> getChildren(String domain, String project, String type, String parentID)
			throws QualityCenterException {
		List<QCEntity> children = new ArrayList<QCEntity>();
		// The filter parent-id[parentID] in braces is URL-encoded into the query, and every Entity
		// element in the answer becomes one child.
		for (Element entity : elements(read(entityPath(domain, project, type, null) + "?query="
				+ encode("{parent-id[" + parentID + "]}")), "Entity")) {
			children.add(toEntity(entity));
		}
		return children;
	}

	/**
	 * The requirements root, requirement 0, with its folders (type-id 1) below it.
	 */
	public List<Folder> getRequirementFolderStructure(String domain, String project)
			throws QualityCenterException {
		return getFolderStructure(domain, project, "requirement", "0");
	}

	/**
	 * The test plan root, test folder 2, with its folders below it.
	 */
	public List<Folder> getTestFolderStructure(String domain, String project) throws QualityCenterException {
		return getFolderStructure(domain, project, "test-folder", "2");
	}

	private List<Folder> getFolderStructure(String domain, String project, String type, String rootID)
			throws QualityCenterException {
		List<Folder> folders = new ArrayList<Folder>();
		// The root is read by ID and converted first, and toFolder then recurses into its
		// children, so the list holds exactly one tree.
		folders.add(toFolder(domain, project, toEntity(read(entityPath(domain, project, type, rootID)))));
		return folders;
	}

	private Folder toFolder(String domain, String project, QCEntity entity) throws QualityCenterException {
		Folder folder = new Folder(entity.getAttribute("name"), Integer.parseInt(entity.getAttribute("id")),
				entity.getName());
		// Children are fetched with the parent's own type from getName, so a requirement is
		// searched among requirements and a test folder among test folders.
		for (QCEntity child : getChildren(domain, project, entity.getName(), entity.getAttribute("id"))) {
			// Only children that pass this check recurse; the others are fetched but dropped. Each
			// kept child costs another request, so the depth of the tree drives the number of
			// calls.
			if ("test-folder".equals(child.getName()) || "1".equals(child.getAttribute("type-id")))
				folder.getChildren().add(toFolder(domain, project, child));
		}
		return folder;
	}

	public boolean deleteRequirement(String domain, String project, String id) throws QualityCenterException {
		return call("DELETE", entityPath(domain, project, "requirement", id), null);
	}

	public boolean deleteTest(String domain, String project, String id) throws QualityCenterException {
		return call("DELETE", entityPath(domain, project, "test", id), null);
	}

	public boolean deleteTestFolder(String domain, String project, String id) throws QualityCenterException {
		return call("DELETE", entityPath(domain, project, "test-folder", id), null);
	}

	public boolean setRequirementAttribute(String domain, String project, String id, String fieldName,
			String value) throws QualityCenterException {
		return call("PUT", entityPath(domain, project, "requirement", id), toXml("requirement", fieldName, value));
	}

	public boolean setTestAttribute(String domain, String project, String id, String fieldName, String value)
			throws QualityCenterException {
		return call("PUT", entityPath(domain, project, "test", id), toXml("test", fieldName, value));
	}

	public boolean setTestFolderAttribute(String domain, String project, String id, String fieldName,
			String value) throws QualityCenterException {
		return call("PUT", entityPath(domain, project, "test-folder", id), toXml("test-folder", fieldName, value));
	}

	public QCEntity addRequirementByParentID(String name, String domain, String project, String parentID)
			throws QualityCenterException {
		return add(domain, project, "requirement", name, parentID);
	}

	public QCEntity addTestbyParentID(String name, String domain, String project, String parentID)
			throws QualityCenterException {
		return add(domain, project, "test", name, parentID);
	}

	/**
	 * The created entity as the server answered, each field under its name and under its label;
	 * null when the server refused.
	 */
	private QCEntity add(String domain, String project, String type, String name, String parentID)
			throws QualityCenterException {
		HttpResponse<byte[]> response = send("POST", entityPath(domain, project, type, null),
				toXml(type, "name", name, "parent-id", parentID));
		// Any status of 300 or more means refused and gives null, not an exception as in read.
		if (response.statusCode() >= 300)
			return null;
		QCEntity entity = toEntity(parse(response));
		// This extra request can throw, so the entity may already exist on the server even when
		// add throws.
		Map<String, String> labels = getFieldNames(domain, project, type);
		// Iterating a copy lets setAttribute add label keys without changing the map being walked;
		// a field user-01 whose label is Priority ends up under both keys with the same value.
		for (Map.Entry<String, String> field : new ArrayList<>(entity.getAttributes().entrySet())) {
			if (labels.containsKey(field.getKey()))
				entity.setAttribute(labels.get(field.getKey()), field.getValue());
		}
		return entity;
	}

	/**
	 * Locks every entity (type from getName(), id from "id"); true only when all are locked.
	 */
	public boolean lockEntities(List<QCEntity> entities, String domain, String project)
			throws QualityCenterException {
		boolean locked = true;
		for (QCEntity entity : entities) {
			// Every entity is tried even after one fails, because &= does not short-circuit; locks
			// already taken stay held when the result is false.
			locked &= call("POST", entityPath(domain, project, entity.getName(), entity.getAttribute("id")) + "/lock",
					null);
		}
		return locked;
	}

	public void removeLocksFromEntities(List<QCEntity> entities, String domain, String project)
			throws QualityCenterException {
		for (QCEntity entity : entities) {
			// Refusals are ignored here, since call's boolean is dropped; an exception comes only
			// when the server cannot be reached.
			call("DELETE", entityPath(domain, project, entity.getName(), entity.getAttribute("id")) + "/lock", null);
		}
	}

	private String projectPath(String domain, String project) {
		return "/rest/domains/" + encode(domain) + "/projects/" + encode(project);
	}

	/**
	 * The collection of a type (requirement gives requirements), and the entity id in it if given.
	 */
	private String entityPath(String domain, String project, String type, String id) {
		// The plural is formed by appending s, so test-folder with id 12 gives /test-folders/12; a
		// null id gives the collection path used for queries and POST.
		return projectPath(domain, project) + "/" + type + "s" + (id == null ? "" : "/" + encode(id));
	}

	private static String encode(String value) {
		// URLEncoder produces form encoding, in which a space is +; replacing + with %20 makes the
		// result fit a path, and a literal + was already encoded as %2B, so only spaces change.
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * An entity with the given field names and values, in the server's XML.
	 */
	private static String toXml(String type, String... fieldsAndValues) {
		StringBuilder xml = new StringBuilder("<Entity Type=\"" + type + "\"><Fields>");
		// Arguments are read as name and value pairs, so callers must pass an even count or the
		// read at i + 1 runs past the array.
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			xml.append("<Field Name=\"").append(escape(fieldsAndValues[i])).append("\"><Value>")
					.append(escape(fieldsAndValues[i + 1])).append("</Value></Field>");
		}
		return xml.append("</Fields></Entity>").toString();
	}

	private static String escape(String text) {
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped twice; a<b becomes a&lt;b, not a&amp;lt;b.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static QCEntity toEntity(Element element) {
		QCEntity entity = new QCEntity(element.getAttribute("Type"));
		for (Element field : elements(element, "Field")) {
			// getElementsByTagName searches all descendants and text takes the first Value, so a
			// field with no Value is stored as null.
			entity.setAttribute(field.getAttribute("Name"), text(field, "Value"));
		}
		return entity;
	}

	private static String[] names(Element list, String tag) {
		return elements(list, tag).stream().map(element -> element.getAttribute("Name")).toArray(String[]::new);
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Gives null when no such descendant exists; otherwise gives the joined text of the first
		// one in document order.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * True when the server did what was asked, false when it refused.
	 */
	private boolean call(String method, String path, String body) throws QualityCenterException {
		// Statuses below 300 count as success, so 2xx passes and redirect, client and server
		// errors return false.
		return send(method, path, body).statusCode() < 300;
	}

	/**
	 * The root element of the server's answer to a GET; a refusal throws.
	 */
	private Element read(String path) throws QualityCenterException {
		HttpResponse<byte[]> response = send("GET", path, null);
		// Only exactly 200 is accepted, so even 204 No Content throws.
		if (response.statusCode() != 200)
			throw new QualityCenterException("HP ALM answered " + response.statusCode() + " to " + path, null);
		return parse(response);
	}

	private Element parse(HttpResponse<byte[]> response) throws QualityCenterException {
		try {
			// A new factory with default settings is built for each answer; any parse or I/O
			// failure becomes QualityCenterException with the cause kept.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(response.body()));
			return document.getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new QualityCenterException("Unreadable answer from HP ALM: " + e.getMessage(), e);
		}
	}

	private HttpResponse<byte[]> send(String method, String path, String body, String... headers)
			throws QualityCenterException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server + path)).method(method,
				body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		// Headers come as name and value pairs, as HttpRequest.Builder.headers expects; only login
		// passes any.
		if (headers.length > 0)
			request.headers(headers);
		try {
			return http.send(request.build(), BodyHandlers.ofByteArray());
		} catch (IOException e) {
			throw new QualityCenterException("HP ALM at " + server + " cannot be reached: " + e, e);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers further up can still see that the thread
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new QualityCenterException("Interrupted while calling HP ALM at " + server, e);
		}
	}
}
