/*
 * Receives the outcome of a Jira connection test.
 */
package org.dorvavik.reporting.listener;

public interface IConnectionSuccessListener {

    /**
     * @param successfull - true when the server answered the test request with 200
     */
    void connectionSuccessfull(boolean successfull);
}
