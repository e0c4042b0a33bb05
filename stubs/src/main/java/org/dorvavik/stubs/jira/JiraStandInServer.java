/*
 * STAND-IN for the vendor's Jira server and the address that serves its instance data. It keeps
 * issues, comments and attachments in memory while it runs and serves, on localhost:
 *   GET  /jira_instance_data.json         base URL, API version, endpoints and the three tokens,
 *                                         encrypted with the SecureLib key
 *   GET  /rest/api/3/myself               the user of the Basic header
 *   POST /rest/api/3/issue                create an issue from {"fields": ...}, answers its key
 *   GET  /rest/api/3/issue/KEY            one issue with all fields and its attachments
 *   PUT  /rest/api/3/issue/KEY            edit summary, description, issuetype, status,
 *                                         resolution or fixVersions (status and resolution go
 *                                         through transitions on a real server)
 *   POST /rest/api/3/issue/KEY/attachments    multipart upload, needs X-Atlassian-Token: no-check
 *   GET  /rest/api/3/issue/KEY/comment    the comments, bodies as document trees
 *   POST /rest/api/3/issue/KEY/comment    add a comment
 *   POST /rest/api/3/search               issues by "project = P AND (key = A OR key = B)"
 * Every request but the instance data needs "Basic user:token" with one of the tokens (401
 * otherwise). The tokens are made anew at each start. Start: JiraStandInServer PORT
 */
package org.dorvavik.stubs.jira;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one request at a time from in-memory maps that are lost when the process stops, and it
 * checks far fewer of Jira's rules on projects, fields and permissions, as noted below.
 */
public final class JiraStandInServer {

    private static final String API = "/rest/api/3";
    private static final Pattern ISSUE_PATH = Pattern.compile(API + "/issue/([A-Z][A-Z0-9_]*-\\d+)(/comment|/attachments)?");
    private static final Pattern JQL_PROJECT = Pattern.compile("project\\s*=\\s*(\\w+)");
    private static final Pattern JQL_KEY = Pattern.compile("key\\s*=\\s*([A-Z][A-Z0-9_]*-\\d+)");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final String[] EDITABLE_FIELDS = {"summary", "description", "issuetype", "status", "resolution", "fixVersions"};

    private final HttpServer server;
    /**
     * Plain tokens by their instance-data name.
     */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /**
     * Issues by key: {"key", "fields": {...}, "comments": [...], "attachments": [...]}; the
     * description is kept as it was sent, plain text or a document tree.
     */
    private final Map<String, JSONObject> issues = new LinkedHashMap<>();
    private int nextIssueNumber = 1;

    private JiraStandInServer(int port) throws IOException {
        SecureRandom random = new SecureRandom();
        for (String name : new String[]{"default_token", "legacy_token", "demo_token"}) {
            byte[] token = new byte[16];
            random.nextBytes(token);
            tokens.put(name, HexFormat.of().formatHex(token));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on the port, or on a free one for port 0.
     */
    public static JiraStandInServer start(int port) throws IOException {
        JiraStandInServer standIn = new JiraStandInServer(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        JiraStandInServer standIn = start(Integer.parseInt(args[0]));
        System.out.println("Jira stand-in serving " + standIn.getInstanceDataUrl());
        standIn.tokens.forEach((name, token) -> System.out.println(name + ": " + token));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getInstanceDataUrl() {
        return "http://localhost:" + getPort() + "/jira_instance_data.json";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        Object answer;
        try {
            Matcher issuePath = ISSUE_PATH.matcher(path);
            String user = authenticatedUser(exchange);
            if (method.equals("GET") && path.equals("/jira_instance_data.json")) {
                status = 200;
                answer = instanceData();
            } else if (user == null) {
                status = 401;
                answer = errors("You are not authenticated. Authentication required to perform this operation.");
            } else if (method.equals("GET") && path.equals(API + "/myself")) {
                status = 200;
                answer = new JSONObject().put("name", user).put("emailAddress", user).put("displayName", user).put("active", true);
            } else if (method.equals("POST") && (path.equals(API + "/issue") || path.equals(API + "/issue/"))) {
                answer = createIssue(new JSONObject(text(body)).getJSONObject("fields"));
                status = 201;
            } else if (method.equals("POST") && path.equals(API + "/search")) {
                status = 200;
                answer = search(new JSONObject(text(body)));
            } else if (issuePath.matches() && issues.containsKey(issuePath.group(1))) {
                JSONObject issue = issues.get(issuePath.group(1));
                String part = method + " " + (issuePath.group(2) == null ? "" : issuePath.group(2));
                switch (part) {
                    case "GET ":
                        status = 200;
                        answer = issueView(issue, null);
                        ((JSONObject) answer).getJSONObject("fields").put("attachment", issue.getJSONArray("attachments"));
                        break;
                    case "PUT ":
                        editIssue(issue, new JSONObject(text(body)).getJSONObject("fields"));
                        status = 204;
                        answer = null;
                        break;
                    case "GET /comment":
                        status = 200;
                        JSONArray comments = issue.getJSONArray("comments");
                        answer = new JSONObject().put("startAt", 0).put("maxResults", comments.length()).put("total", comments.length()).put("comments", comments);
                        break;
                    case "POST /comment":
                        status = 201;
                        answer = addComment(issue, user, new JSONObject(text(body)).get("body"));
                        break;
                    case "POST /attachments":
                        JSONObject attachment = attach(issue, exchange, body);
                        status = attachment == null ? 403 : 200;
                        answer = attachment == null ? errors("XSRF check failed") : new JSONArray().put(attachment);
                        break;
                    default:
                        status = 405;
                        answer = errors("Method not allowed");
                }
            } else if (issuePath.matches()) {
                status = 404;
                answer = errors("Issue does not exist or you do not have permission to see it.");
            } else {
                status = 404;
                answer = errors("Not found: " + path);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            status = 400;
            answer = errors(ex.getMessage());
        }
        System.out.println(method + " " + path + " -> " + status);
        byte[] response = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static JSONObject errors(String message) {
        return new JSONObject().put("errorMessages", new JSONArray().put(message)).put("errors", new JSONObject());
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(TIME_FORMAT);
    }

    /**
     * @return the user of a Basic header whose token is one of this server's, else null
     */
    private String authenticatedUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String userToken;
        try {
            userToken = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        int colon = userToken.indexOf(':');
        // Any user name is accepted with any of the three tokens, whereas real Jira only accepts
        // an API token together with the account it belongs to.
        return colon > 0 && tokens.containsValue(userToken.substring(colon + 1)) ? userToken.substring(0, colon) : null;
    }

    private JSONObject instanceData() {
        JSONObject encryptedTokens = new JSONObject();
        tokens.forEach((name, token) -> encryptedTokens.put(name, encrypt(token)));
        return new JSONObject()
                .put("jira_base_url", "http://localhost:" + getPort() + "/rest/api/")
                .put("api_version", 3)
                .put("endpoints", new JSONArray().put(new JSONObject().put("issue", "/issue/").put("search", "/search").put("myself", "/myself")))
                .put("jira_token", new JSONArray().put(encryptedTokens));
    }

    /**
     * Encrypts as the program decrypts: AES with the first 32 bytes of the SecureLib key.
     */
    private static String encrypt(String token) {
        try (InputStream in = JiraStandInServer.class.getResourceAsStream("/org/dorvavik/securecore/securelib.properties")) {
            Properties secureLib = new Properties();
            secureLib.load(in);
            byte[] key = secureLib.getProperty("KEY_LICENSE_KEY").getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private JSONObject createIssue(JSONObject fields) {
        // The project key is never checked against known projects, while real Jira rejects an
        // unknown project with 400.
        String project = fields.getJSONObject("project").getString("key");
        String summary = fields.getString("summary");
        if (summary.isEmpty()) {
            throw new IllegalArgumentException("You must specify a summary of the issue.");
        }
        // Keys come from one counter shared by all projects (A-1, then B-2), whereas real Jira
        // numbers each project's issues separately.
        String key = project + "-" + nextIssueNumber++;
        String now = now();
        JSONObject stored = new JSONObject()
                .put("summary", summary)
                .put("description", fields.optString("description", ""))
                .put("issuetype", new JSONObject().put("name", fields.getJSONObject("issuetype").getString("name")))
                .put("status", new JSONObject().put("name", "To Do"))
                .put("resolution", JSONObject.NULL)
                .put("fixVersions", new JSONArray())
                .put("versions", fields.optJSONArray("versions", new JSONArray()))
                .put("created", now)
                .put("updated", now);
        // Fields other than those above and customfield_ ones, such as labels or priority, are
        // dropped silently, while real Jira stores them or rejects them.
        for (String name : fields.keySet()) {
            if (name.startsWith("customfield_")) {
                stored.put(name, fields.get(name));
            }
        }
        issues.put(key, new JSONObject().put("key", key).put("fields", stored)
                .put("comments", new JSONArray()).put("attachments", new JSONArray()));
        return new JSONObject().put("id", String.valueOf(nextIssueNumber + 9999)).put("key", key)
                .put("self", "http://localhost:" + getPort() + API + "/issue/" + key);
    }

    private static void editIssue(JSONObject issue, JSONObject fields) {
        JSONObject stored = issue.getJSONObject("fields");
        // Fields outside this list are ignored without an error, whereas real Jira answers 400 for
        // a field it cannot set.
        for (String name : EDITABLE_FIELDS) {
            if (fields.has(name)) {
                stored.put(name, fields.get(name));
            }
        }
        stored.put("updated", now());
    }

    private static JSONObject addComment(JSONObject issue, String user, Object body) {
        String now = now();
        JSONObject comment = new JSONObject()
                .put("id", String.valueOf(issue.getJSONArray("comments").length() + 1))
                .put("author", new JSONObject().put("name", user).put("displayName", user))
                .put("body", document(body))
                .put("created", now)
                .put("updated", now);
        issue.getJSONArray("comments").put(comment);
        issue.getJSONObject("fields").put("updated", now);
        return comment;
    }

    /**
     * Keeps the part named "file" of a multipart body; null when the XSRF header is missing.
     */
    private static JSONObject attach(JSONObject issue, HttpExchange exchange, byte[] body) {
        if (!"no-check".equals(exchange.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
            return null;
        }
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new IllegalArgumentException("No multipart boundary");
        }
        String delimiter = "--" + boundary.group(1);
        String multipart = new String(body, StandardCharsets.ISO_8859_1);
        // The delimiter stands on a line of its own: at the start of the body or after a CRLF.
        int delimiterAt = ("\r\n" + multipart).indexOf("\r\n" + delimiter + "\r\n");
        int partStart = delimiterAt + delimiter.length() + 2;
        int contentStart = multipart.indexOf("\r\n\r\n", partStart) + 4;
        int contentEnd = multipart.indexOf("\r\n" + delimiter, contentStart);
        Matcher fileName = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(multipart.substring(partStart, Math.max(partStart, contentStart)));
        if (delimiterAt < 0 || contentStart < 4 || contentEnd < 0 || !fileName.find()) {
            throw new IllegalArgumentException("No file part in the multipart body");
        }
        byte[] content = multipart.substring(contentStart, contentEnd).getBytes(StandardCharsets.ISO_8859_1);
        JSONObject attachment = new JSONObject().put("filename", fileName.group(1)).put("size", content.length)
                .put("content", Base64.getEncoder().encodeToString(content)).put("created", now());
        issue.getJSONArray("attachments").put(attachment);
        return attachment;
    }

    private JSONObject search(JSONObject request) {
        String jql = request.getString("jql");
        Matcher project = JQL_PROJECT.matcher(jql);
        if (!project.find()) {
            throw new IllegalArgumentException("The JQL names no project: " + jql);
        }
        JSONArray requestedFields = request.optJSONArray("fields", new JSONArray());
        int maxResults = request.optInt("maxResults", 50);
        JSONArray found = new JSONArray();
        Matcher key = JQL_KEY.matcher(jql);
        // Only the project and the key = clauses are read from the JQL and every other clause is
        // ignored, unlike real Jira, which runs the whole query; total also counts only the
        // returned issues, capped at maxResults.
        while (key.find() && found.length() < maxResults) {
            JSONObject issue = issues.get(key.group(1));
            if (issue != null && key.group(1).startsWith(project.group(1) + "-")) {
                found.put(new JSONObject().put("key", issue.getString("key")).put("fields", issueView(issue, requestedFields)));
            }
        }
        return new JSONObject().put("startAt", 0).put("maxResults", maxResults).put("total", found.length()).put("issues", found);
    }

    /**
     * @return the requested fields of the issue, all for null, the description as a document
     */
    private static JSONObject issueView(JSONObject issue, JSONArray requestedFields) {
        JSONObject stored = issue.getJSONObject("fields");
        JSONObject view = new JSONObject();
        for (String name : stored.keySet()) {
            if (requestedFields == null || requestedFields.toList().contains(name)) {
                view.put(name, name.equals("description") ? document(stored.get(name)) : stored.get(name));
            }
        }
        return requestedFields == null ? new JSONObject().put("key", issue.getString("key")).put("fields", view) : view;
    }

    /**
     * @return a document tree as it is, or one with a paragraph per line of a plain text
     */
    private static JSONObject document(Object text) {
        if (text instanceof JSONObject) {
            return (JSONObject) text;
        }
        JSONArray paragraphs = new JSONArray();
        for (String line : text.toString().split("\n", -1)) {
            JSONArray content = new JSONArray();
            if (!line.isEmpty()) {
                content.put(new JSONObject().put("type", "text").put("text", line));
            }
            paragraphs.put(new JSONObject().put("type", "paragraph").put("content", content));
        }
        return new JSONObject().put("type", "doc").put("version", 1).put("content", paragraphs);
    }
}
