/*
 * Small helpers shared by the program's parts.
 */
package org.dorvavik.utilities;

import java.awt.EventQueue;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.dorvavik.utilities.ui.UIUtils;

public final class CommonUtils {

    private static final Logger LOGGER = Logger.getLogger(CommonUtils.class.getName());

    private CommonUtils() {
    }

    /**
     * Logs the message and, once the main window is up, shows it in an error dialog without
     * waiting for it to be closed.
     */
    public static void displayErrorMessage(String message) {
        LOGGER.severe(message);
        if (UIUtils.isRCPMainWindowReady()) {
            EventQueue.invokeLater(() -> JOptionPane.showMessageDialog(UIUtils.getRCPMainWindow(), message, "Error", JOptionPane.ERROR_MESSAGE));
        }
    }
}
