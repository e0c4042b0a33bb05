/*
 * The names, addresses and icons under which the program appears.
 */
package org.dorvavik.core.branding.handler.api;

import java.awt.Image;

public interface IBrandingModuleHandler {

    /**
     * The icons the branding supplies.
     */
    enum ToolIcon {
        Issue_View_Delete,
        Issue_View_Refresh,
        Issue_View_Search,
        Search_Update
    }

    String getAppName();

    String getCompanyNameShort();

    String getCompanyNameLong();

    String getCompanySupportEmail();

    Image getImage(ToolIcon icon);
}
