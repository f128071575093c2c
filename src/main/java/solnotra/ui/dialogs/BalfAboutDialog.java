/*
 * About box built on BalfDialog. A coloured heading shows the icon and the title, the message is
 * shown line by line below it, and the buttons at the bottom are the caller's extra button, if
 * any, and Close. The dialog sizes itself to its content.
 */
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.UIUtils;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfTextArea;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * A dialog that tells the user about an application.
 */
public class BalfAboutDialog extends BalfDialog {

    /**
     * Creates an about dialog; it is shown by the caller.
     *
     * @param owner the owner frame of this dialog
     * @param title the title, shown in the heading and on the title bar
     * @param message the text to show; line breaks are kept
     * @param extraButton a button shown left of Close, or null for none
     * @param icon the icon shown in the heading, or null for none
     * @param titleBackground the colour of the heading and the title bar
     * @param titleForeground the text colour of the heading and the title bar
     */
    public BalfAboutDialog(JFrame owner, String title, String message, BalfButton extraButton, ImageIcon icon, Color titleBackground, Color titleForeground) {
        super(owner, title, false);
        setTitleBarColours(titleBackground, titleForeground);
        UIUtils.attemptWindows11Rounding(this);

        BalfPanel main = new BalfPanel(new BorderLayout());

        // A label rather than a panel, because BalfDialog recolours every panel of its content
        // when dark mode changes and the heading must keep the caller's colours.
        BalfLabel heading = new BalfLabel(title, titleForeground);
        heading.setIcon(icon);
        heading.setIconTextGap(14);
        heading.setOpaque(true);
        heading.setBackground(titleBackground);
        heading.setFont(BalfLafManager.getBalfLafFont().deriveFont(Font.BOLD, 18f));
        heading.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        main.add(heading, BorderLayout.NORTH);

        // A read-only text area, since a label would join the message's lines into one.
        BalfTextArea text = new BalfTextArea(message, Color.black);
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setFont(BalfLafManager.getBalfLafFont());
        text.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
        main.add(text, BorderLayout.CENTER);

        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        if (extraButton != null) {
            buttonPanel.add(extraButton);
        }
        BalfButton closeButton = new BalfButton("Close", 0);
        closeButton.addActionListener(e -> dispose());
        buttonPanel.add(closeButton);
        setSubmitButton(closeButton);
        main.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(main);
        pack();
        setLocationRelativeTo(owner);
    }
}
