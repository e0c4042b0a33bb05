/*
 * Runs a background thread that asks JiraConnectionManager to fetch issues again every five
 * minutes, and turns the connection manager's update events into clickable notifications.
 * getDefault hands out one shared instance. Its constructor registers the notification listener
 * and waits to call startUpdateTask until the main window reports that it is initialized.
 * stopUpdateTask ends the loop by clearing the run flag and waking the thread from its wait on
 * SYNC.
 */
package org.dorvavik.reporting.issueview;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;

import org.openide.awt.NotificationDisplayer;
import org.dorvavik.core.branding.handler.api.IBrandingModuleHandler;
import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.reporting.jira.JiraConnectionManager;
import org.dorvavik.reporting.listener.IUpdateNotificationListener;
import org.dorvavik.utilities.system.SystemUtils;
import org.dorvavik.utilities.ui.UIUtils;
import org.dorvavik.utilities.ui.listener.IRCPMainWindowListener;

public class JiraIssueManager {
    
    private static JiraIssueManager INSTANCE;
    private static final String UPDATE_THREAD_NAME = "Jira Issue Update Thread";
    /**
     * Milliseconds between fetches: 300000 ms is five minutes.
     */
    private static final int JIRA_SERVER_UPDATE_INTERVAL = 300000;
    
    /**
     * Set to true by startUpdateTask before the thread starts, so a stopUpdateTask right after the
     * start is not undone by the thread.
     */
    private boolean runUpdateThread;
    private Thread updateThread;
    
    private ArrayList<JiraIssue> ownJiraIssues;
    
    
    public static JiraIssueManager getDefault() {
        if (INSTANCE == null) {
            INSTANCE = new JiraIssueManager();
        }
        return INSTANCE;
    }
    /**
     * The monitor the update thread waits on; stopUpdateTask notifies it to end the wait early.
     */
    private final Object SYNC = new Object();
    
    
    public JiraIssueManager() {
        ownJiraIssues = new ArrayList<>();
        runUpdateThread = false;
        registerUpdateNotificationListener();
        
        UIUtils.addRCPMainWindowListener(new IRCPMainWindowListener() {
            public void rcpMainWindowInitialized() {
                JiraIssueManager.this.startUpdateTask();
            }
        });
    }
    
    /**
     * True only while a thread exists, is alive and its loop flag is still set.
     */
    public boolean isUpdateThreadRunning() {
        boolean isUpdateThreadRunning = false;
        if (updateThread != null && updateThread.isAlive() && runUpdateThread) {
            isUpdateThreadRunning = true;
        }
        return isUpdateThreadRunning;
    }
    
    /**
     * Passes the three flags through to the connection manager. The background loop passes true,
     * false and an empty key, and the send-comment path passes false, false and an empty key.
     */
    public synchronized void updateIssueView(final boolean updateNotification, final boolean openIssueDetails, final String selectedIssue) {
        JiraConnectionManager.getInstance().executeFetchIssues(updateNotification, openIssueDetails, selectedIssue);
    }
    
    private void registerUpdateNotificationListener() {
        JiraConnectionManager.getInstance().addUpdateNotificationListener(new IUpdateNotificationListener() {
            public void updateNotification(final String issueKey) {
                String company = BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getCompanyNameShort();
                
                NotificationDisplayer.getDefault().
                        notify("Jira issue: " + issueKey,
                        new ImageIcon(BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getImage(IBrandingModuleHandler.ToolIcon.Search_Update)),
                        "Issue information updated by " + company + ".", new ActionListener() {
                            // The click handler moves the work to the Swing event thread. It opens
                            // the issue view first so that its getDefault finds an instance, then
                            // clears the search, selects the issue by key and opens its details.
                            public void actionPerformed(ActionEvent e) {
                                EventQueue.invokeLater(new Runnable() {
                                    public void run() {
                                        UIUtils.openJiraIssueViewTopComponent();

                                        JiraIssueViewTopComponent.getDefault().clearSearch();
                                        JiraIssueViewTopComponent.getDefault().setSelectedJiraIssue(issueKey, true);
                                        JiraIssueViewTopComponent.getDefault().openIssueDetails();
                                    }
                                });
                                
                            }
                        });
            }
        });
    }
    
    public void startUpdateTask() {
        runUpdateThread = true;
        updateThread = new Thread(new Runnable() {
            public void run() {
                try {
                    while (runUpdateThread) {
                        // Thread.interrupted also clears the interrupt flag, so the wait below
                        // runs normally before the loop sees the cleared run flag and exits.
                        if (Thread.interrupted()) {
                            runUpdateThread = false;
                        } else {
                            updateIssueView(true, false, "");
                        }
                        synchronized (SYNC) {
                            // An interrupt during this wait throws InterruptedException, which
                            // leaves the loop through the catch below.
                            SYNC.wait(JIRA_SERVER_UPDATE_INTERVAL);
                        }
                    }
                } catch (InterruptedException ex) {
                    SystemUtils.printStackTrace(ex, false);
                }
            }
        }, UPDATE_THREAD_NAME);
        updateThread.start();
    }
    
    /**
     * Clears the flag before notifying, so the woken thread finds the loop condition false and
     * ends.
     */
    public void stopUpdateTask() {
        runUpdateThread = false;
        synchronized (SYNC) {
            SYNC.notify();
        }
    }
}
