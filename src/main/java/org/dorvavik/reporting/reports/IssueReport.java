/*
 * A problem the user reports, with a title, the version it happened in and the choice to add the
 * system summary and the stack trace of the last uncaught exception.
 */
package org.dorvavik.reporting.reports;

import java.io.File;
import java.util.List;

public class IssueReport extends ReportObject {

    private final String issueTitle;
    private final String version;
    private final boolean attachSystemInfo;
    private final boolean attachLastErrorStacktrace;

    public IssueReport(String issueTitle, String version, boolean attachSystemInfo, boolean attachLastErrorStacktrace,
            String contactName, String eMail, String comment, List<File> files, File zippedProject) {
        super(contactName, eMail, comment, files, zippedProject);
        this.issueTitle = issueTitle;
        this.version = version;
        this.attachSystemInfo = attachSystemInfo;
        this.attachLastErrorStacktrace = attachLastErrorStacktrace;
    }

    public String getIssueTitle() {
        return issueTitle;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAttachSystemInfo() {
        return attachSystemInfo;
    }

    public boolean isAttachLastErrorStacktrace() {
        return attachLastErrorStacktrace;
    }
}
