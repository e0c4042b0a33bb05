/*
 * The start of the program: it installs the uncaught-exception manager, shows the main window,
 * creates the Jira issue manager, opens the issue view and then tells the main-window listeners
 * that the window is up, which starts the fetch of the own issues every five minutes.
 */
package org.dorvavik.reporting;

import java.awt.EventQueue;

import javax.swing.JFrame;

import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.reporting.issueview.JiraIssueManager;
import org.dorvavik.utilities.ui.UIUtils;

public final class ReportingApplication {

    private ReportingApplication() {
    }

    public static void main(String[] args) {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionManager());
        EventQueue.invokeLater(() -> {
            JFrame mainWindow = (JFrame) UIUtils.getRCPMainWindow();
            mainWindow.setTitle(BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getAppName());
            mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mainWindow.setSize(400, 100);
            mainWindow.setVisible(true);

            JiraIssueManager.getDefault();
            UIUtils.openJiraIssueViewTopComponent();
            UIUtils.fireRCPMainWindowInitialized();
        });
    }
}
