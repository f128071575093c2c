/*
 * Text label of the library, created with its text colour.
 */
package solnotra.ui.components;

import java.awt.Color;

import javax.swing.JLabel;

/**
 * A JLabel of the Balf component library.
 */
public class BalfLabel extends JLabel {

    /**
     * Creates a label.
     *
     * @param text the text to show
     * @param foreground the text colour
     */
    public BalfLabel(String text, Color foreground) {
        super(text);
        setForeground(foreground);
    }
}
