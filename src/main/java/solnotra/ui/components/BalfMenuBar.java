/*
 * Menu bar of the library, with its own Menu, MenuItem and Separator types. Menus and items take
 * the bar's text colour when they are created; setPaneColour colours the drop-down panes of the
 * menus already added.
 */
package solnotra.ui.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * A JMenuBar of the Balf component library.
 */
public class BalfMenuBar extends JMenuBar {

    /**
     * Creates a menu bar.
     *
     * @param background the bar colour
     * @param foreground the text colour of the bar and of the menus and items made for it
     */
    public BalfMenuBar(Color background, Color foreground) {
        super();
        setBackground(background);
        setForeground(foreground);
    }

    /**
     * Keeps the bar light. The bar takes no dark colours of its own, so there is nothing to undo
     * and the colours the caller set are kept.
     */
    public void disableDarkMode() {
    }

    /**
     * Colours the drop-down pane of every menu on the bar, with the items in it. Menus and items
     * added afterwards keep their own colours.
     *
     * @param colour the pane colour
     */
    public void setPaneColour(Color colour) {
        for (int i = 0; i < getMenuCount(); i++) {
            JMenu menu = getMenu(i);
            if (menu == null) {
                continue;
            }
            JPopupMenu pane = menu.getPopupMenu();
            pane.setBackground(colour);
            for (Component item : pane.getComponents()) {
                item.setBackground(colour);
            }
        }
    }

    /**
     * A menu on a BalfMenuBar.
     */
    public static class Menu extends JMenu {

        /**
         * Creates a menu.
         *
         * @param title the menu title
         * @param bar the bar whose text colour the menu takes
         */
        public Menu(String title, BalfMenuBar bar) {
            super(title);
            setForeground(bar.getForeground());
        }
    }

    /**
     * An item in a menu of a BalfMenuBar.
     */
    public static class MenuItem extends JMenuItem {

        /**
         * Creates a menu item.
         *
         * @param text the item text
         * @param bar the bar whose text colour the item takes
         */
        public MenuItem(String text, BalfMenuBar bar) {
            super(text);
            setForeground(bar.getForeground());
        }
    }

    /**
     * A separator line in a menu of a BalfMenuBar.
     */
    public static class Separator extends JSeparator {

        /**
         * Creates a separator, drawn in the colours of the current look and feel.
         *
         * @param bar the bar the separator's menu belongs to
         */
        public Separator(BalfMenuBar bar) {
            super();
        }
    }
}
