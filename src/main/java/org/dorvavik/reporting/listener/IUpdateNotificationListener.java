/*
 * Receives the key of each own Jira issue that changed since it was fetched last.
 */
package org.dorvavik.reporting.listener;

public interface IUpdateNotificationListener {

    /**
     * @param issueKey - key of the changed issue
     */
    void updateNotification(String issueKey);
}
