/*
 * The table of own Jira issues in the issue view. updateTable refills it, leaving out done issues
 * when asked; setFilter keeps the rows with the search text in any column; a double-click or
 * openIssueDetails shows the selected issue in the details window; removeSelectedIssues takes the
 * selected issues off the table and off the stored own issue keys, so they are no longer fetched.
 */
package org.dorvavik.reporting.issueview;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.reporting.jira.JiraConnectionManager;

public class JiraIssueViewTable extends JTable {

    private static final String[] COLUMNS = {"Key", "Summary", "Type", "Status", "Resolution", "Fix versions", "Created", "Updated"};
    private static final String STATUS_DONE = "Done";

    /**
     * The issues shown, in model row order.
     */
    private final ArrayList<JiraIssue> issues = new ArrayList<>();
    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(model);

    public JiraIssueViewTable() {
        setModel(model);
        setRowSorter(sorter);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openIssueDetails();
                }
            }
        });
    }

    /**
     * Shows the given issues, without those whose status is Done when hideDone is set.
     */
    public void updateTable(ArrayList<JiraIssue> newIssues, boolean hideDone) {
        issues.clear();
        model.setRowCount(0);
        for (JiraIssue issue : newIssues) {
            if (!hideDone || !STATUS_DONE.equalsIgnoreCase(issue.getStatus())) {
                issues.add(issue);
                model.addRow(new Object[]{issue.getKey(), issue.getSummary(), issue.getType(), issue.getStatus(),
                    issue.getResolution(), issue.getFixVersion(), issue.getCreated(), issue.getUpdated()});
            }
        }
    }

    /**
     * Keeps the rows that hold the text in any column, ignoring case; an empty text shows all.
     */
    public void setFilter(String text) {
        sorter.setRowFilter(text.isEmpty() ? null : RowFilter.regexFilter("(?i)" + Pattern.quote(text)));
    }

    /**
     * Selects the row of the issue with the given key, when it is shown.
     */
    public void setSelectedIssue(String key) {
        for (int row = 0; row < issues.size(); row++) {
            int viewRow = convertRowIndexToView(row);
            if (issues.get(row).getKey().equals(key) && viewRow >= 0) {
                setRowSelectionInterval(viewRow, viewRow);
                scrollRectToVisible(getCellRect(viewRow, 0, true));
            }
        }
    }

    /**
     * Opens the details window with the first selected issue; without a selection nothing happens.
     */
    public void openIssueDetails() {
        if (getSelectedRow() >= 0) {
            JiraIssueDetailsTopComponent details = JiraIssueDetailsTopComponent.getDefault();
            details.setIssue(issues.get(convertRowIndexToModel(getSelectedRow())));
            details.open();
            details.requestActive();
        }
    }

    /**
     * Removes the selected issues from the table and from the stored own issue keys.
     */
    public void removeSelectedIssues() {
        ArrayList<JiraIssue> removed = new ArrayList<>();
        ArrayList<String> removedKeys = new ArrayList<>();
        for (int viewRow : getSelectedRows()) {
            JiraIssue issue = issues.get(convertRowIndexToModel(viewRow));
            removed.add(issue);
            removedKeys.add(issue.getKey());
        }
        StringBuilder ownJiraIssues = new StringBuilder();
        for (String key : DorvavikPreferences.getString(JiraConnectionManager.class, "OwnJiraIssues", "", true).split(";")) {
            if (!key.isEmpty() && !removedKeys.contains(key)) {
                ownJiraIssues.append(key).append(';');
            }
        }
        DorvavikPreferences.setString(JiraConnectionManager.class, "OwnJiraIssues", ownJiraIssues.toString(), true);
        for (JiraIssue issue : removed) {
            model.removeRow(issues.indexOf(issue));
            issues.remove(issue);
        }
    }
}
