/*
 * Entry point for the native window effects of Windows 11 (backdrop material, dark frame and
 * corner style). This build carries no native bridge, so the effects are reported as unavailable
 * and the calls that would apply them leave the window unchanged.
 */
package solnotra.ui.os.windows;

import java.awt.Window;

/**
 * Native window effects for Windows; unavailable in this build.
 */
public class WindowsEffects {

    private WindowsEffects() {
    }

    /**
     * Tells whether the native effects can be applied. Callers check this before calling the
     * other methods.
     *
     * @return false, since this build has no native bridge
     */
    public static boolean nativeEffectsAvailable() {
        return false;
    }

    /**
     * Would apply the Windows 11 backdrop and frame colours; does nothing here.
     *
     * @param window the window to style
     * @param darkMode whether the dark variant is wanted
     */
    public static void applyModernWindowsEffects(Window window, boolean darkMode) {
    }

    /**
     * Would set the Windows 11 corner preference (for example 2 for round, 3 for small round);
     * does nothing here.
     *
     * @param window the window to change
     * @param preference the corner preference value
     */
    public static void setCornerPreference(Window window, int preference) {
    }
}
