/*
 * Starts the Jira stand-in on a free port before JiraConnectionManager loads its instance data,
 * and reads what arrived there. Each test class runs in its own JVM (see the surefire setting).
 */
package org.dorvavik.reporting.jira;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.dorvavik.stubs.jira.JiraStandInServer;
import org.json.JSONObject;

public final class JiraStandInSupport {

    private static JiraStandInServer server;

    private JiraStandInSupport() {
    }

    /**
     * Starts the stand-in once and forgets the own issues and their saved copies of earlier runs.
     */
    public static synchronized JiraStandInServer start() throws IOException, BackingStoreException {
        if (server == null) {
            Preferences.userRoot().node("org/dorvavik").removeNode();
            server = JiraStandInServer.start(0);
            System.setProperty("dorvavik.jira.instanceDataUrl", server.getInstanceDataUrl());
        }
        return server;
    }

    /**
     * Sends a request with the program's own Authorization header.
     *
     * @return the answer's JSON, or null for an empty answer
     */
    public static JSONObject request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create("http://localhost:" + server.getPort() + "/rest/api/3/" + path).toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", JiraConnectionManager.getInstance().getTokenAuthentication());
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() >= 300) {
            throw new IOException(method + " " + path + " answered " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return answer.isEmpty() ? null : new JSONObject(answer);
        }
    }
}
