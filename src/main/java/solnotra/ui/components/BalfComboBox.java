/*
 * Drop-down list of the library. Callers fill and colour it through the JComboBox API.
 */
package solnotra.ui.components;

import javax.swing.JComboBox;

/**
 * A JComboBox of the Balf component library.
 *
 * @param <E> the type of the items
 */
public class BalfComboBox<E> extends JComboBox<E> {

    /**
     * Creates an empty combo box.
     */
    public BalfComboBox() {
        super();
    }
}
