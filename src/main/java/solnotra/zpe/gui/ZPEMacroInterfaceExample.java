package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.types.ZPENumber;

import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * The host's part of the macro interface: a runtime, one linked object and two stored macros.
 */
public class ZPEMacroInterfaceExample {

    /**
     * Opens the macro interface. Scripts reach the linked object as {@code box}.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment();
            ZPEObject box = new ZPEObject(runtime, null, "box");
            box.setProperty("$width", new ZPENumber(10));

            HashMap<String, String> macros = new HashMap<>();
            macros.put("Greet", "print(\"Hello from a macro\")\n");
            macros.put("Widen box", "box->$width = box->$width + 10\nprint(box->$width)\n");

            ZPEMacroInterface window = new ZPEMacroInterface(runtime, new ZPEObject[]{box}, macros);
            window.addSaveMacroButtonListener((name, code) -> System.out.println("Save macro " + name + ":\n" + code));
            window.addAddNewMacroButtonListener(code -> System.out.println("New macro:\n" + code));
            window.setVisible(true);
        });
    }
}
