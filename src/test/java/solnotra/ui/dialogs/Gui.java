/*
 * Drives real Swing windows from a test thread: finds components by walking the tree, runs code
 * on the event dispatch thread, and polls until a window shows or a condition holds. Clicks are
 * queued rather than waited for, because a click may open a modal dialog that blocks until the
 * test closes it.
 */
package solnotra.ui.dialogs;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Helpers for tests that drive real Swing components.
 */
public final class Gui {

    private static final long TIMEOUT_MS = 15000;

    private Gui() {
    }

    /**
     * Runs the code on the event dispatch thread and returns its result.
     */
    public static <T> T onEdt(Callable<T> code) throws Exception {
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

    /**
     * Waits until the condition, checked on the event dispatch thread, holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Waits for a showing window of the given type that matches, and returns it.
     */
    public static <T extends Window> T waitForWindow(Class<T> type, Predicate<T> match) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitUntil("a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
                    found.set(type.cast(w));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /**
     * Lists every component of the given type under root, in tree order.
     */
    public static <T> List<T> findAll(Component root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                out.addAll(findAll(child, type));
            }
        }
        return out;
    }

    /**
     * Finds the showing button with exactly this text.
     */
    public static AbstractButton button(Component root, String text) {
        return findAll(root, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText()) && b.isShowing())
                .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
    }

    /**
     * Queues a click on the button with this text, as a user press would.
     */
    public static void click(Component root, String text) throws Exception {
        AbstractButton b = onEdt(() -> button(root, text));
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Disposes every window, so each test starts with none.
     */
    public static void closeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            return null;
        });
    }
}
