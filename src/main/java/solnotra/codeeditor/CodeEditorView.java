package solnotra.codeeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A code editor: a text pane that colours keywords, offers auto-complete items in a popup while
 * the user types, and has a line-number gutter for the row header of its scroll pane.
 */
public class CodeEditorView extends JTextPane {

    private static final long serialVersionUID = 1L;

    /**
     * A word as the editor sees it when colouring keywords and completing items.
     */
    private static final Pattern WORD = Pattern.compile("[\\w$@]+");

    /**
     * Styles the auto-complete popup window, for example with native window effects.
     */
    public interface PopupWindowStyler {

        /**
         * @return true when {@link #style} gives the popup a native opaque window, in which case
         * the popup draws no border of its own
         */
        boolean usesNativeOpaqueWindow();

        /**
         * Styles the popup window once, when it is created.
         *
         * @param window   the popup window
         * @param darkMode whether the editor is in dark mode
         */
        void style(JWindow window, boolean darkMode);
    }

    /**
     * The kinds of auto-complete items. The kind is shown next to the item in the popup.
     */
    public enum AutoCompleteItemType {
        /**
         * The name of a type or of an object.
         */
        Type
    }

    /**
     * The colour of keywords added without a colour of their own.
     */
    public final Color DEFAULT_TYPE = new Color(0, 102, 204);

    private final Map<String, Color> keywords = new HashMap<>();
    private final Map<String, AutoCompleteItemType> autoCompleteItems = new TreeMap<>();
    private final LineNumberGutter gutter = new LineNumberGutter();
    private final DefaultListModel<String> popupItems = new DefaultListModel<>();
    private final JList<String> popupList = new JList<>(popupItems);
    private JWindow popup;
    private PopupWindowStyler popupWindowStyler;
    private boolean darkMode;
    private boolean highlightPending = false;

    /**
     * Creates an empty editor.
     *
     * @param darkMode true for light text on a dark background
     */
    public CodeEditorView(boolean darkMode) {
        this.darkMode = darkMode;
        applyColours();

        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                textChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Only colouring changes attributes, and colouring follows text changes alone.
            }
        });

        // The popup follows what the user types; text set by the program does not open it.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (popup == null || !popup.isVisible()) {
                    return;
                }
                int index = popupList.getSelectedIndex();
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    popupList.setSelectedIndex(Math.min(index + 1, popupItems.size() - 1));
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    popupList.setSelectedIndex(Math.max(index - 1, 0));
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // A key typed just before Enter may not have updated the popup yet. Enter
                    // after a word that no longer needs completing breaks the line as usual.
                    if (!completes(popupList.getSelectedValue())) {
                        popup.setVisible(false);
                        return;
                    }
                    complete(popupList.getSelectedValue());
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    popup.setVisible(false);
                } else {
                    return;
                }
                popupList.ensureIndexIsVisible(popupList.getSelectedIndex());
                e.consume();
            }

            @Override
            public void keyTyped(KeyEvent e) {
                SwingUtilities.invokeLater(CodeEditorView.this::updatePopup);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (popup != null) {
                    popup.setVisible(false);
                }
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                gutter.revalidate();
                gutter.repaint();
            }
        });

        popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        popupList.setFocusable(false);
        popupList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                complete(popupList.getSelectedValue());
            }
        });
    }

    /**
     * Sets the styler of the auto-complete popup. It applies to a popup created after this call.
     *
     * @param styler the styler, or null to leave the popup unstyled
     */
    public void setPopupWindowStyler(PopupWindowStyler styler) {
        this.popupWindowStyler = styler;
    }

    /**
     * Puts this editor into the viewport of a scroll pane.
     *
     * @param wrapper the scroll pane
     */
    public void setWrapper(JScrollPane wrapper) {
        wrapper.setViewportView(this);
    }

    /**
     * @return the line-number gutter, to be used as the row header of the wrapping scroll pane
     */
    public Component getEditor() {
        return gutter;
    }

    /**
     * Sets the size of the editor font, keeping its family and style.
     *
     * @param size the point size
     */
    public void setFontSize(int size) {
        setFont(getFont().deriveFont((float) size));
    }

    /**
     * Shows dark text on a light background.
     */
    public void disableDarkMode() {
        darkMode = false;
        applyColours();
    }

    /**
     * Colours a word wherever it stands alone in the text.
     *
     * @param word   the word
     * @param colour its colour, such as {@link #DEFAULT_TYPE}
     */
    public void addKeyword(String word, Color colour) {
        keywords.put(word, colour);
        textChanged();
    }

    /**
     * Offers an item in the auto-complete popup while a word the item starts with is typed.
     *
     * @param text the text inserted when the item is picked
     * @param kind the kind of item
     */
    public void addAutoCompleteItem(String text, AutoCompleteItemType kind) {
        autoCompleteItems.put(text, kind);
    }

    private void applyColours() {
        setBackground(darkMode ? new Color(30, 30, 32) : Color.WHITE);
        setForeground(darkMode ? new Color(220, 220, 220) : Color.BLACK);
        setCaretColor(getForeground());
        gutter.setBackground(darkMode ? new Color(40, 40, 42) : new Color(248, 248, 250));
        gutter.setForeground(darkMode ? new Color(130, 130, 135) : new Color(150, 150, 155));
        popupList.setBackground(getBackground());
        popupList.setForeground(getForeground());
    }

    /**
     * Colours the keywords again and updates the gutter once the current change is done; the
     * document cannot be restyled while it notifies its listeners.
     */
    private void textChanged() {
        gutter.revalidate();
        gutter.repaint();
        if (!highlightPending) {
            highlightPending = true;
            SwingUtilities.invokeLater(() -> {
                highlightPending = false;
                highlight();
            });
        }
    }

    private void highlight() {
        StyledDocument doc = getStyledDocument();
        String text;
        try {
            text = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            return;
        }
        // Removing every attribute first lets words that are no longer keywords take the
        // editor's own colour again.
        doc.setCharacterAttributes(0, text.length(), new SimpleAttributeSet(), true);
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            Color colour = keywords.get(m.group());
            if (colour != null) {
                SimpleAttributeSet style = new SimpleAttributeSet();
                StyleConstants.setForeground(style, colour);
                StyleConstants.setBold(style, true);
                doc.setCharacterAttributes(m.start(), m.end() - m.start(), style, false);
            }
        }
    }

    /**
     * @return the offset where the word that ends at the caret starts
     */
    private int wordStart() {
        try {
            String before = getDocument().getText(0, getCaretPosition());
            int start = before.length();
            while (start > 0 && WORD.matcher(before.substring(start - 1, start)).matches()) {
                start--;
            }
            return start;
        } catch (BadLocationException e) {
            return getCaretPosition();
        }
    }

    /**
     * @return whether an auto-complete item would change the word that ends at the caret
     */
    private boolean completes(String item) {
        int start = wordStart();
        String word;
        try {
            word = getDocument().getText(start, getCaretPosition() - start);
        } catch (BadLocationException e) {
            return false;
        }
        return item != null && !word.isEmpty() && item.startsWith(word) && !item.equals(word);
    }

    private void updatePopup() {
        int start = wordStart();
        popupItems.clear();
        if (isFocusOwner()) {
            for (String item : autoCompleteItems.keySet()) {
                if (completes(item)) {
                    popupItems.addElement(item);
                }
            }
        }
        if (popupItems.isEmpty()) {
            if (popup != null) {
                popup.setVisible(false);
            }
            return;
        }
        if (popup == null) {
            createPopup();
        }
        popupList.setSelectedIndex(0);
        popupList.setVisibleRowCount(Math.min(popupItems.size(), 8));
        popup.pack();
        try {
            Rectangle2D caret = modelToView2D(start);
            Point location = new Point((int) caret.getX(), (int) caret.getMaxY());
            SwingUtilities.convertPointToScreen(location, this);
            popup.setLocation(location);
        } catch (BadLocationException e) {
            return;
        }
        popup.setVisible(true);
    }

    private void createPopup() {
        popup = new JWindow(SwingUtilities.getWindowAncestor(this));
        // The editor keeps the focus, and its key listener moves through the list.
        popup.setFocusableWindowState(false);
        JScrollPane scroll = new JScrollPane(popupList);
        if (popupWindowStyler == null || !popupWindowStyler.usesNativeOpaqueWindow()) {
            scroll.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        } else {
            scroll.setBorder(BorderFactory.createEmptyBorder());
        }
        popupList.setCellRenderer((list, value, index, selected, focused) -> {
            javax.swing.JLabel label = new javax.swing.JLabel("<html>" + value + " <font color=gray>"
                    + autoCompleteItems.get(value) + "</font></html>");
            label.setOpaque(true);
            label.setFont(getFont());
            label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            label.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            return label;
        });
        popup.getContentPane().add(scroll, BorderLayout.CENTER);
        if (popupWindowStyler != null) {
            popupWindowStyler.style(popup, darkMode);
        }
    }

    /**
     * Replaces the word that ends at the caret with an auto-complete item.
     */
    private void complete(String item) {
        if (item == null) {
            return;
        }
        select(wordStart(), getCaretPosition());
        replaceSelection(item);
        popup.setVisible(false);
    }

    /**
     * Paints the number of each line beside the first row the line takes in the editor.
     */
    private class LineNumberGutter extends JComponent {

        private static final long serialVersionUID = 1L;

        LineNumberGutter() {
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics metrics = getFontMetrics(CodeEditorView.this.getFont());
            int lines = getDocument().getDefaultRootElement().getElementCount();
            Insets insets = getInsets();
            int width = insets.left + insets.right + metrics.stringWidth(String.valueOf(Math.max(lines, 99)));
            return new Dimension(width, CodeEditorView.this.getPreferredSize().height);
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            Rectangle clip = g.getClipBounds();
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            g.setFont(CodeEditorView.this.getFont());
            g.setColor(getForeground());
            FontMetrics metrics = g.getFontMetrics();
            Element root = getDocument().getDefaultRootElement();
            int right = getWidth() - getInsets().right;
            for (int line = 0; line < root.getElementCount(); line++) {
                Rectangle2D row;
                try {
                    row = modelToView2D(root.getElement(line).getStartOffset());
                } catch (BadLocationException e) {
                    return;
                }
                if (row == null || row.getMaxY() < clip.y) {
                    continue;
                }
                if (row.getY() > clip.y + clip.height) {
                    break;
                }
                String number = String.valueOf(line + 1);
                int baseline = (int) (row.getY() + (row.getHeight() + metrics.getAscent() - metrics.getDescent()) / 2);
                g.drawString(number, right - metrics.stringWidth(number), baseline);
            }
        }
    }
}
