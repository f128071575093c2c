/*
 * Title bar drawn by undecorated Balf windows and dialogs. It shows the window title, follows
 * later title changes, moves the window when dragged, and has a close button; frames also get
 * minimise and maximise buttons unless the bar is built for a dialog or they are disabled. The
 * close button disposes the window unless a close listener takes over.
 */
package solnotra.ui.components;

import solnotra.ui.BalfLafManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A custom title bar for undecorated windows.
 */
public class BalfTitleBar extends JPanel {

    private final Window window;
    private final JLabel titleLabel;
    private final JButton closeButton;
    /**
     * Null when the window is not a Frame or the bar was built for a dialog.
     */
    private JButton minimiseButton;
    private JButton maximiseButton;
    /**
     * Called instead of disposing the window when the close button is pressed, if set.
     */
    private ActionListener closeListener;
    /**
     * Where the mouse was pressed, relative to the window's top-left corner.
     */
    private Point dragOffset;

    /**
     * Creates a title bar with close, minimise and maximise buttons (the last two only for
     * frames).
     *
     * @param window the window the bar belongs to
     * @param alignment the horizontal alignment of the title, a SwingConstants value
     * @param background the bar colour
     * @param foreground the title and button text colour
     */
    public BalfTitleBar(Window window, int alignment, Color background, Color foreground) {
        this(window, alignment, background, foreground, false);
    }

    /**
     * Creates a title bar.
     *
     * @param window the window the bar belongs to
     * @param alignment the horizontal alignment of the title, a SwingConstants value
     * @param background the bar colour
     * @param foreground the title and button text colour
     * @param dialog true to show only the close button, as a dialog needs
     */
    public BalfTitleBar(Window window, int alignment, Color background, Color foreground, boolean dialog) {
        super(new BorderLayout());
        this.window = window;
        setBorder(new EmptyBorder(4, 10, 4, 4));

        titleLabel = new JLabel(titleOf(window), alignment);
        titleLabel.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 13f));
        add(titleLabel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        buttons.setOpaque(false);
        if (!dialog && window instanceof Frame) {
            Frame frame = (Frame) window;
            minimiseButton = barButton("\u2013");
            minimiseButton.addActionListener(e -> frame.setState(Frame.ICONIFIED));
            maximiseButton = barButton("\u25A1");
            maximiseButton.addActionListener(e -> frame.setExtendedState(frame.getExtendedState() ^ Frame.MAXIMIZED_BOTH));
            buttons.add(minimiseButton);
            buttons.add(maximiseButton);
        }
        closeButton = barButton("\u00D7");
        closeButton.addActionListener(e -> {
            if (closeListener != null) {
                closeListener.actionPerformed(e);
            } else {
                window.dispose();
            }
        });
        buttons.add(closeButton);
        add(buttons, BorderLayout.EAST);

        setBackground(background);
        setForeground(foreground);

        // Keeps the label in step when the window's title is changed after the bar was built.
        window.addPropertyChangeListener("title", e -> titleLabel.setText(titleOf(window)));

        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Point origin = window.getLocation();
                dragOffset = new Point(e.getXOnScreen() - origin.x, e.getYOnScreen() - origin.y);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOffset != null) {
                    window.setLocation(e.getXOnScreen() - dragOffset.x, e.getYOnScreen() - dragOffset.y);
                }
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
        titleLabel.addMouseListener(drag);
        titleLabel.addMouseMotionListener(drag);
    }

    /**
     * Sets what the close button does instead of disposing the window.
     *
     * @param listener the action to run, or null to dispose the window again
     */
    public void setCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    /**
     * Hides or shows the maximise button; frames only have one.
     *
     * @param disabled true to hide it
     */
    public void disableMaximise(boolean disabled) {
        if (maximiseButton != null) {
            maximiseButton.setVisible(!disabled);
        }
    }

    /**
     * Hides or shows the minimise button; frames only have one.
     *
     * @param disabled true to hide it
     */
    public void disableMinimise(boolean disabled) {
        if (minimiseButton != null) {
            minimiseButton.setVisible(!disabled);
        }
    }

    /**
     * Colours the title and the buttons as well as the bar itself.
     */
    @Override
    public void setForeground(Color foreground) {
        super.setForeground(foreground);
        // JPanel's constructor sets the foreground before the fields exist.
        if (titleLabel != null) {
            titleLabel.setForeground(foreground);
        }
        for (JButton button : new JButton[]{minimiseButton, maximiseButton, closeButton}) {
            if (button != null) {
                button.setForeground(foreground);
            }
        }
    }

    private static String titleOf(Window window) {
        if (window instanceof Dialog) {
            return ((Dialog) window).getTitle();
        }
        if (window instanceof Frame) {
            return ((Frame) window).getTitle();
        }
        return "";
    }

    /**
     * A flat, borderless button that shows only its glyph, so the bar colour shows behind it.
     */
    private static JButton barButton(String glyph) {
        JButton button = new JButton(glyph);
        button.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.PLAIN, 16f));
        button.setBorder(new EmptyBorder(2, 10, 2, 10));
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setFocusable(false);
        return button;
    }
}
