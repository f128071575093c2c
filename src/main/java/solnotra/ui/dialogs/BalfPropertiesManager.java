/*
 * Shows every string property as a row with a bold key label and an editor in a scrolling grid,
 * and writes the edited values back when Save is pressed. The constructor builds the rows and
 * records each key's editor in fieldMap in display order. saveProperties later reads those
 * editors, updates the same Properties object in place, and stores it to sourceFile. After a
 * success alert it disposes the dialog; after an error alert it stays open. Theming, title bar and
 * dark mode come from the inherited dialog.
 */
package solnotra.ui.dialogs;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfLabel;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Provides a dialog for viewing and editing a Java {@link Properties} object
 * based on entries from a provided properties file or object.
 * <p>The dialog presents each property key and value in editable fields
 * and allows saving modifications back to the associated file.</p>
 * <p>This tool provides an easy and straightforward view and editor for properties files.</p>
 *
 * <p><b>Behaviour:</b></p>
 * <ul>
 *   <li>Properties with boolean values (<code>"true"</code> or <code>"false"</code>)
 *       are represented using a boolean combo box.</li>
 *   <li>All other values are edited as text fields.</li>
 *   <li>The file is saved only when the user presses the <b>Save</b> button.</li>
 * </ul>
 *
 * <p><b>Saving:</b></p>
 * <p>When the save button is pressed, the updated values are written back to the
 * original {@link File}, preserving the Java properties format via
 * {@link Properties#store(java.io.OutputStream, String)}.</p>
 *
 * <h2>Usage Example</h2>
 * <pre>{@code
 * Properties props = new Properties();
 * props.load(new FileInputStream("settings.properties"));
 *
 * BalfPropertiesManager editor =
 *         new BalfPropertiesManager(null, props, new File("settings.properties"));
 *
 * editor.setVisible(true);
 * }</pre>
 *
 * <h2>Design Notes</h2>
 * <ul>
 *   <li>Property keys are displayed as bold labels left of the editable value.</li>
 *   <li>Property manager window includes a vertical scrollbar panel
 *       for longer property lists, that displays using specialised {@link GridBagLayout}
 *       layout for these components.</li>
 *   <li> The dialog is colour themed and includes a provided dark mode, through BalfDialog
 *       so changes to the dialog can be made globally by adjusting that class.</li>
 * </ul>
 *
 * <p><b>Note:</b> If the file cannot be written to, the {@link IOException} is caught
 * and reported to the user in an alert.</p>
 *
 * @see Properties
 * @see BalfDialog
 * @see BalfScrollbarPane
 * @see BalfComboBox
 * @see BalfTextField
 * @see BalfLabel
 * @see BalfPanel
 * @see BalfButton
 */
public class BalfPropertiesManager extends BalfDialog {

    private final Properties properties;
    private final File sourceFile;

    /**
     * Maps each key to its editor in insertion order, so saving walks the keys in the order the
     * rows were built.
     */
    private final Map<String, JComponent> fieldMap = new LinkedHashMap<>();
    /**
     * Kept as a field so saveProperties can repaint it around the alerts.
     */
    BalfScrollbarPane scrollPane;
    JFrame owner;


    /**
     * Constructs a properties editor dialog.
     *
     * @param owner the owner frame of this dialog
     * @param properties the properties object to display and edit
     * @param sourceFile the file to which the properties will be saved
     */
    public BalfPropertiesManager(JFrame owner, Properties properties, File sourceFile) {
        // The inherited constructor builds the frame and contentHolder; showCloseButton only
        // matters when the owner is not a BalfWindow.
        super(owner, "Properties Editor", true);
        setTitleBarColours(new Color(40,75,99), Color.white);

        this.properties = properties;
        this.sourceFile = sourceFile;
        this.owner = owner;
        BalfPanel main = new BalfPanel(new BorderLayout());

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Overrides the inherited 400 by 200 size; passing null to setLocationRelativeTo centres
        // the dialog on the screen.
        setSize(520, 620);
        setLocationRelativeTo(null);

        BalfPanel panel = new BalfPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        scrollPane = new BalfScrollbarPane(panel, 0);
        // Scrolls 16 pixels per wheel or arrow step instead of the default of 1.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        main.add(scrollPane, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.WEST;

        // stringPropertyNames includes keys from defaults and skips entries that are not Strings.
        // Its set order decides the row order, so rows are neither sorted nor in file order.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);

            // --- Label ---
            BalfLabel nameLabel = new BalfLabel(key, Color.black);
            nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));

            // --- Field component ---
            JComponent valueComponent;
            // Values equal to true or false in any case get a two-item combo. The value is
            // lowercased, so TRUE selects true and is saved back as true.
            if (value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                BalfComboBox<String> comboBox = new BalfComboBox<>();
                comboBox.addItem("true");
                comboBox.addItem("false");
                comboBox.setSelectedItem(value.toLowerCase());
                valueComponent = comboBox;
            } else {
                BalfTextField valueField = new BalfTextField(20, Color.black);
                valueField.setText(value);
                valueComponent = valueField;
            }

            fieldMap.put(key, valueComponent);

            // --- Add to GridBagLayout ---
            gbc.gridx = 0;
            gbc.weightx = 0;
            gbc.fill = GridBagConstraints.NONE;
            panel.add(nameLabel, gbc);

            gbc.gridx = 1;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            panel.add(valueComponent, gbc);

            gbc.gridy++;
        }

        // Add filler to push rows up
        gbc.gridx = 0;
        // gridy is advanced once more past the last row. The glue with weighty 1 takes all extra
        // height so the rows stay at the top; with no properties it is the only child.
        gbc.gridy++;
        gbc.weighty = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(Box.createVerticalGlue(), gbc);

        BalfButton saveButton = new BalfButton("Save", 12);
        saveButton.addActionListener(this::saveProperties);

        BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 12, 8));
        buttonPanel.add(saveButton);

        main.add(buttonPanel, BorderLayout.SOUTH);

        setContentPane(main);
    }

    /**
     * Saves the current property values back to disk.
     * <p>Each property field is read from its component:
     * text fields for strings and combo boxes for boolean values.</p>
     *
     * @param e the action event triggered by the Save button
     */
    private void saveProperties(ActionEvent e) {
        // Opening the stream truncates sourceFile before any value is read. If opening fails,
        // nothing in properties changes; if store fails, the in-memory properties are already
        // updated. Components that are neither a JTextField nor a JComboBox are skipped, and a
        // null combo selection is saved as an empty string.
        try (FileOutputStream out = new FileOutputStream(sourceFile)) {
            for (Map.Entry<String, JComponent> entry : fieldMap.entrySet()) {
                String key = entry.getKey();
                JComponent comp = entry.getValue();

                String value;
                if (comp instanceof JTextField) {
                    value = ((JTextField) comp).getText();
                } else if (comp instanceof JComboBox) {
                    value = Objects.toString(((JComboBox<?>) comp).getSelectedItem(), "");
                } else {
                    continue;
                }

                properties.setProperty(key, value);
            }

            // Rewrites the whole file from the properties object under the given comment, so
            // comments and layout from the original file are not kept.
            properties.store(out, "Updated Properties");
            scrollPane.repaint();
            BalfLafManager.getInstance().showAlert(owner, "Properties saved successfully", "Success");
            scrollPane.repaint();
            // The dialog closes only on success; the error path leaves it open so the user can try
            // again.
            dispose();
        } catch (IOException ex) {
            scrollPane.repaint();
            BalfLafManager.getInstance().showAlert(owner, "Error saving properties: " + ex.getMessage(), "Error");
            scrollPane.repaint();
        }
    }
}
