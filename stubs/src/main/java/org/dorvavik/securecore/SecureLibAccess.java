/*
 * STAND-IN for the access to the secure native library, which holds the program's secret values.
 * This stand-in answers from securelib.properties beside it, which the Jira stand-in server reads
 * too.
 */
package org.dorvavik.securecore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class SecureLibAccess {

    private static final SecureLibAccess INSTANCE = new SecureLibAccess();

    private final Properties values = new Properties();

    private SecureLibAccess() {
        try (InputStream in = SecureLibAccess.class.getResourceAsStream("securelib.properties")) {
            values.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static SecureLibAccess getDefault() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException for a name the library does not hold
     */
    public String querySecureLib(String name) {
        String value = values.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("SecureLib holds no value " + name);
        }
        return value;
    }
}
