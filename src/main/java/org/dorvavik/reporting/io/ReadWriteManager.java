/*
 * Reads and writes the reports kept on disk.
 */
package org.dorvavik.reporting.io;

import java.io.File;
import java.util.logging.Logger;

import org.dorvavik.reporting.reports.ReportObject;

public final class ReadWriteManager {

    private static final Logger LOGGER = Logger.getLogger(ReadWriteManager.class.getName());

    private ReadWriteManager() {
    }

    /**
     * Deletes the file the report is stored in; a report that is not stored is left as it is.
     *
     * @param report - the report to delete
     * @return whether a stored file was deleted
     */
    public static boolean deleteReport(ReportObject report) {
        File reportFile = report.getReportFile();
        boolean deleted = reportFile != null && reportFile.delete();
        if (reportFile != null && !deleted) {
            LOGGER.warning("Stored report could not be deleted: " + reportFile);
        }
        return deleted;
    }
}
