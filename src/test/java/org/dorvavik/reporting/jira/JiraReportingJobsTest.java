/*
 * The reporting jobs through JiraConnectionManager and DefaultReportSuccessListener against the
 * Jira stand-in: connection test, issue report, crash report, feedback and feature request.
 */
package org.dorvavik.reporting.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.reporting.ExceptionWithTimeOfOccurrence;
import org.dorvavik.reporting.jira.impl.DefaultReportSuccessListener;
import org.dorvavik.reporting.reports.CrashReport;
import org.dorvavik.reporting.reports.FeatureRequest;
import org.dorvavik.reporting.reports.Feedback;
import org.dorvavik.reporting.reports.IssueReport;
import org.dorvavik.reporting.reports.ReportObject;
import org.dorvavik.securecore.SecureLibAccess;
import org.dorvavik.utilities.AESAlgo;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.modules.progress.spi.Controller;
import org.netbeans.modules.progress.spi.InternalHandle;

/**
 * All tests share one JiraConnectionManager and its stored own issues, which keep growing across
 * tests. Checks therefore look at the end of that list or compare it with a copy taken beforehand.
 */
public class JiraReportingJobsTest {

    /**
     * Each test gets a new folder, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static JiraConnectionManager jira;

    /**
     * The program's listener, noting also whether every attachment arrived.
     */
    private static class Listener extends DefaultReportSuccessListener {
        /**
         * Set on each callback, so a test can tell whether a report reached its listener at all.
         */
        boolean called;
        boolean attachmentsSuccessfull;

        @Override
        public void reportSuccessfull(boolean successfull, boolean attachementsSuccessfull, boolean newIssueReport, ReportObject report) {
            called = true;
            attachmentsSuccessfull = attachementsSuccessfull;
            // The superclass still records success and the key, which isReportSuccessfull and
            // getCreatedIssueKey return.
            super.reportSuccessfull(successfull, attachementsSuccessfull, newIssueReport, report);
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        JiraStandInSupport.start();
        jira = JiraConnectionManager.getInstance();
    }

    private File file(String name, String content) throws Exception {
        // newFile fails if the name already exists in this test's folder.
        File file = folder.newFile(name);
        java.nio.file.Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Own keys, each followed by ";", as the endsWith checks expect.
     */
    private static String ownIssues() {
        return DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true);
    }

    /**
     * Checks what the program reports and what arrived at the stand-in.
     *
     * @return the created issue as the stand-in holds it
     */
    private JSONObject assertCreated(Listener listener, ReportObject report, String type, String summaryPrefix, String... attachments) throws Exception {
        assertTrue(listener.isReportSuccessfull());
        assertTrue(listener.attachmentsSuccessfull);
        String key = listener.getCreatedIssueKey();
        assertEquals(key, report.getIssueID());
        // The new key is expected last in the own issues list.
        assertTrue(ownIssues().endsWith(key + ";"));
        assertFalse("the stored report is deleted", report.getReportFile().exists());
        // The created issue is read back from the server.
        JSONObject fields = JiraStandInSupport.request("GET", "issue/" + key, null).getJSONObject("fields");
        assertEquals(type, fields.getJSONObject("issuetype").getString("name"));
        assertTrue(fields.getString("summary"), fields.getString("summary").startsWith(summaryPrefix));
        JSONArray attached = fields.getJSONArray("attachment");
        // The counts must match, and the file names are compared in the order given.
        assertEquals(attachments.length, attached.length());
        for (int i = 0; i < attachments.length; i++) {
            assertEquals(attachments[i], attached.getJSONObject(i).getString("filename"));
        }
        return fields;
    }

    private <R extends ReportObject> R stored(R report) throws Exception {
        // nanoTime keeps the names distinct, so newFile does not fail when one test stores several
        // reports.
        report.setReportFile(file("report" + System.nanoTime() + ".xml", "stored"));
        return report;
    }

    @Test
    public void connectionTestUsesTheDemoTokenAndAWrongTokenIsRefused() throws Exception {
        // The licence handler answers unlicensed, so the manager is expected to use the demo
        // token.
        assertEquals("DEMO_TOKEN", jira.getTokenLabel());
        assertTrue(jira.testConnection());
        assertEquals(200, jira.getHttpConnectionResponseCode());
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // The callback form must answer within 10 seconds.
        jira.testConnection(answer::complete);
        assertTrue(answer.get(10, TimeUnit.SECONDS));

        // Swaps in a different token encrypted the same way, so it still decrypts but the server
        // refuses it with 401. The finally block restores the original, so later tests can
        // connect.
        Field demoToken = JiraConnectionManager.class.getDeclaredField("DEMO_TOKEN_AUTHENTICATION");
        demoToken.setAccessible(true);
        Object token = demoToken.get(null);
        // Takes the first 32 bytes of the UTF-8 value as an AES-256 key. If the value is shorter,
        // SecretKeySpec throws IllegalArgumentException.
        Key key = AESAlgo.generateKey(SecureLibAccess.getDefault().querySecureLib("KEY_LICENSE_KEY").getBytes(StandardCharsets.UTF_8), 0, 32);
        // Uses the same transformation as AESAlgo.decrypt, so the manager can read the token back.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        demoToken.set(null, Base64.getEncoder().encodeToString(cipher.doFinal("0123456789abcdef".getBytes(StandardCharsets.UTF_8))));
        try {
            assertFalse(jira.testConnection());
            assertEquals(401, jira.getHttpConnectionResponseCode());
            assertEquals("JIRA connection failed: 401", jira.getErrorMessage());
        } finally {
            demoToken.set(null, token);
        }
    }

    @Test
    public void issueReportCreatesABugWithItsFilesAndProject() throws Exception {
        Listener listener = new Listener();
        // Quotes, a line break and a percent sign check that the description survives the request
        // body.
        IssueReport report = stored(new IssueReport("Export hangs", "2.1", true, false, "Ann", "ann@example.com", "It \"hangs\"\nat 50%",
                List.of(file("log.txt", "log")), file("project.zip", "zip")));
        jira.reportIssue(report, true, listener);
        JSONObject fields = assertCreated(listener, report, "Bug", "[CUSTOMER ISSUE] - ", "log.txt", "project.zip");
        assertTrue(fields.getString("summary").endsWith(" - Export hangs"));
        assertTrue(fields.get("description").toString().contains("hangs"));
        // The reported version becomes the first entry of versions.
        assertEquals("2.1", fields.getJSONArray("versions").getJSONObject(0).getString("name"));
    }

    @Test
    public void feedbackCreatesATask() throws Exception {
        Listener listener = new Listener();
        Feedback feedback = stored(new Feedback("Nice", "Ann", "ann@example.com", "Works well", null, null));
        jira.sendFeedback(feedback, true, listener);
        assertTrue(assertCreated(listener, feedback, "Task", "[CUSTOMER FEEDBACK] - ").get("description").toString().contains("Works well"));
    }

    @Test
    public void featureRequestCreatesAStory() throws Exception {
        Listener listener = new Listener();
        FeatureRequest request = stored(new FeatureRequest("Dark mode", "Ann", "ann@example.com", "Please", List.of(file("mock.png", "png")), null));
        jira.requestFeature(request, true, listener);
        assertCreated(listener, request, "Story", "[CUSTOMER FEATURE REQUEST] - ", "mock.png");
    }

    @Test
    public void crashReportCanBeCancelledAndIsElseSentAfterTheDelay() throws Exception {
        Listener listener = new Listener();
        CrashReport report = stored(new CrashReport(new ExceptionWithTimeOfOccurrence(new IllegalStateException("broken")), "2.1", false, true,
                "Ann", "ann@example.com", "Crashed", null, null));
        Listener cancelled = new Listener();
        String before = ownIssues();
        // Runs on another thread, because reportBug waits before sending and the test must cancel
        // during that wait.
        Thread send = new Thread(() -> jira.reportBug(report, true, cancelled));
        send.start();
        InternalHandle[] handles = {};
        // Polls for the progress handle up to 50 times at 100 ms, about five seconds. If none
        // appears, handles[0] throws.
        for (int i = 0; i < 50 && handles.length == 0; i++) {
            Thread.sleep(100);
            handles = Controller.getDefault().getModel().getHandles();
        }
        assertEquals("Uploading crash report", handles[0].getDisplayName());
        handles[0].requestCancel();
        send.join(15000);
        // A cancelled report calls no listener and records no own issue.
        assertFalse(cancelled.called);
        assertEquals(before, ownIssues());

        // This time the call runs on the test thread and returns only after at least 10 seconds of
        // delay.
        long start = System.currentTimeMillis();
        jira.reportBug(report, true, listener);
        assertTrue(System.currentTimeMillis() - start >= 10000);
        JSONObject fields = assertCreated(listener, report, "Bug", "[CUSTOMER CRASH] - ");
        // The summary names the exception class followed by a source.
        assertTrue(fields.getString("summary").contains("IllegalStateException - source: "));
    }

    @Test
    public void missingAttachmentStillReportsTheCreatedIssue() throws Exception {
        Listener listener = new Listener();
        // This file is never created, so the attachment fails while the issue itself is still
        // created and recorded.
        Feedback feedback = new Feedback("Nice", "Ann", "ann@example.com", "See file", List.of(new File(folder.getRoot(), "gone.txt")), null);
        jira.sendFeedback(feedback, true, listener);
        assertTrue(listener.isReportSuccessfull());
        assertFalse(listener.attachmentsSuccessfull);
        assertTrue(ownIssues().endsWith(listener.getCreatedIssueKey() + ";"));
    }

    @Test
    public void rejectedReportFailsWithTheHttpCodeAndOnlyANewReportIsDeleted() throws Exception {
        String before = ownIssues();
        Listener listener = new Listener();
        Feedback kept = stored(new Feedback("Nice", "Ann", "ann@example.com", "x", null, null));
        // The server rejects the empty body "{}" with 400. The listener is still called, with no
        // key. With the fourth argument false, the stored report is kept.
        jira.executeCreateIssue("{}", listener, kept, false, false);
        assertTrue(listener.called);
        assertFalse(listener.isReportSuccessfull());
        assertEquals("", listener.getCreatedIssueKey());
        assertEquals(400, jira.getHttpConnectionResponseCode());
        assertTrue(kept.getReportFile().exists());

        Feedback fresh = stored(new Feedback("Nice", "Ann", "ann@example.com", "x", null, null));
        // With the fourth argument true, the stored report is deleted even though the request
        // failed.
        jira.executeCreateIssue("{}", listener, fresh, true, false);
        assertFalse(fresh.getReportFile().exists());
        // Neither rejected report adds an own issue.
        assertEquals(before, ownIssues());
    }

    @Test
    public void withoutInstanceDataAReportAndTheConnectionTestFailThroughTheirListeners() throws Exception {
        // Both endpoints are emptied to check that a report and the connection test fail through
        // their listeners rather than throw. The finally block restores them, so other tests are
        // unaffected.
        Field issueEndpoint = JiraConnectionManager.class.getDeclaredField("jiraIssueEndpoint");
        Field myselfEndpoint = JiraConnectionManager.class.getDeclaredField("jiraMyselfEndpoint");
        issueEndpoint.setAccessible(true);
        myselfEndpoint.setAccessible(true);
        Object issue = issueEndpoint.get(jira);
        Object myself = myselfEndpoint.get(jira);
        // as the fields stand when the instance data could not be loaded at the start
        issueEndpoint.set(jira, "");
        myselfEndpoint.set(jira, "");
        try {
            Listener listener = new Listener();
            jira.sendFeedback(new Feedback("Nice", "Ann", "ann@example.com", "x", null, null), true, listener);
            assertTrue(listener.called);
            assertFalse(listener.isReportSuccessfull());
            CompletableFuture<Boolean> answer = new CompletableFuture<>();
            jira.testConnection(answer::complete);
            assertFalse(answer.get(10, TimeUnit.SECONDS));
        } finally {
            issueEndpoint.set(jira, issue);
            myselfEndpoint.set(jira, myself);
        }
    }
}
