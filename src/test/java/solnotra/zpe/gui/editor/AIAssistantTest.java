/*
 * Drives the AI assistant dialog for real against the chat-completions stand-in, started on a free
 * loopback port, with a temporary settings file pointing the client at it.
 */
package solnotra.zpe.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static solnotra.ui.dialogs.Gui.click;
import static solnotra.ui.dialogs.Gui.closeAll;
import static solnotra.ui.dialogs.Gui.findAll;
import static solnotra.ui.dialogs.Gui.onEdt;
import static solnotra.ui.dialogs.Gui.waitForWindow;
import static solnotra.ui.dialogs.Gui.waitUntil;

import com.sun.net.httpserver.HttpServer;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfTextArea;
import solnotra.zpe.stubs.ChatCompletionsStandIn;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh server, frame and editor from start(), and stop() tears all three down,
 * so no window or setting carries over from one test to the next.
 */
class AIAssistantTest {

    @TempDir
    Path dir;
    HttpServer server;
    JFrame frame;
    CodeEditorView editor;

    @BeforeEach
    void start() throws Exception {
        server = ChatCompletionsStandIn.start(0);
        // The frame and editor are built on the event dispatch thread, and the editor starts with
        // "// mine\n" so the insert test can check that the program lands after existing text.
        onEdt(() -> {
            frame = new JFrame("Editor");
            editor = new CodeEditorView(false);
            editor.setText("// mine\n");
            frame.add(editor);
            frame.setSize(400, 300);
            frame.setVisible(true);
            return null;
        });
    }

    @AfterEach
    void stop() throws Exception {
        closeAll();
        server.stop(0);
        // Clearing the property keeps a later test from reading a settings file that names this
        // test's stopped server port.
        System.clearProperty("zpe.settings");
    }

    @Test
    void generateShowsTheProgramAndInsertPutsItInTheEditor() throws Exception {
        AIAssistant assistant = generate(true, "Say \"hi\"");
        AIAssistantResult result = waitForWindow(AIAssistantResult.class, w -> true);
        // For the task Say "hi", the expected program is print("Say \"hi\""), with the task's own
        // quotes escaped inside the printed string.
        String expected = "print(\"Say \\\"hi\\\"\")";
        assertEquals(expected, onEdt(() -> findAll(result, BalfTextArea.class).get(0).getText()));

        // The caret is moved to the end because the assertion below expects the program after "//
        // mine\n", not before it.
        SwingUtilities.invokeAndWait(() -> editor.setCaretPosition(editor.getDocument().getLength()));
        click(result, "Insert");
        // The assistant closes once its result dialog does.
        waitUntil("both dialogs to close", () -> !result.isDisplayable() && !assistant.isDisplayable());
        assertEquals("// mine\n" + expected, onEdt(editor::getText));
    }

    @Test
    void generateWithoutAnApiKeySaysItIsNotConfigured() throws Exception {
        // Without a key, the settings file holds only the chatgpt_url line.
        generate(false, "Say hi");
        waitForWindow(Window.class, w -> findAll(w, JOptionPane.class).stream()
                .anyMatch(p -> "ChatGPT is not configured correctly.".equals(p.getMessage())));
    }

    @Test
    void aBodyOfTheWrongShapeShowsTheFormatError() throws Exception {
        generate(true, "Say hi [wrong-shape]");
        waitForWindow(Window.class, w -> "ChatGPT error".equals(title(w)) && findAll(w, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("The result sent back was the wrong format.")));
    }

    @Test
    void aReplyThatNeverValidatesShowsTheFailedCodeButton() throws Exception {
        AIAssistant assistant = generate(true, "Say hi [invalid]");
        Window alert = waitForWindow(Window.class, w -> "ChatGPT error".equals(title(w)) && findAll(w, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("ChatGPT failed to generate valid code.")));
        // The alert is dismissed first; the test waits for the failed-code button only after Okay
        // is pressed.
        click(alert, "Okay");
        waitUntil("the failed-code button", () -> findAll(assistant, AbstractButton.class).stream()
                .anyMatch(b -> "Show failed code".equals(b.getText()) && b.isShowing()));

        click(assistant, "Show failed code");
        AIAssistantResult result = waitForWindow(AIAssistantResult.class, w -> true);
        // The failed code shown is print("Say hi [invalid]", with no closing parenthesis.
        assertEquals("print(\"Say hi [invalid]\"", onEdt(() -> findAll(result, BalfTextArea.class).get(0).getText()));
    }

    /**
     * Writes the settings, opens the assistant over the editor, types the task and presses
     * Generate.
     */
    private AIAssistant generate(boolean withKey, String task) throws Exception {
        Path settings = dir.resolve("settings.properties");
        Files.writeString(settings, (withKey ? "chatgpt_api_key=test-key\n" : "")
                + "chatgpt_url=http://127.0.0.1:" + server.getAddress().getPort() + "/v1/chat/completions\n");
        System.setProperty("zpe.settings", settings.toString());
        AIAssistant assistant = onEdt(() -> new AIAssistant(frame, editor));
        // The dialog is shown with invokeLater rather than onEdt, so a setVisible that blocks
        // cannot hold up the test thread; the poll below waits for it instead.
        SwingUtilities.invokeLater(() -> assistant.setVisible(true));
        waitUntil("the assistant", assistant::isShowing);
        onEdt(() -> {
            // The first BalfTextArea in tree order is taken as the task field.
            findAll(assistant, BalfTextArea.class).get(0).setText(task);
            return null;
        });
        click(assistant, "Generate");
        return assistant;
    }

    private static String title(Window w) {
        // Windows that are not dialogs, such as the editor frame, give null, so the title checks
        // above never match them.
        return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }
}
