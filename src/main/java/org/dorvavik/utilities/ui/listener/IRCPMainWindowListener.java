/*
 * Told once when the program's main window is up.
 */
package org.dorvavik.utilities.ui.listener;

public interface IRCPMainWindowListener {

    void rcpMainWindowInitialized();
}
