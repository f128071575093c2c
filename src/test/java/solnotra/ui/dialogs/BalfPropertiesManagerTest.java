/*
 * Opens BalfPropertiesManager on a real properties file, edits a text row and a true/false row,
 * and presses Save, once with a writable target and once with a target in a missing folder.
 */
package solnotra.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solnotra.ui.components.BalfLabel;

class BalfPropertiesManagerTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void showsARowPerKeyAndSaveWritesTheEditedValuesAndCloses() throws Exception {
        // The file is both source and target here, so Save overwrites the file the editor was
        // opened from.
        File file = dir.resolve("app.properties").toFile();
        BalfPropertiesManager editor = open(file, file);
        Map<String, Component> rows = Gui.onEdt(() -> rows(editor));

        // One row for each of the four stored keys.
        assertEquals(4, rows.size());
        assertTrue(rows.get("debug") instanceof JComboBox);
        assertTrue(rows.get("verbose") instanceof JComboBox);
        // The stored value "FALSE" is shown selected as "false", and the true/false keys get combo
        // boxes while port gets a text field.
        assertEquals("false", Gui.onEdt(() -> ((JComboBox<?>) rows.get("verbose")).getSelectedItem()));
        assertEquals("8080", Gui.onEdt(() -> ((JTextField) rows.get("port")).getText()));

        Gui.onEdt(() -> {
            ((JTextField) rows.get("port")).setText("9090");
            ((JComboBox<?>) rows.get("debug")).setSelectedItem("false");
            return null;
        });
        Gui.click(editor, "Save");
        // The success alert has to be dismissed before the editor closes.
        dismissAlert("Success", "Properties saved successfully");
        Gui.waitUntil("the editor to close", () -> !editor.isDisplayable());

        Properties saved = load(file);
        assertEquals("9090", saved.getProperty("port"));
        assertEquals("false", saved.getProperty("debug"));
        // verbose is written back as "false" although the file held "FALSE", and the unedited name
        // keeps "Demo".
        assertEquals("false", saved.getProperty("verbose"));
        assertEquals("Demo", saved.getProperty("name"));
    }

    @Test
    void aTargetThatCannotBeWrittenKeepsTheEditorOpenWithTheError() throws Exception {
        // The folder "missing" is never created, so writing the target fails.
        File target = dir.resolve("missing/app.properties").toFile();
        BalfPropertiesManager editor = open(dir.resolve("app.properties").toFile(), target);

        Gui.click(editor, "Save");
        dismissAlert("Error", "Error saving properties: ");
        // Gives any close that was queued after the error time to happen before checking that the
        // editor is still showing.
        Thread.sleep(300);
        assertTrue(Gui.onEdt(editor::isShowing));
        assertFalse(target.exists());
    }

    private BalfPropertiesManager open(File source, File target) throws Exception {
        Properties p = new Properties();
        p.setProperty("name", "Demo");
        p.setProperty("debug", "true");
        p.setProperty("port", "8080");
        p.setProperty("verbose", "FALSE");
        // The values are stored and then loaded back, so the editor receives Properties read from
        // a real file.
        try (FileOutputStream out = new FileOutputStream(source)) {
            p.store(out, null);
        }
        Properties loaded = load(source);
        // Shown with invokeLater rather than waited for, since the editor may block until the test
        // closes it.
        SwingUtilities.invokeLater(() -> new BalfPropertiesManager(null, loaded, target).setVisible(true));
        return Gui.waitForWindow(BalfPropertiesManager.class, d -> true);
    }

    /**
     * Each key label is followed in its panel by the editor of that key.
     */
    private static Map<String, Component> rows(BalfPropertiesManager editor) {
        // Keeps the labels in tree order.
        Map<String, Component> rows = new LinkedHashMap<>();
        for (BalfLabel label : Gui.findAll(editor, BalfLabel.class)) {
            Component[] siblings = label.getParent().getComponents();
            // Stops one short of the end so i + 1 stays in range; a label that is last in its
            // panel gives no row.
            for (int i = 0; i < siblings.length - 1; i++) {
                if (siblings[i] == label) {
                    rows.put(label.getText(), siblings[i + 1]);
                }
            }
        }
        return rows;
    }

    private static void dismissAlert(String title, String messageStart) throws Exception {
        BalfDialog alert = Gui.waitForWindow(BalfDialog.class, d -> title.equals(d.getTitle()));
        assertTrue(Gui.onEdt(() -> Gui.findAll(alert, JLabel.class).stream()
                .anyMatch(l -> l.getText() != null && l.getText().startsWith(messageStart))));
        Gui.click(alert, "Okay");
        Gui.waitUntil("the alert to close", () -> !alert.isDisplayable());
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }
}
