/*
 * Drives the macro window through its menus as a user would. Before each test, a ZPEMacroInterface
 * is built on the Swing event thread with one linked object "box" ($width 10) and one stored macro
 * "Greet". The save and new-macro listeners record what they receive in the received list. Tests
 * click menu items looked up by menu and item text, then poll with waitFor for results that appear
 * later, such as output, dialogs or files. Items that open modal dialogs are clicked with
 * invokeLater, so the test thread stays free to find and answer the dialog. Every window is
 * disposed after each test.
 */
package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPENumber;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the macro window through its menus, as a user would.
 */
class ZPEMacroInterfaceTest {

    private ZPEMacroInterface window;
    private ZPEObject box;
    private final List<String> received = new ArrayList<>();
    /**
     * Read when the test instance is created, before openWindow builds the window, so the value
     * from before the window is what gets restored.
     */
    private final boolean ignoreStartup = ZPE.IGNORE_STARTUP;

    @BeforeEach
    void openWindow() throws Exception {
        // The runtime, object and window are all created on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            // "box" is the name that appears in the Objects menu and that scripts use to reach the
            // object.
            box = new ZPEObject(runtime, null, "box");
            box.setProperty("$width", new ZPENumber(10));
            HashMap<String, String> macros = new HashMap<>();
            macros.put("Greet", "print(\"hi\")\n");
            window = new ZPEMacroInterface(runtime, new ZPEObject[]{box}, macros);
            window.addSaveMacroButtonListener((name, code) -> received.add("save " + name + ": " + code));
            window.addAddNewMacroButtonListener(code -> received.add("new: " + code));
            window.setVisible(true);
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
        // The window switches start-up handling off for the whole process.
        ZPE.IGNORE_STARTUP = ignoreStartup;
    }

    @Test
    void executeShowsOutputAndChangesLinkedObject() throws Exception {
        // The script prints the object's current width and then writes a new one, so both reading
        // and writing through the link are exercised.
        setEditorText("print(\"width \" & box->$width)\nbox->$width = 20\n");
        click("Script", "Execute");
        // Output is accepted only once it ends with a newline, so a half-written line is never
        // compared. waitFor treats null and "" as not ready yet.
        assertEquals("width 10\n", waitFor(() -> {
            String output = find(window, BalfTextArea.class).getText();
            return output.endsWith("\n") ? output : null;
        }));
        // The change made by the script is visible on the Java object itself.
        assertEquals("20", box.getVariable("$width").toString());

        click("Objects", "box");
        Window viewer = waitFor(() -> findWindow(ZPEMacroInterfaceObjectViewer.class));
        JTable table = find(viewer, JTable.class);
        assertEquals("$width", table.getValueAt(0, 0));
        assertEquals("20", table.getValueAt(0, 1));
    }

    @Test
    void validateScriptSaysValidOrInvalid() throws Exception {
        setEditorText("$x = 1\nprint($x)\n");
        // Validation shows a modal message, which would block invokeAndWait, so the click is
        // queued instead.
        clickLater("Script", "Validate Script");
        assertEquals("Your code is valid", closeMessage());

        // The unclosed parenthesis makes this code invalid.
        setEditorText("$x = (1\n");
        clickLater("Script", "Validate Script");
        assertEquals("Your code is invalid", closeMessage());
    }

    @Test
    void saveAsAddsExtensionAndOpenLoadsItBack(@TempDir Path dir) throws Exception {
        setEditorText("print(\"saved\")\n");
        clickLater("File", "Save As");
        // The name is typed without an extension, and Save As adds ".yas".
        chooseFile(dir.resolve("script").toString());
        Path saved = dir.resolve("script.yas");
        waitFor(() -> Files.exists(saved) ? saved : null);
        assertEquals("print(\"saved\")\n", Files.readString(saved));

        // Emptying the editor first lets waitFor tell the loaded text apart from the old text.
        setEditorText("");
        clickLater("File", "Open");
        chooseFile(saved.toString());
        assertEquals("print(\"saved\")\n", waitFor(() -> editorText().isEmpty() ? null : editorText()));
    }

    @Test
    void newResetsText() throws Exception {
        setEditorText("print(1)\n");
        click("File", "New");
        // New leaves a single newline in the editor, not an empty text.
        assertEquals("\n", editorText());
    }

    @Test
    void storedMacroLoadsAndSaveMacroHandsOverNameAndText() throws Exception {
        // Clicking a macro's name loads its code. Save macro then reports that macro's name,
        // Greet, together with the edited text.
        click("Macros", "Greet");
        assertEquals("print(\"hi\")\n", editorText());
        setEditorText("print(\"hello\")\n");
        click("Macros", "Save macro");
        assertEquals(List.of("save Greet: print(\"hello\")\n"), received);
    }

    @Test
    void useAsNewMacroHandsOverText() throws Exception {
        setEditorText("print(2)\n");
        click("Macros", "Use as new Macro");
        assertEquals(List.of("new: print(2)\n"), received);
    }

    @Test
    void aboutOpensDialog() throws Exception {
        clickLater("Help", "About ZPE");
        Window about = waitFor(() -> findWindow(BalfAboutDialog.class));
        assertTrue(about.isShowing());
    }

    private void setEditorText(String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(window, YASSCodeEditor.class).setText(text));
    }

    private String editorText() throws Exception {
        // A one-element array carries the text out of the lambda run on the event thread.
        String[] text = new String[1];
        SwingUtilities.invokeAndWait(() -> text[0] = find(window, YASSCodeEditor.class).getText());
        return text[0];
    }

    /**
     * Returns the first item with matching text inside a menu whose text matches. If none exists
     * it throws an AssertionError that names both, failing the test.
     */
    private JMenuItem menuItem(String menuName, String itemName) {
        BalfMenuBar bar = find(window, BalfMenuBar.class);
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenu menu = bar.getMenu(i);
            if (menu.getText().equals(menuName)) {
                for (Component c : menu.getMenuComponents()) {
                    if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(itemName)) {
                        return (JMenuItem) c;
                    }
                }
            }
        }
        throw new AssertionError("No menu item " + menuName + " > " + itemName);
    }

    private void click(String menuName, String itemName) throws Exception {
        // invokeAndWait returns only after the item's action has run, so the next step sees its
        // effects.
        SwingUtilities.invokeAndWait(() -> menuItem(menuName, itemName).doClick());
    }

    /**
     * Clicks an item whose action opens a modal dialog, which would block invokeAndWait.
     */
    private void clickLater(String menuName, String itemName) {
        SwingUtilities.invokeLater(() -> menuItem(menuName, itemName).doClick());
    }

    /**
     * Waits for a message dialog, presses its button and returns its message.
     */
    private String closeMessage() throws Exception {
        // Returns null until a showing dialog contains a JOptionPane, which makes waitFor keep
        // trying.
        JOptionPane pane = waitFor(() -> {
            Window dialog = findWindow(JDialog.class);
            return dialog == null ? null : find(dialog, JOptionPane.class);
        });
        String message = String.valueOf(pane.getMessage());
        // Presses the first button found in the pane, which closes the message dialog.
        SwingUtilities.invokeAndWait(() -> find(pane, AbstractButton.class).doClick());
        return message;
    }

    /**
     * Waits for a file chooser, types the path into its name field and presses its approve button.
     */
    private void chooseFile(String path) throws Exception {
        // Waits for a showing dialog that contains a file chooser.
        JFileChooser chooser = waitFor(() -> {
            Window dialog = findWindow(JDialog.class);
            return dialog == null ? null : find(dialog, JFileChooser.class);
        });
        SwingUtilities.invokeAndWait(() -> {
            // The first text field found in the chooser is used as its file name field.
            find(chooser, JTextField.class).setText(path);
            // The approve button's text comes from the chooser's UI, so it fits the kind of
            // dialog, such as Save or Open, and the look and feel.
            String approve = chooser.getUI().getApproveButtonText(chooser);
            for (AbstractButton b : findAll(chooser, AbstractButton.class)) {
                if (approve.equals(b.getText())) {
                    b.doClick();
                    return;
                }
            }
            throw new AssertionError("No " + approve + " button");
        });
    }

    /**
     * Only showing windows count, so disposed or hidden windows left by earlier actions are
     * skipped. The first match in Window.getWindows() order is returned.
     */
    private static Window findWindow(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /**
     * Gives the first match of a depth-first search in which a parent comes before its children,
     * or null if there is none.
     */
    private static <T extends Component> T find(Container root, Class<T> type) {
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Searches every depth below root but never checks root itself.
     */
    private static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(findAll((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Tries up to 100 times at 100 ms intervals, about ten seconds, before failing. Both null and
     * the empty string count as not ready. Exceptions thrown by the condition pass straight to the
     * caller.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = condition.call();
            if (value != null && !"".equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }
}
