/*
 * The part every report shares: who sends it, their comment, the files and the zipped project to
 * attach, the key of the issue created from it and the file the report is stored in, if any.
 */
package org.dorvavik.reporting.reports;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ReportObject {

    private final String contactName;
    private final String eMail;
    private final String comment;
    /**
     * Never null, so the attachment loop can always iterate it.
     */
    private final List<File> files;
    private final File zippedProject;
    private String issueID = "";
    private File reportFile;

    protected ReportObject(String contactName, String eMail, String comment, List<File> files, File zippedProject) {
        this.contactName = contactName;
        this.eMail = eMail;
        this.comment = comment;
        this.files = files != null ? files : new ArrayList<>();
        this.zippedProject = zippedProject;
    }

    public String getContactName() {
        return contactName;
    }

    public String getEMail() {
        return eMail;
    }

    public String getComment() {
        return comment;
    }

    public List<File> getFiles() {
        return files;
    }

    /**
     * @return the zipped project to attach, or null
     */
    public File getZippedProject() {
        return zippedProject;
    }

    /**
     * @return the key of the issue created from this report, empty before it was sent
     */
    public String getIssueID() {
        return issueID;
    }

    public void setIssueID(String issueID) {
        this.issueID = issueID;
    }

    /**
     * @return the file this report is stored in until it is sent, or null when it is not stored
     */
    public File getReportFile() {
        return reportFile;
    }

    public void setReportFile(File reportFile) {
        this.reportFile = reportFile;
    }
}
