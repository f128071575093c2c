/*
 * Opens a message BalfDialog as a caller would and closes it with its Okay button.
 */
package solnotra.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BalfDialogTest {

    @AfterEach
    void closeWindows() throws Exception {
        Gui.closeAll();
    }

    @Test
    void messageDialogShowsItsTextAndClosesOnOkay() throws Exception {
        SwingUtilities.invokeLater(() -> new BalfDialog(null, "Notice", "The file was saved.", false, null).setVisible(true));
        BalfDialog dialog = Gui.waitForWindow(BalfDialog.class, d -> "Notice".equals(d.getTitle()));

        assertTrue(Gui.onEdt(() -> Gui.findAll(dialog, JLabel.class).stream()
                .anyMatch(l -> "The file was saved.".equals(l.getText()) && l.isShowing())));
        // Okay is also the default button, so Enter closes the dialog too.
        assertEquals("Okay", Gui.onEdt(() -> dialog.getRootPane().getDefaultButton().getText()));

        Gui.click(dialog, "Okay");
        Gui.waitUntil("the dialog to close", () -> !dialog.isDisplayable());
    }
}
