/*
 * Base frame of the library. Dialogs owned by a BalfWindow take its title bar colours and draw a
 * title bar of their own; a window with no custom title bar keeps the native frame.
 */
package solnotra.ui.windows;

import solnotra.ui.components.BalfTitleBar;

import javax.swing.JFrame;

/**
 * A JFrame that may carry a BalfTitleBar.
 */
public class BalfWindow extends JFrame {

    /**
     * Set by subclasses that draw their own title bar; null while the native frame is used.
     */
    protected BalfTitleBar titleBar;

    /**
     * Returns the custom title bar of this window, if it has one.
     *
     * @return the BalfTitleBar, or null if there is none
     */
    public BalfTitleBar getTitleBar() {
        return titleBar;
    }
}
