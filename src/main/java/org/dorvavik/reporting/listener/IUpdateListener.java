/*
 * Receives the own Jira issues each time they have been fetched from the server.
 */
package org.dorvavik.reporting.listener;

import java.util.ArrayList;

import org.dorvavik.reporting.issueview.JiraIssue;

public interface IUpdateListener {

    /**
     * @param issues - all fetched issues
     * @param openIssueDetails - whether the details of the selected issue should be opened
     * @param selectedIssue - key of the issue to select, may be empty
     */
    void update(ArrayList<JiraIssue> issues, boolean openIssueDetails, String selectedIssue);
}
