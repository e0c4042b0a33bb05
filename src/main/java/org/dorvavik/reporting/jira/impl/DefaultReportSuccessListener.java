/*
 * Receives the outcome of sending a report and reacts to it. It logs a message and, when the main
 * window is ready, shows it in a dialog. It deletes the stored report when the send succeeded, or
 * on failure when the report was new. It then records the success flag and issue key that the two
 * getters return until the next call.
 */
package org.dorvavik.reporting.jira.impl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.core.project.workflow.gui.WorkflowOptionPane;
import org.dorvavik.reporting.DataManagement.DataManager;
import org.dorvavik.reporting.io.ReadWriteManager;
import org.dorvavik.reporting.jira.JiraConnectionManager;
import org.dorvavik.reporting.listener.IReportSuccessListener;
import org.dorvavik.reporting.reports.ReportObject;
import org.dorvavik.utilities.ui.UIUtils;

public class DefaultReportSuccessListener implements IReportSuccessListener {
    /**
     * Messages are logged under DataManager's class name rather than this class's.
     */
    private final static Logger LOGGER = Logger.getLogger(DataManager.class.getName());

    @Override
    public boolean isReportSuccessfull() {
        return reportSuccessfull;
    }
    /**
     * Stays false until reportSuccessfull is first called, and afterwards mirrors the latest
     * outcome.
     */
    private boolean reportSuccessfull = false;

    @Override
    public String getCreatedIssueKey() {
        return createdIssueKey;
    }
    /**
     * Empty before any call and after a failed send; holds the created issue ID after a success.
     */
    private String createdIssueKey = "";

    @Override
    public void reportSuccessfull(boolean successfull , boolean attachementsSuccessfull, boolean newIssueReport, ReportObject report) {
        String message;
            
        // The main window's readiness is read once, so both branches agree; when it is not ready,
        // the log entry is the only output.
        boolean isRCPMainWindowReady = UIUtils.isRCPMainWindowReady();
        if (successfull) {
            message = "Your request was sent to " + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getCompanyNameLong()
                    + " .\nPlease use the following issue ID as reference for further communication: " + report.getIssueID();
            // A failed attachment still counts as a successful report; the note is added and the
            // dialog switches from information to warning.
            if (!attachementsSuccessfull)
                message += "\nOne or more of the attached files or the attached project could not be sent. Maybe the file size is to big. The current limit is 10MB for each file";
            // Both branches log at Level.SEVERE, regardless of outcome.
            LOGGER.log(Level.SEVERE, message);
            if ( isRCPMainWindowReady)
                WorkflowOptionPane.showMessageDialog(UIUtils.getRCPMainWindow(), message, "Report successful", attachementsSuccessfull ?  JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
            // The issue now exists, so the stored copy is removed and its ID is kept for
            // getCreatedIssueKey.
            ReadWriteManager.deleteReport(report);
            createdIssueKey = report.getIssueID();

        } else {

            // The message includes the connection manager's last HTTP response code, for the user
            // to pass on to support.
            message = "Your request cannot be sent to " + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getCompanyNameLong() + " .\nPlease contact our support: " + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getCompanySupportEmail() + "\n\nHTTP error code: "
                    + JiraConnectionManager.getInstance().getHttpConnectionResponseCode();
            LOGGER.log(Level.SEVERE, message);
            if ( isRCPMainWindowReady)
                WorkflowOptionPane.showMessageDialog(UIUtils.getRCPMainWindow(), message, "Report failed", JOptionPane.ERROR_MESSAGE);
            // a report that was never stored before is discarded on failure
            if (newIssueReport)
                ReadWriteManager.deleteReport(report);
             // Resets the key so that a previous success's ID is not reported after this failure.
             createdIssueKey = "";
        }
        // Set last, after all dialogs and deletions have finished, so isReportSuccessfull reflects
        // this call.
        reportSuccessfull = successfull;
    }
}
