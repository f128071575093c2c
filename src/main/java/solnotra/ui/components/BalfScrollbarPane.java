/*
 * Scroll pane of the library. Callers style the bars and viewport through the JScrollPane API.
 */
package solnotra.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A JScrollPane of the Balf component library.
 */
public class BalfScrollbarPane extends JScrollPane {

    /**
     * Creates an empty scroll pane; the view is set later.
     */
    public BalfScrollbarPane() {
        super();
    }

    /**
     * Creates a scroll pane around a view.
     *
     * @param view the component to scroll
     */
    public BalfScrollbarPane(Component view) {
        super(view);
    }

    /**
     * Creates a scroll pane around a view.
     *
     * @param view the component to scroll
     * @param style the style number the caller chose (0 is in use); every style is drawn as a
     *              plain scroll pane of the current look and feel
     */
    public BalfScrollbarPane(Component view, int style) {
        super(view);
    }

    /**
     * Keeps the pane light. The pane takes no dark colours of its own, so there is nothing to
     * undo and the colours the caller set are kept.
     */
    public void disableDarkMode() {
    }
}
