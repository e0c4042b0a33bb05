/*
 * A feature the user asks for, under the feature's name.
 */
package org.dorvavik.reporting.reports;

import java.io.File;
import java.util.List;

/**
 * Passes the shared fields to ReportObject, which turns a null file list into an empty one, and
 * keeps only the feature name, fixed at construction.
 */
public class FeatureRequest extends ReportObject {

    private final String featureName;

    public FeatureRequest(String featureName, String contactName, String eMail, String comment, List<File> files, File zippedProject) {
        super(contactName, eMail, comment, files, zippedProject);
        this.featureName = featureName;
    }

    public String getFeatureName() {
        return featureName;
    }
}
