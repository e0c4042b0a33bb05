package org.dorvavik.reporting.jira.api;

import org.dorvavik.reporting.listener.IConnectionSuccessListener;
import org.dorvavik.reporting.listener.IReportSuccessListener;
import org.dorvavik.reporting.listener.IUpdateListener;
import org.dorvavik.reporting.listener.IUpdateNotificationListener;
import org.dorvavik.reporting.reports.CrashReport;
import org.dorvavik.reporting.reports.FeatureRequest;
import org.dorvavik.reporting.reports.Feedback;
import org.dorvavik.reporting.reports.IssueReport;

/**
 * Interface which connectors should implement to enable reporting and validating Jira tokens.
 *
 */
public interface IJiraConnectorInterface {

	/**
	 * Returns a label which associates the client token to a particular context.
	 *
	 * @return token label
	 */
	String getTokenLabel();

	/**
	 * Check if connection with client token and project is valid.
	 *
	 * @return true if connection is valid, false otherwise
	 */
	boolean testConnection();

	/**
	 * Check if connection with client token and project is valid and notify the listener that 
	 * the connection has been checked
	 * 
	 * @param listener - the success listener to notify
	 */
	void testConnection(IConnectionSuccessListener listener);

	/**
	 * Reports a new issue to the configured project, when successfully sent notify the listener
	 * 
	 * @param issue - the issue to report
	 * @param addLog - whether to attach log data
	 * @param listener - the report success listener
	 */
	void reportIssue(IssueReport issue, boolean addLog, IReportSuccessListener listener);

	/**
	 * Reports a new crash to the configured project, when successfully sent notify the listener,
	 * 
	 * @param crash - the crash to report
	 * @param addLog - whether to attach log data
	 * @param listener - the success listener
	 */
	void reportBug(CrashReport crash, boolean addLog, IReportSuccessListener listener);

	/**
	 * Reports feedback to the configured project, when successfully sent notify the listener,
	 * 
	 * @param feedback - the feedback to send
	 * @param addLog - whether to attach log data in feedback
	 * @param listener - the success listener
	 */
	void sendFeedback(Feedback feedback, boolean addLog, IReportSuccessListener listener);

	/**
	 * Reports a feature request to the configured project, when successfully sent notify the listener
	 * 
	 * @param request - the feature request to send
	 * @param addLog - whether to attach log data in feature request
	 * @param listener - the success listener
	 */
	void requestFeature(FeatureRequest request, boolean addLog, IReportSuccessListener listener);

	/**
     * Register the listener to listen event update.
     *
     * @param listener - listener to be registered
     */
	void addUpdateListener(IUpdateListener listener);

	/**
     * Remove the registered listener for the update event.
     *
     * @param listener - listener to be removed
     */
    void removeUpdateListener(IUpdateListener listener);

	/**
	 * Allow listener to get update notifications.
	 * 
	 * @param notificationListener - Listener which gets called
	 */
	void addUpdateNotificationListener(IUpdateNotificationListener notificationListener);

	/**
	 * Remove registered update notification listener.
	 * 
	 * @param notificationListener - Listener to be removed
	 */
	void removeUpdateNotificationListener(IUpdateNotificationListener notificationListener);
}
