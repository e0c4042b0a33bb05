/*
 * Hands out the program's branding: names and support address from Bundle.properties beside
 * this class, and the icons from the icons folder, one PNG file per ToolIcon named after it.
 */
package org.dorvavik.core.branding.handler.impl;

import java.awt.Image;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.dorvavik.core.branding.handler.api.IBrandingModuleHandler;

/**
 * Singleton that answers all branding queries through one handler object, created with the
 * instance, so every caller of getBrandingModuleHandler gets the same handler. The four name
 * lookups each read a key from the message bundle of this class through NbBundle on every call.
 * getImage builds a classpath resource path from the icon's enum constant name and loads it with
 * ImageUtilities.
 */
public final class BrandingHandlerImpl {

    private static final BrandingHandlerImpl INSTANCE = new BrandingHandlerImpl();

    private final IBrandingModuleHandler brandingModuleHandler = new IBrandingModuleHandler() {
        @Override
        public String getAppName() {
            return NbBundle.getMessage(BrandingHandlerImpl.class, "AppName");
        }

        @Override
        public String getCompanyNameShort() {
            return NbBundle.getMessage(BrandingHandlerImpl.class, "CompanyNameShort");
        }

        @Override
        public String getCompanyNameLong() {
            return NbBundle.getMessage(BrandingHandlerImpl.class, "CompanyNameLong");
        }

        @Override
        public String getCompanySupportEmail() {
            return NbBundle.getMessage(BrandingHandlerImpl.class, "CompanySupportEmail");
        }

        @Override
        public Image getImage(ToolIcon icon) {
            // The constant name is used exactly, so renaming a ToolIcon constant changes the file
            // looked up; for example Search_Update loads
            // org/dorvavik/core/branding/icons/Search_Update.png.
            return ImageUtilities.loadImage("org/dorvavik/core/branding/icons/" + icon.name() + ".png");
        }
    };

    private BrandingHandlerImpl() {
    }

    public static BrandingHandlerImpl getDefault() {
        return INSTANCE;
    }

    public IBrandingModuleHandler getBrandingModuleHandler() {
        return brandingModuleHandler;
    }
}
