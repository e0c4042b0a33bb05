/*
 * Receives the outcome of sending a report to Jira and keeps the last outcome for its getters.
 */
package org.dorvavik.reporting.listener;

import org.dorvavik.reporting.reports.ReportObject;

public interface IReportSuccessListener {

    /**
     * @return whether the last report was sent
     */
    boolean isReportSuccessfull();

    /**
     * @return the key of the issue created by the last report, empty when none was created
     */
    String getCreatedIssueKey();

    /**
     * Called once per report when sending has ended.
     *
     * @param successfull - whether the issue was created
     * @param attachementsSuccessfull - whether all files and the zipped project were attached
     * @param newIssueReport - whether the report was never stored before
     * @param report - the report that was sent
     */
    void reportSuccessfull(boolean successfull, boolean attachementsSuccessfull, boolean newIssueReport, ReportObject report);
}
