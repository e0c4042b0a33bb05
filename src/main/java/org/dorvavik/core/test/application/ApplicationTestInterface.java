/*
 * Switches for running the program in system tests. ENABLE_ADVANCED_OPTIONS is set by starting the
 * program with -Ddorvavik.enableAdvancedOptions=true; reports then count as system tests.
 */
package org.dorvavik.core.test.application;

public interface ApplicationTestInterface {

    boolean ENABLE_ADVANCED_OPTIONS = Boolean.getBoolean("dorvavik.enableAdvancedOptions");
}
