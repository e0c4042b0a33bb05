/*
 * The program's settings, kept in the user's java.util.prefs tree under a node per class. With
 * sync set, a read first syncs the node with the stored settings and a write is flushed at once,
 * so values shared between program runs are current.
 */
package org.dorvavik.core;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.dorvavik.utilities.system.SystemUtils;

public final class DorvavikPreferences {

    private DorvavikPreferences() {
    }

    private static Preferences node(Class<?> owner) {
        return Preferences.userRoot().node(owner.getName().replace('.', '/'));
    }

    public static boolean getBoolean(Class<?> owner, String key, boolean defaultValue) {
        return node(owner).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Class<?> owner, String key, boolean value) {
        node(owner).putBoolean(key, value);
    }

    public static String getString(Class<?> owner, String key, String defaultValue, boolean sync) {
        Preferences node = node(owner);
        if (sync) {
            try {
                node.sync();
            } catch (BackingStoreException ex) {
                SystemUtils.printStackTrace(ex, false);
            }
        }
        return node.get(key, defaultValue);
    }

    public static void setString(Class<?> owner, String key, String value, boolean sync) {
        Preferences node = node(owner);
        node.put(key, value);
        if (sync) {
            try {
                node.flush();
            } catch (BackingStoreException ex) {
                SystemUtils.printStackTrace(ex, false);
            }
        }
    }
}
