/*
 * The start, the issue view, the details window with its comments and the change detection of the
 * fetch, against the Jira stand-in with three own issues reported before the start.
 */
package org.dorvavik.reporting.issueview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.reporting.ReportingApplication;
import org.dorvavik.reporting.jira.JiraConnectionManager;
import org.dorvavik.reporting.jira.JiraStandInSupport;
import org.dorvavik.reporting.jira.impl.DefaultReportSuccessListener;
import org.dorvavik.reporting.reports.FeatureRequest;
import org.dorvavik.reporting.reports.Feedback;
import org.dorvavik.reporting.reports.IssueReport;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share the program started once in reportThreeIssuesAndStart, so whatever one test
 * changes, such as removing alpha or sending a comment to beta, is still in place for the tests
 * that run after it.
 */
public class IssueViewJobsTest {

    /**
     * The update listener queues each fetched list here, and nextFetch takes them one at a time; a
     * fetch that no call takes stays queued and is returned by the next nextFetch call.
     */
    private static final BlockingQueue<ArrayList<JiraIssue>> fetched = new LinkedBlockingQueue<>();
    /**
     * The notification listener writes here and the test thread reads, which is why a
     * copy-on-write list is used.
     */
    private static final List<String> notified = new CopyOnWriteArrayList<>();
    /**
     * Keys of the three issues, in the order they were reported.
     */
    private static String alpha, beta, gamma;
    /**
     * Snapshot of the keys shown right after the first fetch, kept because later tests change what
     * the table shows.
     */
    private static List<String> shownAtStart;

    @BeforeClass
    public static void reportThreeIssuesAndStart() throws Exception {
        // JiraStandInSupport must start before JiraConnectionManager.getInstance, because it sets
        // the instance data URL that the manager loads.
        JiraStandInSupport.start();
        JiraConnectionManager jira = JiraConnectionManager.getInstance();
        // One listener serves all three reports. Its key is read right after each call, so each
        // call must finish its report before it returns.
        DefaultReportSuccessListener listener = new DefaultReportSuccessListener();
        jira.sendFeedback(new Feedback("Alpha note", "Ann", "ann@example.com", "first", null, null), true, listener);
        alpha = listener.getCreatedIssueKey();
        jira.requestFeature(new FeatureRequest("Beta mode", "Ann", "ann@example.com", "second", null, null), true, listener);
        beta = listener.getCreatedIssueKey();
        jira.reportIssue(new IssueReport("Gamma hangs", "2.1", false, false, "Ann", "ann@example.com", "third", null, null), true, listener);
        gamma = listener.getCreatedIssueKey();
        // Sets gamma to Done directly on the server, so the hide-done check later has an issue to
        // hide.
        JiraStandInSupport.request("PUT", "issue/" + gamma, "{\"fields\":{\"status\":{\"name\":\"Done\"}}}");

        // The view is created first, so its listener fills the table before this one hears of a fetch.
        EventQueue.invokeAndWait(JiraIssueViewTopComponent::getDefault);
        // Only the fetched list is kept; the other two arguments are ignored.
        jira.addUpdateListener((issues, openIssueDetails, selectedIssue) -> fetched.add(issues));
        ReportingApplication.main(new String[0]);
        // If no fetch arrives within 30 seconds, nextFetch returns null and this line fails.
        assertEquals(3, nextFetch().size());
        shownAtStart = shownKeys();
        // This listener is added only after the start's fetch, so that fetch notifies nothing.
        jira.addUpdateNotificationListener(notified::add);
    }

    /**
     * Waits for the next fetch and for the view to show it.
     */
    private static ArrayList<JiraIssue> nextFetch() throws Exception {
        // Returns null if no fetch arrives within 30 seconds.
        ArrayList<JiraIssue> issues = fetched.poll(30, TimeUnit.SECONDS);
        // An empty task passed to invokeAndWait returns only after every event queued before it
        // has run. Any table update the view queued for this fetch is therefore done before the
        // caller reads the table.
        EventQueue.invokeAndWait(() -> { });
        return issues;
    }

    /**
     * The cast is unchecked, so a wrong T fails only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static JiraIssueViewTable table() throws Exception {
        return field(JiraIssueViewTopComponent.getDefault(), "jiraIssueViewTable");
    }

    /**
     * Column 0 holds the key. getValueAt takes view rows, so the list follows the order and filter
     * the table shows.
     */
    private static List<String> shownKeys() throws Exception {
        List<String> keys = new ArrayList<>();
        JiraIssueViewTable table = table();
        for (int row = 0; row < table.getRowCount(); row++) {
            keys.add((String) table.getValueAt(row, 0));
        }
        return keys;
    }

    @Test
    public void startShowsTheOwnIssuesAndKeepsFetching() throws Exception {
        assertTrue(JiraIssueManager.getDefault().isUpdateThreadRunning());
        assertTrue(JiraIssueViewTopComponent.getDefault().isOpened());
        // Compared with the snapshot, because another test may already have removed alpha.
        assertEquals(List.of(alpha, beta, gamma), shownAtStart);
        JiraIssueViewTable table = table();
        // The row is looked up from the current keys, since earlier removals shift the rows.
        int row = shownKeys().indexOf(beta);
        // Column 1 is the summary: the feature request prefix, a middle part and the reported
        // summary. Column 2 is the issue type.
        assertTrue(((String) table.getValueAt(row, 1)).matches("\\[CUSTOMER FEATURE REQUEST\\] - .+ - Beta mode"));
        assertEquals("Story", table.getValueAt(row, 2));
    }

    @Test
    public void searchHideDoneAndRemoveChangeWhatIsShownAndFetched() throws Exception {
        JiraIssueViewTopComponent view = JiraIssueViewTopComponent.getDefault();
        JTextField search = field(view, "txtSearch");
        JCheckBox hideDone = field(view, "chkHideDone");
        // After setting the text, the test sends a key release, which is the event the view is
        // expected to filter on. Both steps run on the event thread.
        EventQueue.invokeAndWait(() -> {
            search.setText("beta MODE");
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
        });
        // The match ignores case: "beta MODE" finds only "Beta mode".
        assertEquals(List.of(beta), shownKeys());
        EventQueue.invokeAndWait(() -> {
            // This text would be an invalid regular expression; the view is expected to show no
            // rows rather than throw.
            search.setText("[(");
            search.dispatchEvent(new KeyEvent(search, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_E, 'e'));
        });
        assertEquals(List.of(), shownKeys());
        EventQueue.invokeAndWait(view::clearSearch);
        assertEquals(3, shownKeys().size());

        // Toggling hide-done is expected to start a fetch. The test waits for it before checking
        // the saved preference and the table.
        EventQueue.invokeAndWait(hideDone::doClick);
        nextFetch();
        assertTrue(DorvavikPreferences.getBoolean(JiraIssueViewTopComponent.class, "JiraIssueViewHideDone", false));
        assertFalse(shownKeys().contains(gamma));

        // The exceptions are wrapped because a Runnable cannot throw checked ones.
        EventQueue.invokeAndWait(() -> {
            try {
                table().setSelectedIssue(alpha);
                table().removeSelectedIssues();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Removal takes alpha out of both the table and the stored own issues, so the next fetch
        // returns only two issues.
        assertEquals(List.of(beta), shownKeys());
        String own = DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true);
        assertFalse(own.contains(alpha));
        JiraIssueManager.getDefault().updateIssueView(false, false, "");
        assertEquals(2, nextFetch().size());
        // A second click turns hiding off again, so gamma is back after the next fetch.
        EventQueue.invokeAndWait(hideDone::doClick);
        nextFetch();
        assertEquals(List.of(beta, gamma), shownKeys());
    }

    @Test
    public void onlyAnIssueChangedOnTheServerIsNotifiedByItsKey() throws Exception {
        // Nothing has changed on the server since the last fetch, so no key is notified.
        JiraIssueManager.getDefault().updateIssueView(true, false, "");
        nextFetch();
        assertEquals(List.of(), notified);

        // Changes only beta's summary, leaving its status as it was.
        JiraStandInSupport.request("PUT", "issue/" + beta, "{\"fields\":{\"summary\":\"Beta mode, planned\"}}");
        JiraIssueManager.getDefault().updateIssueView(true, false, "");
        // get() fails if beta is missing from the fetched list.
        JiraIssue changed = nextFetch().stream().filter(issue -> issue.getKey().equals(beta)).findFirst().get();
        assertEquals(List.of(beta), notified);
        assertTrue(changed.isSummaryUpdated());
        assertFalse(changed.isStatusUpdated());

        // A further fetch with no new server change notifies nothing, so each change is reported
        // only once.
        notified.clear();
        JiraIssueManager.getDefault().updateIssueView(true, false, "");
        nextFetch();
        assertEquals(List.of(), notified);
    }

    @Test
    public void aSentCommentReachesTheServerAndIsShownInTheDetails() throws Exception {
        JiraIssueDetailsTopComponent details = JiraIssueDetailsTopComponent.getDefault();
        JTextArea comment = field(details, "txaSendComment");
        JButton send = field(details, "btnSendComment");
        JTextArea comments = field(details, "txaComments");
        EventQueue.invokeAndWait(() -> {
            try {
                // Clears any search another test left behind, so beta is in the table to select.
                JiraIssueViewTopComponent.getDefault().clearSearch();
                table().setSelectedIssue(beta);
                table().openIssueDetails();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(details.isOpened());
        // Beta has no comments yet, since it was created without any.
        assertEquals("No comments", comments.getText());

        EventQueue.invokeAndWait(() -> {
            // The quotes check that the comment text arrives unaltered.
            comment.setText("When is it \"planned\"?");
            send.doClick();
        });
        // Waits for the fetch that follows the send before checking.
        nextFetch();
        assertEquals("", comment.getText());
        JSONObject stored = JiraStandInSupport.request("GET", "issue/" + beta + "/comment", null);
        // The answer's toString escapes each quote as \", which is what this Java literal spells.
        assertTrue(stored.toString().contains("When is it \\\"planned\\\"?"));

        // The details are opened again so that they show the comments as they now stand on the
        // server.
        EventQueue.invokeAndWait(() -> {
            try {
                table().setSelectedIssue(beta);
                table().openIssueDetails();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(comments.getText(), comments.getText().contains("When is it \"planned\"?"));
    }
}
