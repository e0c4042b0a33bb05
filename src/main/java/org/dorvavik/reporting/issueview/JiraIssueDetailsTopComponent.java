/*
 * Shows one issue's fields, description and comment thread as read-only text in a NetBeans window,
 * with a box for posting a new comment. setIssue copies the issue's values into the widgets and
 * keeps the issue so the send button knows which key to post to. Sending goes through
 * JiraConnectionManager and then asks JiraIssueManager to fetch issues again. A failed send shows
 * a coloured line under the input box. A document listener on the input box updates the send
 * button as its text changes, and getDefault finds the window by its ID because the constructor is
 * private.
 */
package org.dorvavik.reporting.issueview;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.reporting.jira.JiraConnectionManager;
import org.dorvavik.utilities.ui.DorvavikUIManager;
import org.dorvavik.utilities.ui.UIUtils;

/**
 * Top component which displays the details and comments of a Jira issue.
 */
@ConvertAsProperties(dtd = "-//org.dorvavik.reporting.issueview//JiraIssueDetails//EN",
autostore = false)
@NbBundle.Messages({"CTL_JiraIssueDetailsTopComponent=Jira Issue Details", "HINT_JiraIssueDetailsTopComponent=Details and comments of a Jira issue"})
@TopComponent.Description(preferredID = "JiraIssueDetailsTopComponent",
persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED)
public final class JiraIssueDetailsTopComponent extends TopComponent {

    /**
     * Must equal the preferredID in the TopComponent.Description annotation above, since
     * getDefault looks the window up by this string.
     */
    private static final String TOP_COMPONENT_ID = "JiraIssueDetailsTopComponent";
    /**
     * Applied only to the key header label in initComponents.
     */
    private static final Font HEADER_FONT = new Font("Arial", Font.BOLD, 25);
    /**
     * Put in front of the issue key for the header, so key PRJ-7 is shown as "Details of issue:
     * PRJ-7".
     */
    private static final String HEADER_PREFIX = "Details of issue: ";
    /**
     * The last non-null issue given to setIssue; the send handler reads its key to know which
     * issue the comment goes to.
     */
    private JiraIssue issue;

    /**
     * Returns null when the lookup finds nothing or finds a window of another type, because
     * instanceof is false for null; callers have to check the result before using it.
     */
    public static JiraIssueDetailsTopComponent getDefault() {
        JiraIssueDetailsTopComponent jiraIssueDetailsTopComponent = null;
        TopComponent topComponent = UIUtils.getTopComponent(TOP_COMPONENT_ID);
        if (topComponent instanceof JiraIssueDetailsTopComponent) {
            jiraIssueDetailsTopComponent = (JiraIssueDetailsTopComponent) topComponent;
        }
        return jiraIssueDetailsTopComponent;
    }

    private JiraIssueDetailsTopComponent() {
        // initComponents has to run first, because it creates lblHint, which setWarningHint writes
        // to, and every other widget the rest of the class uses.
        initComponents();
        setName(Bundle.CTL_JiraIssueDetailsTopComponent());
        setToolTipText(Bundle.HINT_JiraIssueDetailsTopComponent());
        // An empty hint clears the warning label, so the window opens with no warning shown.
        setWarningHint("");
    }

    /**
     * Fills every display field from the issue, or blanks them all for null. The fields are not
     * editable, so calls here are how their content changes after construction. A non-null issue
     * must return a non-null comment list, because isEmpty is called on it directly.
     */
    public void setIssue(JiraIssue issue) {
        if (issue != null) {
            lblKey.setText(HEADER_PREFIX + issue.getKey());
            txtSummary.setText(issue.getSummary());
            txtType.setText(issue.getType());
            txtCreated.setText(issue.getCreated());
            txtUpdated.setText(issue.getUpdated());
            txtStatus.setText(issue.getStatus());
            txtResolution.setText(issue.getResolution());
            txtFixVersions.setText(issue.getFixVersion());
            txaDescription.setText(issue.getDescription());

            // An empty list shows a placeholder text instead of leaving the comment area blank.
            if (issue.getComments().isEmpty()) {
                txaComments.setText("No comments");
            } else {
                // Each comment becomes one block: a rule line, a blank line, a header line "author
                // added a comment - Created: c - Updated: u", the body, then a closing rule and a
                // blank line. With two comments the blocks are stacked, so the first block's
                // closing rule and the second block's opening rule appear one after the other.
                StringBuilder sb = new StringBuilder();
                for (JiraIssueComment currentComment : issue.getComments()) {
                    sb.append("________________________________________________________________________________________________");
                    sb.append("\n\n");

                    sb.append(currentComment.getAuthor()).append(" added a comment - Created: ").append(currentComment.getCreated())
                            .append(" - Updated: ").append(currentComment.getUpdated()).append("\n");
                    sb.append(currentComment.getBody());
                    sb.append("\n");
                    sb.append("________________________________________________________________________________________________");
                    sb.append("\n\n");
                }
                txaComments.setText(sb.toString());
            }
            // Stored only on the non-null path; the null branch below leaves the previous issue in
            // this field.
            this.issue = issue;
        } else {
            // Null clears every widget, including the comment area, which stays empty instead of
            // showing the placeholder; the issue field keeps its last value.
            lblKey.setText("");
            txtSummary.setText("");
            txtType.setText("");
            txtCreated.setText("");
            txtUpdated.setText("");
            txtStatus.setText("");
            txtResolution.setText("");
            txtFixVersions.setText("");
            txaDescription.setText("");
            txaComments.setText("");
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        txtSummary = new JTextField();
        lblSummary = new JLabel();
        lblKey = new JLabel();
        txtType = new JTextField();
        lblType = new JLabel();
        txtCreated = new JTextField();
        lblCreated = new JLabel();
        txtUpdated = new JTextField();
        lblUpdated = new JLabel();
        txtStatus = new JTextField();
        lblStatus = new JLabel();
        txtResolution = new JTextField();
        lblResolution = new JLabel();
        txtFixVersions = new JTextField();
        lblFixVersions = new JLabel();
        pnlSouth = new JPanel();
        scaDescription = new JScrollPane();
        txaDescription = new JTextArea();
        scaComments = new JScrollPane();
        txaComments = new JTextArea();
        scaSendComment = new JScrollPane();
        txaSendComment = new JTextArea();
        // The listener refers to btnSendComment, which is created a few lines below. This works
        // because document events fire only when the text changes, and that happens after
        // construction. Until the first edit, the button keeps its default enabled state.
        txaSendComment.getDocument().addDocumentListener(new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                btnSendComment.setEnabled(!txaSendComment.getText().isEmpty());
            }
            public void insertUpdate(DocumentEvent e) {
                btnSendComment.setEnabled(!txaSendComment.getText().isEmpty());
            }
            // Attribute changes carry no text change, so the button state is left as it is.
            public void changedUpdate(DocumentEvent e) {
            }
        });
        btnSendComment = new JButton();
        lblHint = new JLabel();

        // A tiny minimum lets the window system shrink the component freely; the layout stretches
        // the widgets when more room is given.
        setMinimumSize(new Dimension(10, 10));

        // The summary and the other detail fields start with bundle text and are read-only;
        // setIssue replaces their content.
        txtSummary.setEditable(false);
        txtSummary.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtSummary.text")); // NOI18N
        txtSummary.setName("txtSummary"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblSummary, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblSummary.text")); // NOI18N
        lblSummary.setName("lblSummary"); // NOI18N

        // The header uses the large bold font; its row is fixed at 50 pixels high in the vertical
        // layout below.
        lblKey.setFont(HEADER_FONT);
        org.openide.awt.Mnemonics.setLocalizedText(lblKey, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblKey.text")); // NOI18N
        lblKey.setName("lblKey"); // NOI18N

        txtType.setEditable(false);
        txtType.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtType.text")); // NOI18N
        txtType.setName("txtType"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblType, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblType.text")); // NOI18N
        lblType.setName("lblType"); // NOI18N

        txtCreated.setEditable(false);
        txtCreated.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtCreated.text")); // NOI18N
        txtCreated.setName("txtCreated"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblCreated, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblCreated.text")); // NOI18N
        lblCreated.setName("lblCreated"); // NOI18N

        txtUpdated.setEditable(false);
        txtUpdated.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtUpdated.text")); // NOI18N
        txtUpdated.setName("txtUpdated"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblUpdated, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblUpdated.text")); // NOI18N
        lblUpdated.setName("lblUpdated"); // NOI18N

        txtStatus.setEditable(false);
        txtStatus.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtStatus.text")); // NOI18N
        txtStatus.setName("txtStatus"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblStatus, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblStatus.text")); // NOI18N
        lblStatus.setName("lblStatus"); // NOI18N

        txtResolution.setEditable(false);
        txtResolution.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtResolution.text")); // NOI18N
        txtResolution.setName("txtResolution"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblResolution, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblResolution.text")); // NOI18N
        lblResolution.setName("lblResolution"); // NOI18N

        txtFixVersions.setEditable(false);
        txtFixVersions.setText(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txtFixVersions.text")); // NOI18N
        txtFixVersions.setName("txtFixVersions"); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(lblFixVersions, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblFixVersions.text")); // NOI18N
        lblFixVersions.setName("lblFixVersions"); // NOI18N

        pnlSouth.setName("pnlSouth"); // NOI18N

        // The description and comment panes have their titled borders on the scroll pane, while
        // the new-comment box puts its border on the text area itself.
        scaDescription.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.scaDescription.border.title"))); // NOI18N

        // Both read-only areas ask for 20 columns by 5 rows as their preferred size; the group
        // layout stretches them beyond that.
        txaDescription.setEditable(false);
        txaDescription.setColumns(20);
        txaDescription.setRows(5);
        scaDescription.setViewportView(txaDescription);

        scaComments.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.scaComments.border.title"))); // NOI18N

        txaComments.setEditable(false);
        txaComments.setColumns(20);
        txaComments.setRows(5);
        scaComments.setViewportView(txaComments);

        txaSendComment.setColumns(20);
        txaSendComment.setRows(5);
        // Because this border belongs to the text area inside the viewport, it scrolls together
        // with the typed text.
        txaSendComment.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.txaSendComment.border.title"))); // NOI18N
        scaSendComment.setViewportView(txaSendComment);

        org.openide.awt.Mnemonics.setLocalizedText(btnSendComment, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.btnSendComment.text")); // NOI18N
        // Clicks go to btnSendCommentActionPerformed.
        btnSendComment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSendCommentActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(lblHint, NbBundle.getMessage(JiraIssueDetailsTopComponent.class, "JiraIssueDetailsTopComponent.lblHint.text")); // NOI18N

        // Across the width, the description and comment panes fill the whole panel, and the
        // description prefers 798 pixels. The bottom row puts the hint under the input box, with
        // the send button to their right.
        GroupLayout pnlSouthLayout = new GroupLayout(pnlSouth);
        pnlSouth.setLayout(pnlSouthLayout);
        pnlSouthLayout.setHorizontalGroup(
            pnlSouthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSouthLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSouthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scaDescription, GroupLayout.DEFAULT_SIZE, 798, Short.MAX_VALUE)
                    .addComponent(scaComments, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlSouthLayout.createSequentialGroup()
                        .addGroup(pnlSouthLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(lblHint, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(scaSendComment))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSendComment)))
                .addContainerGap())
        );
        // Vertically, the description (67 pixels preferred) and the comments (64 pixels preferred)
        // share all spare height. The input box is fixed at 50 pixels with the button beside it,
        // and the hint is fixed at 28 pixels.
        pnlSouthLayout.setVerticalGroup(
            pnlSouthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSouthLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scaDescription, GroupLayout.DEFAULT_SIZE, 67, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scaComments, GroupLayout.DEFAULT_SIZE, 64, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSouthLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scaSendComment, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSendComment))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblHint, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The key header and the south panel take the full width; between them each label sits in
        // a left column and its field in a right column. The label column is a non-resizable
        // group, so all labels share one width, set by the widest label or the 85-pixel preference
        // of the fix-versions label.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlSouth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(lblKey, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(lblSummary, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblCreated, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblUpdated, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblStatus, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblResolution, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblFixVersions, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtType)
                            .addComponent(txtSummary)
                            .addComponent(txtCreated)
                            .addComponent(txtUpdated)
                            .addComponent(txtStatus)
                            .addComponent(txtResolution)
                            .addComponent(txtFixVersions))))
                .addContainerGap())
        );
        // Vertically the header is fixed at 50 pixels, followed by seven label and field rows.
        // Each row is a non-resizable group, so a label takes its field's height, except the last
        // three labels, which are fixed at 22 pixels. The south panel gets all remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblKey, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtSummary)
                    .addComponent(lblSummary, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtType)
                    .addComponent(lblType, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtCreated)
                    .addComponent(lblCreated, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtUpdated)
                    .addComponent(lblUpdated, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtStatus)
                    .addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtResolution)
                    .addComponent(lblResolution, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(txtFixVersions)
                    .addComponent(lblFixVersions, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSouth, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Does nothing unless there is a stored issue with a non-empty key and the input box has text.
     * On success it asks JiraIssueManager to fetch issues again with no notification, no details
     * opening and no selection. It then clears the input, which disables the button through the
     * document listener, and clears any warning. On failure the text is kept so it can be sent
     * again, and the warning includes the support address from the branding handler.
     */
    private void btnSendCommentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSendCommentActionPerformed
        if (issue != null && issue.getKey() != null && !issue.getKey().isEmpty() && !txaSendComment.getText().isEmpty()) {
            if (JiraConnectionManager.getInstance().executeAddComment(issue.getKey(), txaSendComment.getText())) {
                JiraIssueManager.getDefault().updateIssueView(false, false, "");
                txaSendComment.setText("");
                setWarningHint("");
            } else {
                setWarningHint("Unable to send the comment. Please check your internet connection or contact our support: " + BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getCompanySupportEmail());
            }
        }
    }//GEN-LAST:event_btnSendCommentActionPerformed

    /**
     * Null leaves the label as it is and an empty string clears it. Any other text is wrapped in
     * an html font element coloured with the look-and-feel's treeNodeWarningText colour. The
     * colour attribute is '#' followed by the hex string, so FF8800 gives '#FF8800'.
     */
    private void setWarningHint(String hint) {
        if (hint != null) {
            if (hint.isEmpty()) {
                lblHint.setText("");
            } else {
                String hexColorString = DorvavikUIManager.getColorHexString(UIManager.getDefaults().getColor("treeNodeWarningText"));
                lblHint.setText("<html><font color='#" + hexColorString + "'>" + hint + "</font></html>");
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnSendComment;
    private JLabel lblCreated;
    private JLabel lblFixVersions;
    /**
     * Shows the warning set by setWarningHint; empty text means no warning is shown.
     */
    private JLabel lblHint;
    private JLabel lblKey;
    private JLabel lblResolution;
    private JLabel lblStatus;
    private JLabel lblSummary;
    private JLabel lblType;
    private JLabel lblUpdated;
    private JPanel pnlSouth;
    private JScrollPane scaComments;
    private JScrollPane scaDescription;
    private JScrollPane scaSendComment;
    /**
     * Holds the comment thread text built by setIssue.
     */
    private JTextArea txaComments;
    private JTextArea txaDescription;
    /**
     * The only editable text component; its document listener drives the send button.
     */
    private JTextArea txaSendComment;
    private JTextField txtCreated;
    private JTextField txtFixVersions;
    private JTextField txtResolution;
    private JTextField txtStatus;
    private JTextField txtSummary;
    private JTextField txtType;
    private JTextField txtUpdated;
    // End of variables declaration//GEN-END:variables

    /**
     * {@inheritDoc }
     */
    @Override
    public void componentOpened() {
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void componentClosed() {
    }

    /**
     * Writes only a version marker and no issue data, so a restored window shows its initial
     * bundle text until setIssue is called.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }
}
