/*
 * Drives the AI assistant dialog for real against the chat-completions stand-in, started on a free
 * loopback port, with a temporary settings file pointing the client at it.
 */
package solnotra.zpe.gui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfTextArea;
import solnotra.zpe.stubs.ChatCompletionsStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIAssistantTest {

    @TempDir
    Path dir;
    HttpServer server;
    JFrame frame;
    CodeEditorView editor;

    @BeforeEach
    void start() throws Exception {
        server = ChatCompletionsStandIn.start(0);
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
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
        server.stop(0);
        System.clearProperty("zpe.settings");
    }

    @Test
    void generateShowsTheProgramAndInsertPutsItInTheEditor() throws Exception {
        AIAssistant assistant = generate(true, "Say \"hi\"");
        AIAssistantResult result = waitForWindow(AIAssistantResult.class, w -> true);
        String expected = "print(\"Say \\\"hi\\\"\")";
        assertEquals(expected, onEdt(() -> find(result, BalfTextArea.class).get(0).getText()));

        SwingUtilities.invokeAndWait(() -> editor.setCaretPosition(editor.getDocument().getLength()));
        click(result, "Insert");
        // The assistant closes once its result dialog does.
        waitFor(() -> !result.isDisplayable() && !assistant.isDisplayable());
        assertEquals("// mine\n" + expected, onEdt(editor::getText));
    }

    @Test
    void generateWithoutAnApiKeySaysItIsNotConfigured() throws Exception {
        generate(false, "Say hi");
        waitForWindow(Window.class, w -> find(w, JOptionPane.class).stream()
                .anyMatch(p -> "ChatGPT is not configured correctly.".equals(p.getMessage())));
    }

    @Test
    void aBodyOfTheWrongShapeShowsTheFormatError() throws Exception {
        generate(true, "Say hi [wrong-shape]");
        waitForWindow(Window.class, w -> "ChatGPT error".equals(title(w)) && find(w, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("The result sent back was the wrong format.")));
    }

    @Test
    void aReplyThatNeverValidatesShowsTheFailedCodeButton() throws Exception {
        AIAssistant assistant = generate(true, "Say hi [invalid]");
        Window alert = waitForWindow(Window.class, w -> "ChatGPT error".equals(title(w)) && find(w, JLabel.class).stream()
                .anyMatch(l -> l.getText().contains("ChatGPT failed to generate valid code.")));
        click(alert, "Okay");
        waitFor(() -> button(assistant, "Show failed code") != null);

        click(assistant, "Show failed code");
        AIAssistantResult result = waitForWindow(AIAssistantResult.class, w -> true);
        assertEquals("print(\"Say hi [invalid]\"", onEdt(() -> find(result, BalfTextArea.class).get(0).getText()));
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
        SwingUtilities.invokeLater(() -> assistant.setVisible(true));
        waitFor(assistant::isShowing);
        onEdt(() -> {
            find(assistant, BalfTextArea.class).get(0).setText(task);
            return null;
        });
        click(assistant, "Generate");
        return assistant;
    }

    private static String title(Window w) {
        return w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
    }

    private static <T> T onEdt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (onEdt(condition)) {
                return;
            }
        }
        fail("Timed out");
    }

    private static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> match) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
                    found.set(type.cast(w));
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                out.addAll(find(child, type));
            }
        }
        return out;
    }

    private static AbstractButton button(Component root, String text) {
        return find(root, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) && b.isShowing()).findFirst().orElse(null);
    }

    /**
     * Queues a click, as a press would; the click may open a modal dialog.
     */
    private static void click(Component root, String text) throws Exception {
        AbstractButton b = onEdt(() -> button(root, text));
        if (b == null) {
            fail("No button " + text);
        }
        SwingUtilities.invokeLater(b::doClick);
    }
}
