/*
 * Runs the chooser's own test frame (BalfFileChooser.main) against a temporary home folder and
 * drives each of its buttons the way a user would, reading the result line the frame prints; one
 * case builds a chooser with two filters, as a caller would.
 */
package solnotra.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfComboBox;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BalfFileChooserTest {

    /**
     * A new folder for each test, used as the home folder the chooser starts in.
     */
    @TempDir
    Path home;

    /**
     * Receives everything printed to System.out while a test runs, including the result line the
     * test frame prints.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream originalOut;
    private String originalHome;
    private JFrame frame;

    @BeforeEach
    void openTestFrame() throws Exception {
        // Hidden and .txt files are made alongside .yas files so the listings can show what the
        // default filter leaves out; sub/c.yas is only seen after entering sub.
        Files.createDirectories(home.resolve("sub"));
        for (String name : new String[]{"a.yas", "notes.yass", "b.txt", ".hidden.yas", "sub/c.yas", "sub/d.txt"}) {
            Files.createFile(home.resolve(name));
        }
        // user.home must point at the temporary folder before main opens the frame; the real value
        // and System.out are kept so restore can put them back.
        originalHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        originalOut = System.out;
        System.setOut(new PrintStream(printed, true));
        BalfFileChooser.main(new String[0]);
        frame = Gui.waitForWindow(JFrame.class, f -> "BalfFileChooser Test".equals(f.getTitle()));
    }

    @AfterEach
    void restore() throws Exception {
        // Windows are closed first, then standard output and the home property are restored.
        Gui.closeAll();
        System.setOut(originalOut);
        System.setProperty("user.home", originalHome);
    }

    @Test
    void openListsHomeFiltersNavigatesAndReturnsTheChosenFile() throws Exception {
        BalfFileChooser chooser = press("Test Open");
        // Expected listing: the folder first, then .yas and .yass files; .hidden.yas and b.txt are
        // absent.
        assertEquals(List.of("sub", "a.yas", "notes.yass"), Gui.onEdt(() -> listed(chooser)));

        select(chooser, "sub");
        // Open on a folder moves into it instead of returning, and this happens after the queued
        // click, hence the wait for the new listing.
        Gui.click(chooser, "Open");
        Gui.waitUntil("the sub folder", () -> listed(chooser).equals(List.of("c.yas")));

        select(chooser, "c.yas");
        Gui.click(chooser, "Open");
        assertEquals("Open selected: " + home.resolve("sub/c.yas"), result("Open"));
        assertFalse(chooser.isDisplayable());
    }

    @Test
    void saveReturnsTheTypedNameWithTheExtensionAddedOnce() throws Exception {
        // "report" gets .yas added, while "draft.YAS" keeps its own name, so the extension test
        // ignores case and adds nothing twice.
        assertEquals("Save selected: " + home.resolve("report.yas"), save("report"));
        assertEquals("Save selected: " + home.resolve("draft.YAS"), save("draft.YAS"));
    }

    @Test
    void folderListsOnlyFoldersAndReturnsTheChosenOne() throws Exception {
        BalfFileChooser chooser = press("Test Folder");
        // In folder mode only the sub folder is listed, not any of the files.
        assertEquals(List.of("sub"), Gui.onEdt(() -> listed(chooser)));
        select(chooser, "sub");
        Gui.click(chooser, "Select Folder");
        assertEquals("Folder selected: " + home.resolve("sub"), result("Folder"));
    }

    @Test
    void cancelReturnsNull() throws Exception {
        BalfFileChooser chooser = press("Test Open");
        select(chooser, "a.yas");
        Gui.click(chooser, "Cancel");
        // Cancel makes the chooser return null, which the frame prints as "null".
        assertEquals("Open selected: null", result("Open"));
        assertFalse(chooser.isDisplayable());
    }

    @Test
    void aClosedChooserLeavesNoThemeListenerBehind() throws Exception {
        // Reads BalfLafManager's private listener list through reflection and compares its size
        // before and after one open-and-cancel.
        Field field = BalfLafManager.class.getDeclaredField("darkModeListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(BalfLafManager.getInstance());
        int before = listeners.size();
        Gui.click(press("Test Open"), "Cancel");
        // Waiting for the printed result means the chooser has returned before the list is counted
        // again.
        result("Open");
        assertEquals(before, listeners.size());
    }

    @Test
    void choosingTheSecondTypeListsItsFiles() throws Exception {
        SwingUtilities.invokeLater(() -> {
            // The chooser is built on the event thread with the test frame as owner and two
            // filters added in order.
            BalfFileChooser c = new BalfFileChooser(frame, BalfFileChooser.Mode.OPEN, Color.GRAY, Color.WHITE, "Test", null);
            c.addChoosableFileFilter(new FileNameExtensionFilter("YASS Files", "yas", "yass"));
            c.addChoosableFileFilter(new FileNameExtensionFilter("Text Files", "txt"));
            c.setVisible(true);
        });
        BalfFileChooser chooser = Gui.waitForWindow(BalfFileChooser.class, c -> true);
        Gui.onEdt(() -> {
            // Index 1 picks the second filter, Text Files, so the listing becomes the folder and
            // b.txt; sub/d.txt lies inside sub and is not shown.
            Gui.findAll(chooser, BalfComboBox.class).get(0).setSelectedIndex(1);
            return null;
        });
        assertEquals(List.of("sub", "b.txt"), Gui.onEdt(() -> listed(chooser)));
    }

    /**
     * Gui.click only queues the press, so this does not block while the chooser is open, and
     * waitForWindow then picks up the first showing chooser.
     */
    private BalfFileChooser press(String button) throws Exception {
        Gui.click(frame, button);
        return Gui.waitForWindow(BalfFileChooser.class, c -> true);
    }

    private String save(String typed) throws Exception {
        // Cleared so result finds only this save's line; the save test calls this twice.
        printed.reset();
        BalfFileChooser chooser = press("Test Save");
        Gui.onEdt(() -> {
            // The path field is read-only, so the only editable field is the file name.
            Gui.findAll(chooser, JTextField.class).stream().filter(JTextField::isEditable)
                    .findFirst().orElseThrow().setText(typed);
            return null;
        });
        Gui.click(chooser, "Save");
        String line = result("Save");
        // The chooser only returns a path; the file must not exist afterwards.
        assertFalse(new File(line.substring("Save selected: ".length())).exists(), "nothing is written");
        return line;
    }

    private static List<String> listed(BalfFileChooser chooser) {
        // The names are read from column 0 of the first table in the chooser.
        JTable table = Gui.findAll(chooser, JTable.class).get(0);
        List<String> names = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            names.add((String) table.getValueAt(row, 0));
        }
        return names;
    }

    private static void select(BalfFileChooser chooser, String name) throws Exception {
        Gui.onEdt(() -> {
            // listed runs inside onEdt here, so the table is read on the event thread; a name not
            // listed fails the test.
            int row = listed(chooser).indexOf(name);
            assertTrue(row >= 0, name + " is listed");
            Gui.findAll(chooser, JTable.class).get(0).setRowSelectionInterval(row, row);
            return null;
        });
    }

    /**
     * Waits for the line the test frame prints once the chooser has returned.
     */
    private String result(String kind) throws Exception {
        // Polls until the frame has printed its line, then returns all captured output trimmed,
        // which the tests compare with a single expected line.
        Gui.waitUntil(kind + " result", () -> printed.toString().contains(kind + " selected: "));
        return printed.toString().trim();
    }
}
