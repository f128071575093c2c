/*
 * Small static helpers shared by the Balf windows and dialogs.
 */
package solnotra.ui;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.os.windows.WindowsEffects;

import java.awt.Window;

/**
 * Static helpers for Balf windows.
 */
public class UIUtils {

    /**
     * Value of the Windows 11 corner preference that asks for rounded corners.
     */
    private static final int ROUND_CORNERS = 2;

    private UIUtils() {
    }

    /**
     * Asks Windows 11 to round the corners of a window. Anywhere else, or when the native effects
     * cannot be used, the window is left as it is.
     *
     * @param window the window to round
     */
    public static void attemptWindows11Rounding(Window window) {
        if (HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable()) {
            WindowsEffects.setCornerPreference(window, ROUND_CORNERS);
        }
    }
}
