/*
 * One comment of a Jira issue as fetched from the server.
 */
package org.dorvavik.reporting.issueview;

/**
 * Plain holder for one comment's author, timestamps and body, each starting as an empty string
 * until it is set. JiraIssue.setComments reads the length of each body, so a body set to null
 * makes that call fail.
 */
public class JiraIssueComment {

    private String author = "";
    private String created = "";
    private String updated = "";
    private String body = "";

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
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

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
