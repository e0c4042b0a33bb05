/*
 * Builds the JSON bodies that create Jira issues from four report kinds: crash reports, feature
 * requests, feedback and issue reports. Each create method first resets the shared static
 * StringBuilder. It then appends the reporter's name, email and comment, plus optional system info
 * or a stack trace, and reads the result back as the description. Summary and description pass
 * through cleanString, and the inherited JSON helpers nest them with the project key, issue type,
 * origin, token label and version before encloseInRoot wraps the whole. All methods share one
 * builder, so a create call relies on no other create call running between its clear and its read.
 */
package org.dorvavik.reporting.jira;

import java.util.ArrayList;
import java.util.List;

import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.core.configuration.ToolConfiguration;
import org.dorvavik.core.test.application.ApplicationTestInterface;
import org.dorvavik.reporting.ExceptionWithTimeOfOccurrence;
import org.dorvavik.reporting.UncaughtExceptionManager;
import org.dorvavik.reporting.json.BasicJSONStringBuilder;
import org.dorvavik.reporting.reports.CrashReport;
import org.dorvavik.reporting.reports.FeatureRequest;
import org.dorvavik.reporting.reports.Feedback;
import org.dorvavik.reporting.reports.IssueReport;
import org.dorvavik.utilities.system.SystemUtils;

/**
 * Holds only static members and is abstract, so its builders are called through the class and
 * never through an instance.
 */
abstract class IssueStringBuilder extends BasicJSONStringBuilder {
    /**
     * One summary prefix per report kind; each sits in front of the application name and a
     * report-specific title.
     */
    private static final String       SUMMARY_FEEDBACK_PREFIX         = "[CUSTOMER FEEDBACK] - ";
    private static final String       SUMMARY_FEATURE_REQUEST_PREFIX  = "[CUSTOMER FEATURE REQUEST] - ";
    private static final String       SUMMARY_ISSUE_PREFIX            = "[CUSTOMER ISSUE] - ";
    private static final String       SUMMARY_CRASH_PREFIX            = "[CUSTOMER CRASH] - ";
    /**
     * Accumulates the description text for the report being built; clearStringBuilder swaps in a
     * fresh instance at the start of every create call.
     */
    private static StringBuilder      stringbuilder                   = new StringBuilder();
    private static final String       JIRA_FIELD_FIELDS               = "fields";
    private static final String       JIRA_FIELD_PROJECT              = "project";
    private static final String       JIRA_FIELD_PROJECT_KEY          = "key";
    /**
     * Every issue built here goes to this single project key.
     */
    private static final String       JIRA_FIELD_PROJECT_KEY_PRJEXT   = "PRJEXT";
    private static final String       JIRA_FIELD_ISSUE_TYPE           = "issuetype";
    private static final String       JIRA_FIELD_ISSUE_TYPE_NAME      = "name";
    private static final String       JIRA_FIELD_ISSUE_TYPE_NAME_BUG  = "Bug";
    private static final String       JIRA_FIELD_ISSUE_TYPE_NAME_TASK = "Task";
    private static final String       JIRA_FIELD_ISSUE_TYPE_NAME_STORY = "Story";
    /**
     * Custom field id whose value object carries the result of getOrigin().
     */
    private static final String       JIRA_FIELD_ORIGIN               = "customfield_10090";
    private static final String       JIRA_FIELD_ORIGIN_VALUE         = "value";
    private static final String       JIRA_FIELD_ORIGIN_VALUE_CUSTOMER= "Customer";
    private static final String       JIRA_FIELD_ORIGIN_VALUE_SYSTEMTEST = "Systemtest";
    /**
     * Custom field id that receives the connection manager's token label as a plain string value.
     */
    private static final String       JIRA_FIELD_TOKEN_LABEL          = "customfield_10091";
    /**
     * Name of the array property that lists the affected version as objects with a name member.
     */
    private static final String       JIRA_FIELD_VERSIONS             = "versions";

    private static final String       JIRA_FIELD_SUMMARY              = "summary";
    private static final String       JIRA_FIELD_DESCRIPTION          = "description";

    /**
     * The following method creates a Jira issue JSON string that is used to
     * send a bug information to Jira.
     * 
     * @param crashReport
     *            The parameter <code>crashReport</code> holds the crash
     *            information that is prepared in a way that is
     *            understandable by Jira.
     * @return the Jira crash issue JSON string
     */
    static String createBug(CrashReport crashReport) {

        // Clearing first keeps text from the previously built report out of this description;
        // without it, the old description would be prepended.
        clearStringBuilder();

        // With application name A, an exception named E and source info S, this yields "[CUSTOMER
        // CRASH] - A - E - source: S".
        String summary = SUMMARY_CRASH_PREFIX
                + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getAppName() + " - "
                + crashReport.getException().getName() + " - source: " + crashReport.getStracktraceSourceInfo();
        String description = "";

        // User info always comes first, so the description starts with a blank line pair before
        // the name.
        appendUserInfo(crashReport.getContactName(), crashReport.getEMail(), crashReport.getComment());

        // System info is appended straight after the trailing blank lines of the user block, with
        // no label of its own.
        if (crashReport.isAttachSystemInfo())
            appendSystemInfo();

        // A crash report supplies its own exception here, unlike createIssueReport, which asks the
        // uncaught exception manager for the last one.
        if (crashReport.isAttachLastErrorStacktrace())
            appendCrashStacktrace(crashReport);

        // Cleaning runs on the finished summary and on the full assembled description, so every
        // appended piece goes through it.
        summary = cleanString(summary);
        description = cleanString(stringbuilder.toString());

        // The single entry is a ready-made JSON member string built by concatenation: version 2.1
        // gives "name": "2.1". The version text is not passed through cleanString.
        List<String> jsonCrashArrayOfComplexValues = new ArrayList<String>();
        jsonCrashArrayOfComplexValues.add("\"name\": \""+crashReport.getVersion()+"\"");
        
        // Nests project.key, summary, description, issuetype.name = Bug, the origin value and the
        // token label under a top-level fields object, then adds the versions array.
        String crashJSONRoot = createComplexProperty(
                JIRA_FIELD_FIELDS,
                createComplexProperty(JIRA_FIELD_PROJECT, createSingleProperty(JIRA_FIELD_PROJECT_KEY, JIRA_FIELD_PROJECT_KEY_PRJEXT)),
                createSingleProperty(JIRA_FIELD_SUMMARY, summary),
                createSingleProperty(JIRA_FIELD_DESCRIPTION, description),
                createComplexProperty(JIRA_FIELD_ISSUE_TYPE,createSingleProperty(JIRA_FIELD_ISSUE_TYPE_NAME, JIRA_FIELD_ISSUE_TYPE_NAME_BUG)),
                createComplexProperty(JIRA_FIELD_ORIGIN, createSingleProperty(JIRA_FIELD_ORIGIN_VALUE, getOrigin())),
                createSingleProperty(JIRA_FIELD_TOKEN_LABEL, JiraConnectionManager.getInstance().getTokenLabel()),
                createArrayOfComplexValues(JIRA_FIELD_VERSIONS, jsonCrashArrayOfComplexValues));

        // encloseInRoot turns the fields property into the complete JSON text returned to the
        // caller.
        return encloseInRoot(crashJSONRoot);
    }

    /**
     * The following method creates a Jira Feature Request JSON string that is
     * used to send a feature request to Jira.
     * 
     * @param featureReport
     *            The parameter <code>featureReport</code> holds the feature
     *            request information that is prepared in a way that is
     *            understandable by Jira.
     * @return the Jira Feature Request issue JSON string
     */
    static String createFeatureRequest(FeatureRequest featureReport) {
        // Resets the shared builder so only this request's user info ends up in the description.
        clearStringBuilder();

        // Uses the feature name as the title part, e.g. "[CUSTOMER FEATURE REQUEST] - A - F" for
        // application A and feature F.
        String summary = SUMMARY_FEATURE_REQUEST_PREFIX
                + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getAppName() + " - "
                + featureReport.getFeatureName();
        String description = "";

        // Feature requests attach neither system info nor a stack trace; the description holds
        // just name, email and comment.
        appendUserInfo(featureReport.getContactName(), featureReport.getEMail(), featureReport.getComment());
        summary = cleanString(summary);
        description = cleanString(stringbuilder.toString());

        List<String> jsonFeatureArrayOfComplexValues = new ArrayList<String>();
        // The version comes from the tool configuration's toolchain version (called with false),
        // not from the report object.
        jsonFeatureArrayOfComplexValues.add("\"name\": \""+ToolConfiguration.getInstance().getToolchainVersion(false)+"\"");
                
        // Same structure as a crash, but with issue type Story.
        String featureJSONRoot = createComplexProperty(
                JIRA_FIELD_FIELDS,
                createComplexProperty(JIRA_FIELD_PROJECT, createSingleProperty(JIRA_FIELD_PROJECT_KEY, JIRA_FIELD_PROJECT_KEY_PRJEXT)),
                createSingleProperty(JIRA_FIELD_SUMMARY, summary),
                createSingleProperty(JIRA_FIELD_DESCRIPTION, description),
                createComplexProperty(JIRA_FIELD_ISSUE_TYPE,createSingleProperty(JIRA_FIELD_ISSUE_TYPE_NAME, JIRA_FIELD_ISSUE_TYPE_NAME_STORY)),
                createComplexProperty(JIRA_FIELD_ORIGIN, createSingleProperty(JIRA_FIELD_ORIGIN_VALUE, getOrigin())),
                createSingleProperty(JIRA_FIELD_TOKEN_LABEL, JiraConnectionManager.getInstance().getTokenLabel()),
                createArrayOfComplexValues(JIRA_FIELD_VERSIONS, jsonFeatureArrayOfComplexValues));

        return encloseInRoot(featureJSONRoot);
    }

    /**
     * The following method creates a Jira Feedback JSON string that is used to
     * send feedback to Jira.
     * 
     * @param feedbackReport
     *            The parameter <code>feedbackReport</code> holds the feedback
     *            information that is prepared in a way that is
     *            understandable by Jira.
     * @return the Jira Feedback issue JSON string
     */
    static String createFeedback(Feedback feedbackReport) {
        // Resets the shared builder before this feedback's text is appended.
        clearStringBuilder();

        String summary = SUMMARY_FEEDBACK_PREFIX
                + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getAppName() + " - "
                + feedbackReport.getFeedbackTitle();
        String description = "";

        // As with feature requests, only the user block forms the description.
        appendUserInfo(feedbackReport.getContactName(), feedbackReport.getEMail(), feedbackReport.getComment());
        summary = cleanString(summary);
        description = cleanString(stringbuilder.toString());

        
        List<String> jsonFeedbackArrayOfComplexValues = new ArrayList<String>();
        // The version is taken from the toolchain configuration, as for feature requests.
        jsonFeedbackArrayOfComplexValues.add("\"name\": \""+ToolConfiguration.getInstance().getToolchainVersion(false)+"\"");
        
        // Same structure as the other builders, with issue type Task.
        String feedbackJSONRoot = createComplexProperty(
                JIRA_FIELD_FIELDS,
                createComplexProperty(JIRA_FIELD_PROJECT, createSingleProperty(JIRA_FIELD_PROJECT_KEY, JIRA_FIELD_PROJECT_KEY_PRJEXT)),
                createSingleProperty(JIRA_FIELD_SUMMARY, summary),
                createSingleProperty(JIRA_FIELD_DESCRIPTION, description),
                createComplexProperty(JIRA_FIELD_ISSUE_TYPE,createSingleProperty(JIRA_FIELD_ISSUE_TYPE_NAME, JIRA_FIELD_ISSUE_TYPE_NAME_TASK)),
                createComplexProperty(JIRA_FIELD_ORIGIN, createSingleProperty(JIRA_FIELD_ORIGIN_VALUE, getOrigin())),
                createSingleProperty(JIRA_FIELD_TOKEN_LABEL, JiraConnectionManager.getInstance().getTokenLabel()),
                createArrayOfComplexValues(JIRA_FIELD_VERSIONS, jsonFeedbackArrayOfComplexValues));

        return encloseInRoot(feedbackJSONRoot);
    }

    /**
     * The following method creates a Jira Issue JSON string that is used to
     * send an issue report to Jira.
     * 
     * @param issueReport
     *            The parameter <code>issueReport</code> holds the issue
     *            information that is prepared in a way that is
     *            understandable by Jira.
     * @return the Jira issue JSON string
     */
    static String createIssueReport(IssueReport issueReport) {
        // Resets the shared builder before this issue report's text is appended.
        clearStringBuilder();

        // The issue title follows the prefix and application name, e.g. "[CUSTOMER ISSUE] - A -
        // T".
        String summary = SUMMARY_ISSUE_PREFIX + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getAppName() + " - "
                + issueReport.getIssueTitle();
        String description = "";

        appendUserInfo(issueReport.getContactName(), issueReport.getEMail(), issueReport.getComment());

        // Optional attachments follow the user block in a fixed order: system info, then the last
        // recorded exception.
        if (issueReport.isAttachSystemInfo())
            appendSystemInfo();
        // appendLastErrorInfo may append nothing when no exception has been recorded, so the flag
        // alone does not guarantee a stack trace.
        if (issueReport.isAttachLastErrorStacktrace())
            appendLastErrorInfo();

        summary = cleanString(summary);
        description = cleanString(stringbuilder.toString());
        
        List<String> jsonIssueReportArrayOfComplexValues = new ArrayList<String>();
        // Unlike feedback and feature requests, the version is read from the report itself.
        jsonIssueReportArrayOfComplexValues.add("\"name\": \""+issueReport.getVersion()+"\"");

        
        // Uses issue type Bug, the same as a crash; only the summary prefix tells the two kinds
        // apart.
        String issueReportJSONRoot = createComplexProperty(
                JIRA_FIELD_FIELDS,
                createComplexProperty(JIRA_FIELD_PROJECT, createSingleProperty(JIRA_FIELD_PROJECT_KEY, JIRA_FIELD_PROJECT_KEY_PRJEXT)),
                createSingleProperty(JIRA_FIELD_SUMMARY, summary),
                createSingleProperty(JIRA_FIELD_DESCRIPTION, description),
                createComplexProperty(JIRA_FIELD_ISSUE_TYPE,createSingleProperty(JIRA_FIELD_ISSUE_TYPE_NAME, JIRA_FIELD_ISSUE_TYPE_NAME_BUG)),
                createComplexProperty(JIRA_FIELD_ORIGIN, createSingleProperty(JIRA_FIELD_ORIGIN_VALUE, getOrigin())),
                createSingleProperty(JIRA_FIELD_TOKEN_LABEL, JiraConnectionManager.getInstance().getTokenLabel()),
                createArrayOfComplexValues(JIRA_FIELD_VERSIONS, jsonIssueReportArrayOfComplexValues));

        return encloseInRoot(issueReportJSONRoot);
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the newline character is added to the string
     */
    private static void appendNewLine() {
        stringbuilder.append("\n");
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the doubleline character is added to the string
     */
    private static void appendNewDoubleLine() {
        stringbuilder.append("\n\n");
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the name is added to the string
     */
    private static void appendName(String name) {
        // The asterisks render the label in bold under Jira wiki markup; a null name is
        // concatenated as the text "null".
        stringbuilder.append("*Name:* " + name);
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the Email address is added to the string
     */
    private static void appendEmail(String email) {
        stringbuilder.append("*Email:* " + email);
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the comment is added to the string
     */
    private static void appendComment(String comment) {
        stringbuilder.append("*Comment:* " + comment);
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the user information is added to the string
     */
    private static void appendUserInfo(String name, String email, String comment) {
        // For name n, email e and comment c, this produces "\n\n*Name:* n\n\n*Email:*
        // e\n\n*Comment:* c\n\n", leaving a blank line before whatever is appended next.
        appendNewDoubleLine();
        appendName(name);
        appendNewDoubleLine();
        appendEmail(email);
        appendNewDoubleLine();
        appendComment(comment);
        appendNewDoubleLine();
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the system information is added to the string
     */
    private static void appendSystemInfo() {
        // Appends whatever SystemUtils reports, without a heading or trailing newline.
        stringbuilder.append(SystemUtils.getSystemSummary());
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the last error information is added to the string
     */
    private static void appendLastErrorInfo() {
        // Both null checks are needed: without a default handler or a recorded exception, nothing
        // is appended and the description ends after the earlier sections.
        UncaughtExceptionManager uem = UncaughtExceptionManager.getDefaultExceptionHandler();
        if (uem != null) {
            ExceptionWithTimeOfOccurrence lastException = uem.getLastException();
            if (lastException != null) {
                stringbuilder.append("*Stacktrace of last exception:* ");
                stringbuilder.append(lastException.toString());
                appendNewLine();
            }
        }
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the crash stacktrace is added to the string
     */
    private static void appendCrashStacktrace(CrashReport crashReport) {
        // Relies on the crash report holding a non-null exception, which createBug also reads for
        // the summary.
        stringbuilder.append("*Stacktrace of last exception:* ");
        stringbuilder.append(crashReport.getException().toString());
        appendNewLine();
    }

    /**
     * The following private methods are utility methods that help to setup the
     * Jira Impl string, or to take the logic out of the public methods for
     * better readability the stringbuilder is cleaned before it is used again
     */
    private static void clearStringBuilder() {
        // Replaces the builder with a new instance rather than truncating it; any earlier
        // reference to the old builder keeps its content.
        stringbuilder = new StringBuilder();
    }
    
    /**
     * Chooses the origin value on each call: Systemtest when
     * ApplicationTestInterface.ENABLE_ADVANCED_OPTIONS is true, otherwise Customer.
     */
    static String getOrigin()
    {
        if ( ApplicationTestInterface.ENABLE_ADVANCED_OPTIONS)
            return JIRA_FIELD_ORIGIN_VALUE_SYSTEMTEST;
        return JIRA_FIELD_ORIGIN_VALUE_CUSTOMER;
    }
}
