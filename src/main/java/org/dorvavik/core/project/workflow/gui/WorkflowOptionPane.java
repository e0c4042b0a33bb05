/*
 * The option pane of the program's workflow dialogs. showMessageDialog may be called from any
 * thread: the dialog is shown on the event thread, and the caller waits until it is closed.
 */
package org.dorvavik.core.project.workflow.gui;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

import org.dorvavik.utilities.system.SystemUtils;

public class WorkflowOptionPane extends JOptionPane {

    public static void showMessageDialog(Component parent, Object message, String title, int messageType) {
        if (EventQueue.isDispatchThread()) {
            JOptionPane.showMessageDialog(parent, message, title, messageType);
            return;
        }
        try {
            EventQueue.invokeAndWait(() -> JOptionPane.showMessageDialog(parent, message, title, messageType));
        } catch (InterruptedException | InvocationTargetException ex) {
            SystemUtils.printStackTrace(ex, false);
        }
    }
}
