/*
 * Helpers for the program's look and feel.
 */
package org.dorvavik.utilities.ui;

import java.awt.Color;

public final class DorvavikUIManager {

    private DorvavikUIManager() {
    }

    /**
     * @return the colour as six hex digits, such as "FF8800"; empty for null, as a look and feel
     *         without the colour gives
     */
    public static String getColorHexString(Color color) {
        return color == null ? "" : String.format("%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }
}
