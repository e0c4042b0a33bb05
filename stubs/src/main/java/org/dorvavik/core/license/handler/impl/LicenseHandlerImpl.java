/*
 * STAND-IN for the program's licence handler, which checks the licence with the vendor's licence
 * server. This stand-in never grants a licence: it always answers unlicensed, with no token label.
 */
package org.dorvavik.core.license.handler.impl;

public final class LicenseHandlerImpl {

    private static final LicenseHandlerImpl INSTANCE = new LicenseHandlerImpl();

    private LicenseHandlerImpl() {
    }

    public static LicenseHandlerImpl getDefault() {
        return INSTANCE;
    }

    public boolean isLicensed() {
        return false;
    }

    public String getTokenLabel() {
        return "";
    }
}
