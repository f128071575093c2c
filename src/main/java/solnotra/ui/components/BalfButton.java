/*
 * Push button of the library. Callers colour and size it themselves, so it adds nothing to
 * JButton beyond the constructor they use.
 */
package solnotra.ui.components;

import javax.swing.JButton;

/**
 * A JButton of the Balf component library.
 */
public class BalfButton extends JButton {

    /**
     * Creates a button.
     *
     * @param text the button text
     * @param style the style number the caller chose (values in use are -1, 0, 4, 12 and 15);
     *              every style is drawn as a plain button of the current look and feel
     */
    public BalfButton(String text, int style) {
        super(text);
    }
}
