/*
 * Builds modal dialogs in one of two modes. Under the system look and feel the dialog keeps its
 * native frame and uses a plain opaque holder as the content pane. Otherwise it is undecorated and
 * translucent, with an optional painted shadow, a one-pixel coloured border, and either a custom
 * title bar (when the owner is a BalfWindow) or a bold title label. Every constructor chains into
 * the three-argument one, which creates contentHolder; the overridden setContentPane then places
 * caller panels inside that holder instead of replacing the root. Dark-mode listeners registered
 * on the look-and-feel manager recolour the holder tree and border later, and focus moves to the
 * first editable field once content is set.
 */
package solnotra.ui.dialogs;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTitleBar;
import solnotra.ui.windows.BalfWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

/**
 * A custom JDialog component that allows controlled decoration.
 */
public class BalfDialog extends JDialog {

    /**
     * Width of the shadow margin on each side; the wrapper's empty border and openDialog's size
     * padding both use it, so changing it moves both together.
     */
    private static final int SHADOW_SIZE = 10;
    private static final int BORDER_SIZE = 2;
    /**
     * Panel that setContentPane fills. In system UI mode it is itself the root content pane,
     * otherwise it sits nested inside the shadow, border and body panels. It is assigned exactly
     * once, in the three-argument constructor.
     */
    private final JPanel contentHolder;
    /**
     * Fixed at construction: false under system UI, otherwise the result of shouldUseSwingShadow;
     * openDialog reads it to pad the dialog size.
     */
    private final boolean useSwingShadow;
    BalfTitleBar titleBar;
    /**
     * Last panel handed to setContentPane; the dark-mode listener and disableDarkMode recolour it
     * when it is set.
     */
    JPanel mainPanel;
    /**
     * Dialog-level gate ANDed with the global dark-mode flag in both listeners; when false, the
     * listeners apply the light colours instead.
     */
    boolean darkModeEnabled = true;
    /**
     * Only created when the owner is a BalfWindow, which is why disableDarkMode checks it for
     * null.
     */
    BalfPanel body;

    /**
     * Message dialog with an optional icon on the left, the message in the centre, and an Okay
     * button that disposes the dialog and acts as the Enter-key default.
     */
    public BalfDialog(JFrame owner,
            String title,
            String message,
            boolean showCloseButton, ImageIcon icon) {

        // Chaining first creates contentHolder, which the setContentPane call at the end of this
        // constructor needs.
        this(owner, title, showCloseButton);
        setTitleBarColours(new Color(223, 223, 223), Color.black);
        UIUtils.attemptWindows11Rounding(this);

        BalfPanel main = new BalfPanel(new BorderLayout());


        // A null icon leaves the WEST region empty, so the message takes the full width.
        if(icon!=null){
            BalfPanel iconPanel = new BalfPanel(new GridBagLayout());
            iconPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 0));
            iconPanel.add(new JLabel(icon));
            main.add(iconPanel, BorderLayout.WEST);
        }

        // Message panel (center)
        main.add(createMessagePanel(message), BorderLayout.CENTER);

        // Button panel (south)
        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));


        BalfButton closeButton = new BalfButton("Okay", 4);
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        // Registers Okay as the root pane default button, so pressing Enter triggers it.
        setSubmitButton(closeButton);

        main.add(buttonPanel, BorderLayout.SOUTH);

        // Goes through the override, so main ends up inside contentHolder rather than replacing
        // the shadow and border layers.
        setContentPane(main);


    }

    /**
     * Create an entire dialog just by passing in a panel. The panel is set to be
     * responsive after this has been done but must be validated by the caller.
     *
     * @param owner the owner frame of this dialog
     * @param title the title of the dialog
     * @param contentPanel the panel to use as the content pane.
     * @param showCloseButton whether a close button should be shown
     */
    public BalfDialog(JFrame owner, String title, JPanel contentPanel, boolean showCloseButton) {
        this(owner, title, showCloseButton);
        setTitleBarColours(new Color(223, 223, 223), Color.black);
        UIUtils.attemptWindows11Rounding(this);
        // Places the caller's panel inside contentHolder and makes it opaque there.
        setContentPane(contentPanel);
    }

    /**
     * Creates a new dialog. This can be any size.
     *
     * @param owner the frame owner
     * @param title the title of the dialog
     * @param showCloseButton whether a close button should be shown
     */
    public BalfDialog(JFrame owner, String title, boolean showCloseButton) {
        // The third argument true makes the dialog modal.
        super(owner, title, true);
        setTitleBarColours(new Color(223, 223, 223), Color.black);

        // System look and feel: native frame, with no shadow, title bar or border. The early
        // return skips everything below, including the dark-mode listeners.
        if (BalfLafManager.getInstance().isSystemUI()) {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(400, 200);
            if (owner != null) {
                setLocationRelativeTo(owner);
            }

            useSwingShadow = false;
            contentHolder = new BalfPanel(new BorderLayout());
            contentHolder.setOpaque(true);
            contentHolder.setBorder(null);
            // Uses super because the override would try to add the panel into contentHolder, and
            // here the panel is contentHolder itself.
            super.setContentPane(contentHolder);
            return;
        }

        // Must happen before the dialog becomes displayable; it is also what allows the
        // transparent window background set below.
        setUndecorated(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(400, 200);
        if (owner != null) {
            setLocationRelativeTo(owner);
        }

        useSwingShadow = shouldUseSwingShadow();

        // A fully transparent window background lets the shadow margin and rounded corners show
        // through.
        setBackground(new Color(0, 0, 0, 0));
        // Solid background derived from owner if possible
        Color bg = UIManager.getColor("Panel.background");
        Color fg = Color.black;

        if (owner != null) {
            bg = owner.getBackground();
            fg = owner.getForeground();
            if (owner instanceof BalfWindow) {
                BalfWindow b = (BalfWindow) owner;
                if (b.getTitleBar() != null) {
                    bg = b.getTitleBar().getBackground();
                    fg = b.getTitleBar().getForeground();
                }
            }
        }
        JPanel shadowPanel;

        if (useSwingShadow) {
            shadowPanel = new ShadowPanel();
        } else {
            shadowPanel = new JPanel(new BorderLayout());
        }
        // ShadowPanel is created with JPanel's default FlowLayout, so BorderLayout is set here for
        // both cases.
        shadowPanel.setLayout(new BorderLayout());
        shadowPanel.setOpaque(false);

        // Container behind content (title bar + content)
        BalfPanel container = new BalfPanel(new BorderLayout());
        container.setBackground(bg);

        // Preserve BalfDialog semantics: all content goes into contentHolder
        contentHolder = new JPanel(new BorderLayout());
        // Transparent so that the body or container background behind it shows.
        contentHolder.setOpaque(false);
        contentHolder.setBorder(null);

        // Optional title bar: keep it inside the border for a cleaner look
        if (owner instanceof BalfWindow) {
            if(!BalfLafManager.getInstance().isSystemUI()) {
                // The title bar uses the same bg and fg as the container, so the two read as one
                // surface.
                titleBar = new BalfTitleBar(this, SwingConstants.CENTER, bg, fg, true);
                titleBar.setCloseListener(e -> dispose());
                container.add(titleBar, BorderLayout.NORTH);
            }

            // Border body
            JPanel borderedBody = new JPanel(new BorderLayout());
            borderedBody.setBackground(bg);
            borderedBody.setBorder(null);


            body = new BalfPanel(new BorderLayout());
            body.setOpaque(true);
            body.setBackground(UIManager.getColor("Panel.background"));

            // Fires on every global toggle. The colour is dark only when both the passed flag and
            // darkModeEnabled are true, otherwise Panel.background. It recolours mainPanel,
            // borderedBody and, through applyBackground, every JPanel under contentHolder.
            BalfLafManager.getInstance().addDarkModeListener(enabled -> {
                Color backg = (enabled && darkModeEnabled) ? BalfLafManager.getInstance().getDarkColorBackground() : UIManager.getColor("Panel.background");
                if(mainPanel!= null) {
                    mainPanel.setBackground(backg);
                }
                borderedBody.setBackground(backg);
                applyBackground(contentHolder, backg);
                contentHolder.repaint();
            });

            body.add(contentHolder, BorderLayout.CENTER);

            BalfPanel buttonPanel = new BalfPanel();
            body.add(buttonPanel, BorderLayout.SOUTH);

            borderedBody.add(body, BorderLayout.CENTER);
            container.add(borderedBody, BorderLayout.CENTER);

        } else {
            // Fallback title (no extra frame)
            JLabel titleLabel = new JLabel(title, SwingConstants.CENTER);
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 18f));
            container.add(titleLabel, BorderLayout.NORTH);
            container.add(contentHolder, BorderLayout.CENTER);
            BalfPanel buttonPanel = new BalfPanel();

            if (showCloseButton) {
                BalfButton closeButton = new BalfButton("Close", -1);
                closeButton.addActionListener(e -> dispose());
                buttonPanel.add(closeButton);
            }
            container.add(buttonPanel, BorderLayout.SOUTH);
        }

        // Border colour: the title bar's background if there is one, otherwise the solid background
        Color borderColour = getTitleBar() != null ? getTitleBar().getBackground() : bg;

        // Mount the container either directly or inside a shadow-insetted wrapper
        if (useSwingShadow) {
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.setOpaque(false);
            // Insets the bordered body by SHADOW_SIZE on every side, leaving that margin for
            // ShadowPanel to paint into.
            wrapper.setBorder(BorderFactory.createEmptyBorder(SHADOW_SIZE, SHADOW_SIZE, SHADOW_SIZE, SHADOW_SIZE));
            BorderedBodyPanel bodyPanel = new BorderedBodyPanel(borderColour);
            bodyPanel.add(container, BorderLayout.CENTER);
            wrapper.add(bodyPanel, BorderLayout.CENTER);
            shadowPanel.add(wrapper, BorderLayout.CENTER);
        } else {
            BorderedBodyPanel bodyPanel = new BorderedBodyPanel(borderColour);
            bodyPanel.add(container, BorderLayout.CENTER);
            shadowPanel.add(bodyPanel, BorderLayout.CENTER);
        }

        // Uses super again, so the root becomes the shadow panel while later setContentPane calls
        // only change contentHolder.
        super.setContentPane(shadowPanel);

    }

    @Override
    public void setContentPane(Container cont) {
        if (!(cont instanceof JPanel)) {
            return;
        }

        JPanel panel = (JPanel) cont;
        panel.setOpaque(true);
        mainPanel = panel;
        contentHolder.removeAll();
        contentHolder.add(panel, BorderLayout.CENTER);
        contentHolder.revalidate();
        contentHolder.repaint();

        // Ensure we focus the first editable field after the UI is shown.
        SwingUtilities.invokeLater(() -> focusFirstEditableField(getContentPane()));
    }

    /**
     * Walks the tree depth-first. Every JPanel is made opaque and recoloured; other components are
     * only traversed, so labels and fields keep their own colours.
     */
    private void applyBackground(Component c, Color bg) {
        if (c instanceof JPanel) {
            ((JPanel) c).setOpaque(true);
            c.setBackground(bg);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                applyBackground(child, bg);
            }
        }
    }

    /**
     * Creates a message panel with centered text. This can be useful for
     * displaying messages on the screen.
     *
     * @param message the message to show
     * @return a themed panel containing the message
     */
    public static JPanel createMessagePanel(String message) {
        BalfPanel panel = new BalfPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        BalfLabel messageLabel = new BalfLabel(message, Color.black);
        messageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        messageLabel.setFont(messageLabel.getFont().deriveFont(14f));
        panel.add(messageLabel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Returns the custom title bar of this dialog, if one was created.
     *
     * @return the BalfTitleBar, or null if there is none
     */
    public BalfTitleBar getTitleBar() {
        return titleBar;
    }

    /**
     * Sets the colours of the title bar.
     *
     * @param background the background colour
     * @param foreground the foreground colour
     */
    public void setTitleBarColours(Color background, Color foreground) {
        // Does nothing while titleBar is null, which covers system UI dialogs and owners that are
        // not a BalfWindow.
        if (titleBar == null) {
            return;
        }
        if (titleBar != null) {
            titleBar.setBackground(background);
            titleBar.setForeground(foreground);
        }

        // Ensure underlying dialog remains transparent for shadow/rounding
        setBackground(new Color(0, 0, 0, 0));
    }

    /**
     * Opens a dialog and adjusts it to support all windows types by using the
     * useSwingShadow system.
     *
     * @param dlg the dialog to show
     * @param width the width of the dialog
     * @param height the height of the dialog
     */
    public void openDialog(BalfDialog dlg, int width, int height) {
        // Acts on dlg, not on this dialog; this one is used only as the centring reference. With
        // shadows, width and height each grow by twice SHADOW_SIZE, so 400 by 200 becomes 420 by
        // 220 and the visible body keeps the requested size inside the margin. Because dlg is
        // application modal, setVisible blocks until dlg closes.
        dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        int extra = dlg.useSwingShadow ? (SHADOW_SIZE * 2) : 0;
        dlg.setSize(width + extra, height + extra);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    // ---------- Decision logic ----------
    // If running Java 17 on Windows 11, don't bother with swing shadows.
    // We don't really need them anyway in this case.
    private static boolean shouldUseSwingShadow() {
        // Outcomes: not Windows gives false; Windows other than 11 gives true; Windows 11 gives
        // true only when the Java major version is below 17.
        if (!HelperFunctions.isWindows()) {
            return false;
        }
        if (!HelperFunctions.isWindows11()) {
            return true;
        }
        return HelperFunctions.getJavaMajorVersion() < 17;
    }

    /**
     * Paints a soft shadow around the area left inside the SHADOW_SIZE margin, then lets JPanel
     * paint normally on top.
     */
    private static class ShadowPanel extends JPanel {

        @Override
        protected void paintComponent(Graphics g) {
            // Draws on a copy so the rendering hints do not leak into the caller's Graphics; the
            // copy is disposed before super paints with the original.
            Graphics2D g2 = (Graphics2D) g.create();

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // Add Mac like shadow
            int x = SHADOW_SIZE;
            int y = SHADOW_SIZE;
            // The inner rectangle is the panel minus the margin on each side, matching the
            // wrapper's empty border.
            int w = getWidth() - SHADOW_SIZE * 2;
            int h = getHeight() - SHADOW_SIZE * 2;

            // Draw multiple layers of blur
            for (int i = SHADOW_SIZE; i > 0; i--) {
                int alpha = Math.max(0, 35 - (i * 3));
                g2.setColor(new Color(200, 200, 200, alpha));
                g2.fillRoundRect(x - i, y - i, w + i * 2, h + i * 2, 18 + i, 18 + i);
            }

            g2.dispose();
            super.paintComponent(g);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            SwingUtilities.invokeLater(() -> focusFirstEditableField(getContentPane()));
        }
    }

    /**
     * Depth-first search in component order that returns true as soon as one field takes focus,
     * which stops the outer loops. Editable, enabled text components also get their text selected
     * so typing replaces it. Combo boxes count only when they are editable.
     */
    private boolean focusFirstEditableField(Component component) {
        if (component instanceof JTextComponent) {
            JTextComponent textComponent = (JTextComponent) component;
            if (textComponent.isEditable() && textComponent.isEnabled()) {
                textComponent.requestFocusInWindow();
                textComponent.selectAll();
                return true;
            }
        }
        if (component instanceof JComboBox) {
            JComboBox<?> comboBox = (JComboBox<?>) component;
            if (comboBox.isEditable() && comboBox.isEnabled()) {
                comboBox.requestFocusInWindow();
                return true;
            }
        }
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (Component child : children) {
                if (focusFirstEditableField(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the button that should be considered the default (submit) action for this dialog.
     *
     * @param button the button that triggers the default action
     */
    public void setSubmitButton(JButton button) {
        // A null button is ignored. Besides becoming the root pane default (triggered by Enter),
        // the button requests focus, which only succeeds once the dialog is showing.
        if (button != null) {
            getRootPane().setDefaultButton(button);
            button.requestFocusInWindow();
        }
    }

    /**
     * Disables dark mode
     */
    public void disableDarkMode() {
        // Resets mainPanel, body and every JPanel under contentHolder to Panel.background in a
        // single pass, and clears the gate so the listeners keep the light colours afterwards.
        darkModeEnabled = false;
        if(mainPanel != null){
            mainPanel.setBackground(UIManager.getColor("Panel.background"));
        }
        if(body != null){
            body.disableDarkMode();
        }
        applyBackground(contentHolder, UIManager.getColor("Panel.background"));
        contentHolder.repaint();
    }

    /**
     * Draws a one-pixel MatteBorder in the colour given at construction, and swaps it for a fixed
     * dark colour whenever global dark mode is on and the enclosing dialog's darkModeEnabled is
     * true. It is an inner class so it can read that flag.
     */
    class BorderedBodyPanel extends BalfPanel {

        Color bg;

        public BorderedBodyPanel(Color background) {
            super(new BorderLayout());
            // Kept so that turning dark mode off restores the original border colour.
            bg = background;
            setBorder(new MatteBorder(1, 1, 1, 1, bg));

            BalfLafManager.getInstance().addDarkModeListener(enabled -> {
                if (enabled && BalfDialog.this.darkModeEnabled) {
                    setBorder(new MatteBorder(1, 1, 1, 1, Color.decode("#3C4044")));
                } else {
                    setBorder(new MatteBorder(1, 1, 1, 1, bg));
                }
            });

        }
    }
}
