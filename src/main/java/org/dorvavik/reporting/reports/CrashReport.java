/*
 * A crash: the exception that ended the program, the version it happened in and the choice to add
 * the system summary and the exception's stack trace.
 */
package org.dorvavik.reporting.reports;

import java.io.File;
import java.util.List;

import org.dorvavik.reporting.ExceptionWithTimeOfOccurrence;

public class CrashReport extends ReportObject {

    private final ExceptionWithTimeOfOccurrence exception;
    private final String version;
    private final boolean attachSystemInfo;
    private final boolean attachLastErrorStacktrace;

    public CrashReport(ExceptionWithTimeOfOccurrence exception, String version, boolean attachSystemInfo, boolean attachLastErrorStacktrace,
            String contactName, String eMail, String comment, List<File> files, File zippedProject) {
        super(contactName, eMail, comment, files, zippedProject);
        this.exception = exception;
        this.version = version;
        this.attachSystemInfo = attachSystemInfo;
        this.attachLastErrorStacktrace = attachLastErrorStacktrace;
    }

    public ExceptionWithTimeOfOccurrence getException() {
        return exception;
    }

    /**
     * @return where the exception was thrown, its top stack frame such as
     *         "a.B.run(B.java:12)", or "unknown" for an exception without stack trace
     */
    public String getStracktraceSourceInfo() {
        StackTraceElement[] stackTrace = exception.getThrowable().getStackTrace();
        return stackTrace.length > 0 ? stackTrace[0].toString() : "unknown";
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
