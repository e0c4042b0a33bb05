/*
 * Feedback from the user, under a title of their choice.
 */
package org.dorvavik.reporting.reports;

import java.io.File;
import java.util.List;

/**
 * Passes the shared fields to ReportObject, which turns a null file list into an empty one, and
 * keeps only the title, fixed at construction.
 */
public class Feedback extends ReportObject {

    private final String feedbackTitle;

    public Feedback(String feedbackTitle, String contactName, String eMail, String comment, List<File> files, File zippedProject) {
        super(contactName, eMail, comment, files, zippedProject);
        this.feedbackTitle = feedbackTitle;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }
}
