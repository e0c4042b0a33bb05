/*
 * Access to the program's main window and windows. fireRCPMainWindowInitialized marks the main
 * window as up and tells the listeners; a listener added later is told at once. getTopComponent
 * hands out the one window per ID: the window system's own, or else one created here on the first
 * request through the window class's private constructor.
 */
package org.dorvavik.utilities.ui;

import java.awt.Frame;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.dorvavik.reporting.issueview.JiraIssueDetailsTopComponent;
import org.dorvavik.reporting.issueview.JiraIssueViewTopComponent;
import org.dorvavik.utilities.system.SystemUtils;
import org.dorvavik.utilities.ui.listener.IRCPMainWindowListener;

public final class UIUtils {

    private static final String JIRA_ISSUE_VIEW_ID = "JiraIssueViewTopComponent";
    /**
     * The window class for each ID that is created here.
     */
    private static final Map<String, Class<? extends TopComponent>> TOP_COMPONENT_CLASSES = Map.of(
            JIRA_ISSUE_VIEW_ID, JiraIssueViewTopComponent.class,
            "JiraIssueDetailsTopComponent", JiraIssueDetailsTopComponent.class);
    private static final Map<String, TopComponent> TOP_COMPONENTS = new HashMap<>();
    private static final ArrayList<IRCPMainWindowListener> MAIN_WINDOW_LISTENERS = new ArrayList<>();
    private static volatile boolean rcpMainWindowReady = false;

    private UIUtils() {
    }

    public static boolean isRCPMainWindowReady() {
        return rcpMainWindowReady;
    }

    public static Frame getRCPMainWindow() {
        return WindowManager.getDefault().getMainWindow();
    }

    public static synchronized void addRCPMainWindowListener(IRCPMainWindowListener listener) {
        MAIN_WINDOW_LISTENERS.add(listener);
        if (rcpMainWindowReady) {
            listener.rcpMainWindowInitialized();
        }
    }

    /**
     * Called by the start once the main window is shown.
     */
    public static synchronized void fireRCPMainWindowInitialized() {
        rcpMainWindowReady = true;
        for (IRCPMainWindowListener listener : MAIN_WINDOW_LISTENERS) {
            listener.rcpMainWindowInitialized();
        }
    }

    /**
     * Opens the issue view and brings it to the front.
     */
    public static void openJiraIssueViewTopComponent() {
        TopComponent issueView = getTopComponent(JIRA_ISSUE_VIEW_ID);
        issueView.open();
        issueView.requestActive();
    }

    /**
     * @return the window with the ID, or null for an ID that is neither known to the window system
     *         nor created here
     */
    public static synchronized TopComponent getTopComponent(String id) {
        TopComponent topComponent = WindowManager.getDefault().findTopComponent(id);
        if (topComponent == null) {
            topComponent = TOP_COMPONENTS.get(id);
        }
        if (topComponent == null && TOP_COMPONENT_CLASSES.containsKey(id)) {
            try {
                Constructor<? extends TopComponent> constructor = TOP_COMPONENT_CLASSES.get(id).getDeclaredConstructor();
                constructor.setAccessible(true);
                topComponent = constructor.newInstance();
                TOP_COMPONENTS.put(id, topComponent);
            } catch (ReflectiveOperationException ex) {
                SystemUtils.printStackTrace(ex, true);
            }
        }
        return topComponent;
    }
}
