/*
 * The reporting part's data management; its name is the logger name under which report outcomes
 * are logged.
 */
package org.dorvavik.reporting.DataManagement;

public final class DataManager {

    private DataManager() {
    }
}
