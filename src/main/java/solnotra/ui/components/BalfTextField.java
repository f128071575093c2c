/*
 * Single-line text field of the library, created with its text colour.
 */
package solnotra.ui.components;

import java.awt.Color;

import javax.swing.JTextField;

/**
 * A JTextField of the Balf component library.
 */
public class BalfTextField extends JTextField {

    /**
     * Creates an empty text field.
     *
     * @param foreground the text colour
     */
    public BalfTextField(Color foreground) {
        super();
        setForeground(foreground);
    }

    /**
     * Creates an empty text field with room for the given number of columns.
     *
     * @param columns the number of columns
     * @param foreground the text colour
     */
    public BalfTextField(int columns, Color foreground) {
        super(columns);
        setForeground(foreground);
    }
}
