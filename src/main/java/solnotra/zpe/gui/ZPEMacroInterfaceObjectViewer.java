package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEFunction;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A window that shows an object linked to the macro interface: its id and the values its
 * properties have when the window is opened.
 */
public class ZPEMacroInterfaceObjectViewer extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the viewer; it is shown by the caller.
     *
     * @param object the object to show
     */
    public ZPEMacroInterfaceObjectViewer(ZPEObject object) {
        setTitle("Object " + object.getId());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JLabel idLabel = new JLabel(object.getId());
        idLabel.setFont(idLabel.getFont().deriveFont(Font.BOLD, 16f));
        idLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(idLabel, BorderLayout.NORTH);

        DefaultTableModel model = new DefaultTableModel(new Object[]{"Property", "Value"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Functions are members too, but they have no value worth showing.
        for (String name : new TreeSet<>(object.properties.keySet())) {
            ZPEType value = object.getVariable(name);
            if (!(value instanceof ZPEFunction)) {
                model.addRow(new Object[]{name, String.valueOf(value)});
            }
        }
        add(new JScrollPane(new JTable(model)), BorderLayout.CENTER);

        setSize(360, 260);
        setLocationRelativeTo(null);
    }
}
