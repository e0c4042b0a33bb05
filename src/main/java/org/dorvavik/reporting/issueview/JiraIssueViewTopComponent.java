/*
 * Shows JIRA issues in a NetBeans window as a table, with a search field, a hide-done checkbox,
 * and refresh and remove buttons. The constructor builds the form, puts a JiraIssueViewTable into
 * the scroll pane, and restores the checkbox from preferences. It also registers a listener with
 * JiraConnectionManager that reloads the table when issues arrive, then selects an issue and may
 * open it. The public methods that touch the table post their work to the Swing event queue, so it
 * runs on the event thread in call order. The checkbox state is read each time the table is
 * rebuilt, which ties the filter controls to every update. The refresh and hide-done controls ask
 * JiraIssueManager to update the view, and typing in the search field filters the table.
 */
package org.dorvavik.reporting.issueview;

import java.awt.Color;
import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;
import org.dorvavik.core.DorvavikPreferences;
import org.dorvavik.core.branding.handler.api.IBrandingModuleHandler;
import org.dorvavik.core.branding.handler.impl.BrandingHandlerImpl;
import org.dorvavik.reporting.jira.JiraConnectionManager;
import org.dorvavik.reporting.listener.IUpdateListener;
import org.dorvavik.utilities.ui.UIUtils;

/**
 * Cover component which provides the table with JIRA issues, all actions and search filters.
 * 
 */

@NbBundle.Messages({"CTL_JiraIssueViewTopComponent=Jira Issues", "HINT_JiraIssueViewTopComponent=Your reported Jira issues"})
@TopComponent.Description(preferredID = "JiraIssueViewTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class JiraIssueViewTopComponent extends TopComponent {
    /**
     * Must equal the preferredID in the annotation above, because both getDefault and
     * setSelectedJiraIssue find the window by this string.
     */
    private static final String TOP_COMPONENT_ID = "JiraIssueViewTopComponent";
    /**
     * Created once in the constructor and never replaced; every update, filter, selection and
     * removal goes through this single table.
     */
    private JiraIssueViewTable jiraIssueViewTable;
    
    /**
     * Returns the {@code JiraIssueViewTopComponent} instance.
     * @return the instance, or {@code null} if it could not be found
     */
    public static JiraIssueViewTopComponent getDefault() {
        // Stays null when the lookup finds nothing or finds a component of another class, so
        // callers must check the result before using it.
        JiraIssueViewTopComponent jiraIssueViewTopComponent = null;
        TopComponent topComponent = UIUtils.getTopComponent(TOP_COMPONENT_ID);
        // The instanceof test also fails for a null lookup result, which is why no separate null
        // check is needed.
        if(topComponent instanceof JiraIssueViewTopComponent) {
            jiraIssueViewTopComponent = (JiraIssueViewTopComponent)topComponent;
        }
        return jiraIssueViewTopComponent;
    }

    /**
     * Constructor of {@code JiraIssueViewTopComponent}. Sets the default values
     * for this component and adds the {@code JiraIssueViewTable} to the view.
     */
    private JiraIssueViewTopComponent() {
        // This must run first, because it creates scpJiraIssueView and chkHideDone, which the
        // following lines use; calling them earlier would hit null fields.
        initComponents();
        setName(Bundle.CTL_JiraIssueViewTopComponent());
        setToolTipText(Bundle.HINT_JiraIssueViewTopComponent());
        
        jiraIssueViewTable = new JiraIssueViewTable();
        // The table becomes the scroll pane's viewport, so its header and rows scroll inside the
        // area laid out in initComponents.
        scpJiraIssueView.setViewportView(jiraIssueViewTable);
        
        // The default of false means done issues are shown until the user has ticked the checkbox
        // once.
        boolean hideDoneIssuesPreferences = DorvavikPreferences.getBoolean(JiraIssueViewTopComponent.class,
                "JiraIssueViewHideDone", false);
        // Calling setSelected from code does not fire the checkbox's ActionListener, so restoring
        // the preference neither saves it again nor triggers a refresh.
        chkHideDone.setSelected(hideDoneIssuesPreferences);

        // Register an update listener, in case JIRA issues have been updated.
        JiraConnectionManager.getInstance().addUpdateListener(new IUpdateListener() {
            @Override
            public void update(ArrayList<JiraIssue> issues, boolean openIssueDetails, String selectedIssue) {

                // updateView is posted to the event queue before the selection runnables below,
                // and the queue runs them in FIFO order, so the table is refilled before the key
                // is looked up.
                updateView(issues);

                // In case open is set, open the selected issue details.
                if (openIssueDetails) {
                    // With openIssueDetails true, the window is brought to the front and the issue
                    // is selected. The details request is queued after that, so it opens the issue
                    // that was just selected.
                    setSelectedJiraIssue(selectedIssue, true);
                    openIssueDetails();
                } else {
                    // Without the open flag, the issue is still selected, but the window is not
                    // forced into view.
                    setSelectedJiraIssue(selectedIssue, false);
                }
            }
        });
    }
    
    /**
     * Selects a specific issue in the issue view table.
     * @param key JIRA key of the issue to select.
     * @param forceOpenTopComponent If {@code true} the issue view table will be opened 
     *                              and brought to front.
     */
    public void setSelectedJiraIssue(final String key, final boolean forceOpenTopComponent) {
        // The selection runs later on the event thread, so this method returns right away and may
        // be called from a background thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The window is looked up through WindowManager. If it is not found, the window is
                // not made visible, but the key is still selected in the table.
                TopComponent topComponent = WindowManager.getDefault().findTopComponent(TOP_COMPONENT_ID);
                
                // requestVisible runs only when the caller asked for it, so background updates do
                // not steal focus from other windows.
                if (topComponent != null && forceOpenTopComponent) {
                    topComponent.requestVisible();
                }
                // Whatever is in the key is passed straight to the table; how an unknown or empty
                // key is treated is up to the table.
                jiraIssueViewTable.setSelectedIssue(key);
            }
        });
    }
    
    /**
     * Update the table with the given issues.
     * @param issues JIRA issues to be displayed in the table.
     */
    public void updateView(final ArrayList<JiraIssue> issues) {
        // Both the table update and the read of the checkbox happen on the event thread when the
        // runnable runs, not when updateView is called.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A null list is ignored, so the table keeps its previous rows instead of being
                // cleared.
                if (issues != null) {
                    // The hide-done flag is read fresh on every update. Ticking the checkbox
                    // therefore takes effect only with the next update, which
                    // chkHideDoneActionPerformed requests at once.
                    jiraIssueViewTable.updateTable(issues, chkHideDone.isSelected());
                }
            }
        });
    }
    
    /**
     * Open the details of the selected issue.
     */
    public void openIssueDetails() {
        // Queuing this call puts it behind any updates and selections already posted, so it acts
        // on the table as they leave it.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                jiraIssueViewTable.openIssueDetails();
            }
        });
    }
    
    /**
     * Clear the search fields and reset the table.
     */
    public void clearSearch() {
        // This is not wrapped in invokeLater, so callers must already be on the Swing event
        // thread.
        txtSearch.setText("");
        // setText does not produce key events, so the handler is called directly with a null
        // event. It ignores the event and applies the now empty filter.
        txtSearchKeyReleased(null);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every field in the variables block is created here. The constructor depends on this
        // before it touches the scroll pane or the checkbox.
        pnlActions = new javax.swing.JPanel();
        lblRemoveIssue = new javax.swing.JLabel();
        lblRefresh = new javax.swing.JLabel();
        pnlSearch = new javax.swing.JPanel();
        pnlSearchIcon = new javax.swing.JLabel();
        txtSearch = new javax.swing.JTextField();
        chkHideDone = new javax.swing.JCheckBox();
        scpJiraIssueView = new javax.swing.JScrollPane();

        pnlActions.setName("pnlActions"); // NOI18N
        pnlActions.setPreferredSize(new java.awt.Dimension(24, 100));

        // The icons for the buttons and search field come from the branding handler, so the look
        // is swapped through branding rather than through this form.
        lblRemoveIssue.setIcon(new javax.swing.ImageIcon(BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getImage(IBrandingModuleHandler.ToolIcon.Issue_View_Delete)));
        org.openide.awt.Mnemonics.setLocalizedText(lblRemoveIssue, org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.lblRemoveIssue.text")); // NOI18N
        lblRemoveIssue.setToolTipText(org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.lblRemoveIssue.toolTipText")); // NOI18N
        lblRemoveIssue.setMaximumSize(new java.awt.Dimension(24, 24));
        lblRemoveIssue.setMinimumSize(new java.awt.Dimension(24, 24));
        lblRemoveIssue.setName("lblRemoveIssue"); // NOI18N
        lblRemoveIssue.setPreferredSize(new java.awt.Dimension(24, 24));
        // The labels act as buttons: clicking them runs the action, and entering or leaving them
        // toggles a hover border.
        lblRemoveIssue.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblRemoveIssueMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                lblRemoveIssueMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                lblRemoveIssueMouseExited(evt);
            }
        });

        lblRefresh.setIcon(new javax.swing.ImageIcon(BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getImage(IBrandingModuleHandler.ToolIcon.Issue_View_Refresh)));
        org.openide.awt.Mnemonics.setLocalizedText(lblRefresh, org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.lblRefresh.text")); // NOI18N
        lblRefresh.setToolTipText(org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.lblRefresh.toolTipText")); // NOI18N
        lblRefresh.setMaximumSize(new java.awt.Dimension(24, 24));
        lblRefresh.setMinimumSize(new java.awt.Dimension(24, 24));
        lblRefresh.setName("lblRefresh"); // NOI18N
        lblRefresh.setPreferredSize(new java.awt.Dimension(24, 24));
        lblRefresh.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblRefreshMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                lblRefreshMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                lblRefreshMouseExited(evt);
            }
        });

        javax.swing.GroupLayout pnlActionsLayout = new javax.swing.GroupLayout(pnlActions);
        pnlActions.setLayout(pnlActionsLayout);
        // The action column is 24 pixels wide, with a 13-pixel gap to its right, so the icons
        // stack vertically beside the table.
        pnlActionsLayout.setHorizontalGroup(
            pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlActionsLayout.createSequentialGroup()
                .addGroup(pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(lblRemoveIssue, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblRefresh, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(13, 13, 13))
        );
        pnlActionsLayout.setVerticalGroup(
            pnlActionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlActionsLayout.createSequentialGroup()
                .addComponent(lblRefresh, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblRemoveIssue, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 91, Short.MAX_VALUE))
        );

        pnlSearch.setName("pnlSearch"); // NOI18N
        pnlSearch.setPreferredSize(new java.awt.Dimension(478, 29));

        pnlSearchIcon.setIcon(new javax.swing.ImageIcon(BrandingHandlerImpl.getDefault().getBrandingModuleHandler().getImage(IBrandingModuleHandler.ToolIcon.Issue_View_Search)));
        org.openide.awt.Mnemonics.setLocalizedText(pnlSearchIcon, org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.pnlSearchIcon.text")); // NOI18N
        pnlSearchIcon.setMaximumSize(new java.awt.Dimension(24, 24));
        pnlSearchIcon.setMinimumSize(new java.awt.Dimension(24, 24));
        pnlSearchIcon.setName("pnlSearchIcon"); // NOI18N
        pnlSearchIcon.setPreferredSize(new java.awt.Dimension(24, 24));

        // The field starts with text from the resource bundle, but no filter is applied until the
        // first key release or clearSearch.
        txtSearch.setText(org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.txtSearch.text")); // NOI18N
        txtSearch.setName("txtSearch"); // NOI18N
        // Only key releases update the filter. Text changed in code through setText needs an
        // explicit call to the handler, as clearSearch does.
        txtSearch.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txtSearchKeyReleased(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(chkHideDone, org.openide.util.NbBundle.getMessage(JiraIssueViewTopComponent.class, "JiraIssueViewTopComponent.chkHideDone.text")); // NOI18N
        chkHideDone.setName("chkHideDone"); // NOI18N
        chkHideDone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkHideDoneActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlSearchLayout = new javax.swing.GroupLayout(pnlSearch);
        pnlSearch.setLayout(pnlSearchLayout);
        // The search field takes all spare width (preferred 361, unbounded maximum), while the
        // icon and checkbox keep fixed widths of 24 and 199.
        pnlSearchLayout.setHorizontalGroup(
            pnlSearchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSearchLayout.createSequentialGroup()
                .addComponent(pnlSearchIcon, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtSearch, javax.swing.GroupLayout.DEFAULT_SIZE, 361, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkHideDone, javax.swing.GroupLayout.PREFERRED_SIZE, 199, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18))
        );
        pnlSearchLayout.setVerticalGroup(
            pnlSearchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSearchLayout.createSequentialGroup()
                .addGroup(pnlSearchLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(pnlSearchIcon, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkHideDone))
                .addGap(0, 5, Short.MAX_VALUE))
        );

        scpJiraIssueView.setName("scpJiraIssueView"); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The action column sits left of a stack holding the search panel above the scroll pane,
        // and both share the remaining width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlActions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlSearch, javax.swing.GroupLayout.DEFAULT_SIZE, 614, Short.MAX_VALUE)
                    .addComponent(scpJiraIssueView))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlActions, javax.swing.GroupLayout.DEFAULT_SIZE, 145, Short.MAX_VALUE)
                    .addComponent(scpJiraIssueView))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs only on user clicks, because the restore in the constructor goes through setSelected,
     * which fires no ActionListener.
     */
    private void chkHideDoneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chkHideDoneActionPerformed
        // Save the hide done preference and trigger a refresh in order to update the table.
        DorvavikPreferences.setBoolean(JiraIssueViewTopComponent.class, "JiraIssueViewHideDone", chkHideDone.isSelected());
        // The new filter state reaches the table only through the update that this request leads
        // to, because updateView reads chkHideDone at that time.
        JiraIssueManager.getDefault().updateIssueView(true, false, "");
    }//GEN-LAST:event_chkHideDoneActionPerformed

    private void lblRemoveIssueMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRemoveIssueMouseEntered
        // A disabled label gets no hover border, so it does not look clickable.
        if(lblRemoveIssue.isEnabled())
            lblRemoveIssue.setBorder(BorderFactory.createLineBorder(Color.gray, 1, true));
    }//GEN-LAST:event_lblRemoveIssueMouseEntered

    private void lblRemoveIssueMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRemoveIssueMouseExited
        // The border is cleared on exit whether or not the label is enabled, so no hover frame is
        // left behind.
        lblRemoveIssue.setBorder(null);
    }//GEN-LAST:event_lblRemoveIssueMouseExited

    /**
     * Without a selected row, nothing happens and no dialog appears.
     */
    private void lblRemoveIssueMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRemoveIssueMouseClicked
        // Check, if there are selected issues and ask the user, if they should be removed from the table.
        if(jiraIssueViewTable.getSelectedRowCount() > 0) {
            // The dialog is modal and centred on the main application window; the click handler
            // waits here until the user answers.
            int retval = JOptionPane.showConfirmDialog(UIUtils.getRCPMainWindow(), 
                    "Do you want to remove the selected issue(s) from the view?", 
                    "Remove selected issue(s)", 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.INFORMATION_MESSAGE);

            // Any answer other than Yes, including closing the dialog, leaves the table unchanged.
            if (retval == JOptionPane.YES_OPTION) {
                jiraIssueViewTable.removeSelectedIssues();
            }
        }
    }//GEN-LAST:event_lblRemoveIssueMouseClicked

    /**
     * Every key release refilters the table, including keys that do not change the text, such as
     * arrows.
     */
    private void txtSearchKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtSearchKeyReleased
        // Trigger the filter on every key release event.
        jiraIssueViewTable.setFilter(txtSearch.getText());
    }//GEN-LAST:event_txtSearchKeyReleased

    /**
     * The same request as in the hide-done handler, so a refresh also applies the current checkbox
     * state.
     */
    private void lblRefreshMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRefreshMouseClicked
        // Trigger a refresh of the issue view.
        JiraIssueManager.getDefault().updateIssueView(true, false, "");
    }//GEN-LAST:event_lblRefreshMouseClicked

    private void lblRefreshMouseEntered(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRefreshMouseEntered
        if(lblRefresh.isEnabled())
            lblRefresh.setBorder(BorderFactory.createLineBorder(Color.gray, 1, true));
    }//GEN-LAST:event_lblRefreshMouseEntered

    private void lblRefreshMouseExited(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblRefreshMouseExited
        lblRefresh.setBorder(null);
    }//GEN-LAST:event_lblRefreshMouseExited

    /**
     * The window needs no setup when it opens; the listener and table are set up once in the
     * constructor.
     */
    @Override
    public void componentOpened() {}

    @Override
    public void componentClosed() {}

    /**
     * Only a version marker is written to the stored properties; no table contents, search text or
     * checkbox state are kept here.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox chkHideDone;
    private javax.swing.JLabel lblRefresh;
    private javax.swing.JLabel lblRemoveIssue;
    private javax.swing.JPanel pnlActions;
    private javax.swing.JPanel pnlSearch;
    private javax.swing.JLabel pnlSearchIcon;
    private javax.swing.JScrollPane scpJiraIssueView;
    private javax.swing.JTextField txtSearch;
    // End of variables declaration//GEN-END:variables
}
