/*
 * Panel of the library. Balf dialogs recolour the panels inside them when dark mode changes;
 * disableDarkMode puts a panel back to the light panel colour.
 */
package solnotra.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A JPanel of the Balf component library.
 */
public class BalfPanel extends JPanel {

    /**
     * Creates a panel with a flow layout.
     */
    public BalfPanel() {
        super();
    }

    /**
     * Creates a panel with the given layout.
     *
     * @param layout the layout manager
     */
    public BalfPanel(LayoutManager layout) {
        super(layout);
    }

    /**
     * Gives the panel the light panel background of the current look and feel.
     */
    public void disableDarkMode() {
        setBackground(UIManager.getColor("Panel.background"));
    }
}
