/*
 * Multi-line text area of the library. While it is empty it can show a grey placeholder that
 * tells the user what to type.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JTextArea;

/**
 * A JTextArea of the Balf component library.
 */
public class BalfTextArea extends JTextArea {

    /**
     * Shown only while the text is empty; null shows nothing.
     */
    private String placeholder;

    /**
     * Creates an empty text area of the given size.
     *
     * @param rows the number of rows
     * @param columns the number of columns
     * @param foreground the text colour
     */
    public BalfTextArea(int rows, int columns, Color foreground) {
        super(rows, columns);
        setForeground(foreground);
    }

    /**
     * Creates a text area holding the given text.
     *
     * @param text the initial text
     * @param foreground the text colour
     */
    public BalfTextArea(String text, Color foreground) {
        super(text);
        setForeground(foreground);
    }

    /**
     * Keeps the text area light. The area takes no dark colours of its own, so there is nothing
     * to undo and the colours the caller set are kept.
     */
    public void disableDarkMode() {
    }

    /**
     * Sets the hint shown in grey while the text area is empty.
     *
     * @param placeholder the hint, or null for none
     */
    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (placeholder == null || !getText().isEmpty()) {
            return;
        }
        // Drawn where the first line of text would start, inside the border insets.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setColor(Color.GRAY);
        g2.setFont(getFont());
        Insets insets = getInsets();
        g2.drawString(placeholder, insets.left, insets.top + g2.getFontMetrics().getAscent());
        g2.dispose();
    }
}
