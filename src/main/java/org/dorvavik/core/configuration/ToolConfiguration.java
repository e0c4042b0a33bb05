/*
 * The program's configuration; the toolchain version is the build's version, written into
 * toolchain.properties beside this class when the program is built.
 */
package org.dorvavik.core.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.dorvavik.utilities.system.SystemUtils;

public final class ToolConfiguration {

    private static final ToolConfiguration INSTANCE = new ToolConfiguration();

    private final Properties toolchain = new Properties();

    private ToolConfiguration() {
        try (InputStream in = ToolConfiguration.class.getResourceAsStream("toolchain.properties")) {
            toolchain.load(in);
        } catch (IOException ex) {
            SystemUtils.printStackTrace(ex, false);
        }
    }

    public static ToolConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * @param withQualifier - whether a qualifier such as "-SNAPSHOT" stays on the version
     * @return the version, for example "1.0-SNAPSHOT", or "1.0" without its qualifier
     */
    public String getToolchainVersion(boolean withQualifier) {
        String version = toolchain.getProperty("version", "");
        return withQualifier || version.indexOf('-') < 0 ? version : version.substring(0, version.indexOf('-'));
    }
}
