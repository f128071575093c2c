/*
 * Holds the look-and-feel state that the whole library shares: whether windows keep the system
 * look and feel, whether dark mode is on, and the listeners that are told when dark mode changes.
 * It also hands out the dark colours, the library font and a simple modal alert. There is one
 * instance, reached through getInstance; the font and the alert are static.
 */
package solnotra.ui;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;

/**
 * Shared look-and-feel state of the Balf components.
 */
public class BalfLafManager {

    private static final BalfLafManager INSTANCE = new BalfLafManager();
    /**
     * Created on first use, because choosing the family asks the graphics environment for its
     * installed fonts.
     */
    private static Font balfLafFont;

    /**
     * A copy-on-write list lets a listener register or remove one while the list is being
     * walked.
     */
    private final List<DarkModeListener> darkModeListeners = new CopyOnWriteArrayList<>();
    private boolean systemUI = false;
    private boolean darkModeEnabled = false;

    private BalfLafManager() {
    }

    /**
     * Gets the shared manager.
     *
     * @return the single instance
     */
    public static BalfLafManager getInstance() {
        return INSTANCE;
    }

    /**
     * Tells whether windows keep the native frame of the system look and feel instead of drawing
     * their own. False until {@link #setSystemUI(boolean)} says otherwise.
     *
     * @return true when the system look and feel is used
     */
    public boolean isSystemUI() {
        return systemUI;
    }

    /**
     * Chooses between the system look and feel and the library's own frames. Windows read this
     * when they are built, so it should be set before any of them is created.
     *
     * @param systemUI true to keep the native frames
     */
    public void setSystemUI(boolean systemUI) {
        this.systemUI = systemUI;
    }

    /**
     * @return true when dark mode is on
     */
    public boolean isDarkModeEnabled() {
        return darkModeEnabled;
    }

    /**
     * Turns dark mode on or off and tells every registered listener, in the order they were
     * added, even when the value does not change. Call it on the event dispatch thread, since the
     * listeners recolour components.
     *
     * @param enabled true to turn dark mode on
     */
    public void setDarkModeEnabled(boolean enabled) {
        darkModeEnabled = enabled;
        for (DarkModeListener listener : darkModeListeners) {
            listener.darkModeChanged(enabled);
        }
    }

    /**
     * Registers a listener that is called each time dark mode is set.
     *
     * @param listener the listener to add
     */
    public void addDarkModeListener(DarkModeListener listener) {
        darkModeListeners.add(listener);
    }

    /**
     * Removes a listener, so a window that is closed for good is no longer told or kept alive.
     *
     * @param listener the listener to remove
     */
    public void removeDarkModeListener(DarkModeListener listener) {
        darkModeListeners.remove(listener);
    }

    /**
     * @return the background colour of windows and panels in dark mode
     */
    public Color getDarkColorBackground() {
        return new Color(32, 35, 39);
    }

    /**
     * @return the background colour of fields, lists and tables in dark mode
     */
    public Color getDarkColorInputBackground() {
        return new Color(43, 47, 52);
    }

    /**
     * @return the text colour in dark mode
     */
    public Color getDarkColorForeground() {
        return new Color(230, 232, 235);
    }

    /**
     * Shows a modal message dialog with an Okay button and blocks until it is closed.
     *
     * @param owner the frame the alert is centred on, or null for the screen
     * @param message the message to show
     * @param title the title of the alert
     */
    public static void showAlert(JFrame owner, String message, String title) {
        BalfDialog alert = new BalfDialog(owner, title, message, false, null);
        // The dialog starts at 400 by 200; packing lets a long message widen it rather than be cut.
        alert.pack();
        alert.setSize(Math.max(alert.getWidth(), 400), Math.max(alert.getHeight(), 200));
        alert.setLocationRelativeTo(owner);
        alert.setVisible(true);
    }

    /**
     * Gets the plain 13 point font of the library, in the best sans-serif family installed.
     * Callers derive other styles and sizes from it.
     *
     * @return the library font
     */
    public static synchronized Font getBalfLafFont() {
        if (balfLafFont == null) {
            balfLafFont = new Font(HelperFunctions.getBestAvailableFont(false), Font.PLAIN, 13);
        }
        return balfLafFont;
    }

    /**
     * Told when dark mode is set.
     */
    @FunctionalInterface
    public interface DarkModeListener {

        /**
         * @param enabled true when dark mode is now on
         */
        void darkModeChanged(boolean enabled);
    }
}
