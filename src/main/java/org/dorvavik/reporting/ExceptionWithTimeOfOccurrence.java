/*
 * An exception together with the time it occurred; its text is the full stack trace followed by
 * that time, as it goes into reports.
 */
package org.dorvavik.reporting;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionWithTimeOfOccurrence {

    private final Throwable throwable;
    private final Date timeOfOccurrence;

    public ExceptionWithTimeOfOccurrence(Throwable throwable) {
        this.throwable = throwable;
        this.timeOfOccurrence = new Date();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * @return the exception's class name, such as "java.lang.IllegalStateException"
     */
    public String getName() {
        return throwable.getClass().getName();
    }

    @Override
    public String toString() {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        return stackTrace + "Time of occurrence: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timeOfOccurrence);
    }
}
