/*
 * One own Jira issue as fetched from the server: its fields, its comments and, per field, whether
 * it changed since the copy saved at the last fetch. savePreferences keeps that copy by the issue's
 * key and loadPreferences reads it back; description and comments are kept by their length only,
 * which is all the comparison reads.
 */
package org.dorvavik.reporting.issueview;

import java.util.ArrayList;

import org.dorvavik.core.DorvavikPreferences;

/**
 * Holds a fetched issue in plain fields with setters; the two length fields are derived only by
 * setDescription and setComments, or read back by loadPreferences. load and save build each
 * preference key from the issue key and a field name under the JiraIssue node, syncing on every
 * read and flushing on every write. loadPreferences overwrites the current summary, type, status,
 * resolution, fix versions and both lengths with the saved values, so calling it on a freshly
 * fetched issue replaces those values. Created, updated, the description text and the comments are
 * neither saved nor loaded. The *Updated flags are only ever set from outside through their
 * setters.
 */
public class JiraIssue {

    /**
     * Prefixes every saved key, so it must be set before loadPreferences or savePreferences; left
     * empty, the keys become ".summary" and so on.
     */
    private String key = "";
    private String summary = "";
    private String type = "";
    private String created = "";
    private String updated = "";
    private String status = "";
    private String resolution = "";
    private String fixVersions = "";
    private String description = "";
    /**
     * Kept apart from the text so that a loaded copy can carry a length without its description;
     * zero until setDescription or loadPreferences sets it.
     */
    private int descriptionLength = 0;
    private ArrayList<JiraIssueComment> comments = new ArrayList<>();
    /**
     * Sum of the body lengths, not the number of comments: bodies "ab" and "cde" give 5.
     */
    private int commentLength = 0;

    /**
     * All flags start false, and nothing in this class changes them except their own setters.
     */
    private boolean summaryUpdated;
    private boolean typeUpdated;
    private boolean statusUpdated;
    private boolean resolutionUpdated;
    private boolean fixVersionsUpdated;
    private boolean descriptionUpdated;
    private boolean commentsUpdated;

    public JiraIssue() {
    }

    public JiraIssue(String key) {
        this.key = key;
    }

    /**
     * Reads the copy saved under this issue's key; fields never saved keep their defaults.
     */
    public void loadPreferences() {
        // Each field passes its current value as the default, so a field that was never saved
        // keeps what it holds.
        summary = load("summary", summary);
        type = load("type", type);
        status = load("status", status);
        resolution = load("resolution", resolution);
        fixVersions = load("fixVersions", fixVersions);
        // Stored as text because preferences hold strings here; the "0" default gives 0 on the
        // first load, and saved text that is not a number makes parseInt throw
        // NumberFormatException.
        descriptionLength = Integer.parseInt(load("descriptionLength", "0"));
        commentLength = Integer.parseInt(load("commentLength", "0"));
    }

    /**
     * Saves this issue as the copy the next fetch is compared with.
     */
    public void savePreferences() {
        // Every save flushes on its own, so one call writes and flushes seven times.
        save("summary", summary);
        save("type", type);
        save("status", status);
        save("resolution", resolution);
        save("fixVersions", fixVersions);
        save("descriptionLength", String.valueOf(descriptionLength));
        save("commentLength", String.valueOf(commentLength));
    }

    private String load(String field, String defaultValue) {
        // For the issue "ABC-1" and the field "summary", the key is "ABC-1.summary" in the node of
        // JiraIssue.
        return DorvavikPreferences.getString(JiraIssue.class, key + "." + field, defaultValue, true);
    }

    private void save(String field, String value) {
        DorvavikPreferences.setString(JiraIssue.class, key + "." + field, value, true);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /**
     * @return the fix version names joined by ", "
     */
    public String getFixVersion() {
        // The name differs from the field and the setter; the getter returns the text exactly as
        // setFixVersions stored it.
        return fixVersions;
    }

    public void setFixVersions(String fixVersions) {
        this.fixVersions = fixVersions;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        // A null description throws NullPointerException here; the length counts UTF-16 chars.
        this.descriptionLength = description.length();
    }

    public int getDescriptionLength() {
        return descriptionLength;
    }

    public ArrayList<JiraIssueComment> getComments() {
        // Returns the held list itself, not a copy.
        return comments;
    }

    /**
     * Also sets the comment length, the number of characters of all comment bodies.
     */
    public void setComments(ArrayList<JiraIssueComment> comments) {
        this.comments = comments;
        // The list is held by reference, so later additions to it leave commentLength unchanged; a
        // null list or a null body throws NullPointerException.
        this.commentLength = comments.stream().mapToInt(comment -> comment.getBody().length()).sum();
    }

    public int getCommentLength() {
        return commentLength;
    }

    public boolean isSummaryUpdated() {
        return summaryUpdated;
    }

    public void setSummaryUpdated(boolean summaryUpdated) {
        this.summaryUpdated = summaryUpdated;
    }

    public boolean isTypeUpdated() {
        return typeUpdated;
    }

    public void setTypeUpdated(boolean typeUpdated) {
        this.typeUpdated = typeUpdated;
    }

    public boolean isStatusUpdated() {
        return statusUpdated;
    }

    public void setStatusUpdated(boolean statusUpdated) {
        this.statusUpdated = statusUpdated;
    }

    public boolean isResolutionUpdated() {
        return resolutionUpdated;
    }

    public void setResolutionUpdated(boolean resolutionUpdated) {
        this.resolutionUpdated = resolutionUpdated;
    }

    public boolean isFixVersionsUpdated() {
        return fixVersionsUpdated;
    }

    public void setFixVersionsUpdated(boolean fixVersionsUpdated) {
        this.fixVersionsUpdated = fixVersionsUpdated;
    }

    public boolean isDescriptionUpdated() {
        return descriptionUpdated;
    }

    public void setDescriptionUpdated(boolean descriptionUpdated) {
        this.descriptionUpdated = descriptionUpdated;
    }

    public boolean isCommentsUpdated() {
        return commentsUpdated;
    }

    public void setCommentsUpdated(boolean commentsUpdated) {
        this.commentsUpdated = commentsUpdated;
    }
}
