/*
 * Shows a modal, undecorated file chooser that returns a file or folder to the caller. The static
 * show methods build a dialog, call setVisible(true), which blocks until approve or cancel
 * disposes the dialog, and then read the result and selectedFile. refreshFiles lists the current
 * directory and feeds one list to both the details table and the icon grid. Selection listeners in
 * either view write the shared selectedFile and the file name field, and approveFromFields turns
 * those into a result. The colour and font fields are set by applyColourScheme and read by every
 * builder, so a dark mode change rebuilds the whole content pane.
 */
package solnotra.ui.dialogs;

import solnotra.helpers.HelperFunctions;
import solnotra.ui.BalfLafIconManager;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfComboBox;
import solnotra.ui.components.BalfTextField;
import solnotra.ui.components.BalfTitleBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * A modern replacement for Swing's {@link javax.swing.JFileChooser}. It behaves like a
 * traditional file chooser dialog but uses the BalfLaf component library and BalfTitleBar.
 */
public class BalfFileChooser extends JDialog {

    /** Mirrors {@link JFileChooser#APPROVE_OPTION}. */
    public static final int APPROVE_OPTION = JFileChooser.APPROVE_OPTION;

    /** Mirrors {@link JFileChooser#CANCEL_OPTION}. */
    public static final int CANCEL_OPTION = JFileChooser.CANCEL_OPTION;

    /**
     * The dialog mode.
     */
    public enum Mode {
        /** Open a file. */
        OPEN,

        /** Save a file. */
        SAVE,

        /** Select a folder. */
        SELECT_FOLDER
    }

    /**
     * Fixed at construction; it decides the title, which controls are built, which entries are
     * listed and what approving means.
     */
    private final Mode mode;
    /**
     * Starts as CANCEL_OPTION, so a dialog closed by any path other than approve reports a cancel.
     */
    private int result = CANCEL_OPTION;
    /**
     * The directory that is listed and that typed file names are resolved against;
     * setCurrentDirectory only ever sets it to an existing directory.
     */
    private File currentDirectory;
    /**
     * Written by the table and icon list selection listeners, by setCurrentDirectory, and by
     * approve and cancel; the show methods read it after the dialog closes.
     */
    private File selectedFile;

    /**
     * Final and reused across rebuilds; buildFileTable reconfigures this same table each time the
     * content pane is rebuilt.
     */
    private final FileTableModel tableModel = new FileTableModel();
    private final JTable fileTable = new JTable(tableModel);
    private final JList<File> iconList = new JList<>();
    /**
     * Holds the table and icon views as CardLayout cards named "details" and "icons";
     * showCurrentFileView switches between them.
     */
    private final JPanel fileViewPanel = new JPanel(new CardLayout());
    /**
     * Kept outside the built UI, so the chosen view survives a dark mode rebuild.
     */
    private boolean iconViewEnabled = false;
    private final BalfTextField pathField = new BalfTextField(new Color(30, 30, 30));
    private final BalfTextField fileNameField = new BalfTextField(new Color(30, 30, 30));
    /**
     * Its item indexes line up with the filters list, because addChoosableFileFilter adds to both
     * at the same time and getSelectedFilter maps a combo index back to a filter.
     */
    private final BalfComboBox<String> fileTypeCombo = new BalfComboBox<>();
    /**
     * Null until buildBottomBar runs, and never built in folder mode; addChoosableFileFilter
     * checks for null before showing it.
     */
    private JLabel fileTypeLabel;
    /**
     * Shared by the table and icon renderers so that each icon is generated or scaled only once
     * per key while the dialog lives.
     */
    private final Map<String, ImageIcon> renderedIconCache = new HashMap<>();
    /**
     * Parallel to fileTypeCombo's items; index i here is the filter for combo item i.
     */
    private final List<FileNameExtensionFilter> filters = new ArrayList<>();

    private final List<ShortcutItem> shortcuts = new ArrayList<>();

    /**
     * Replaced by the constructor's backgroundColour; it tints the title bar and the primary
     * action button.
     */
    private Color accent = new Color(40, 75, 99);
    /**
     * These light-theme defaults are overwritten by applyColourScheme before any UI is built.
     */
    private Color surface = new Color(247, 248, 250);
    private Color sidebarBackground = new Color(238, 242, 246);
    private Color panel = Color.WHITE;
    private Color border = new Color(213, 217, 222);
    private Color text = new Color(30, 30, 30);

    private Color selected = new Color(220, 235, 248);
    private Color hover = new Color(228, 234, 240);
    private Color tableStripe = new Color(250, 251, 252);
    /**
     * The caller's title bar text colour; it is applied only to the title bar.
     */
    private Color foreground;
    private Font tableFont;
    private Font tableHeaderFont;
    private Font iconNameFont;

    private Border tableCellBorder;

    private Border headerCellBorder;

    /**
     * Rebuilds the UI on a theme change. It is registered with the shared manager only while the
     * dialog is displayable, so a closed chooser is not kept alive by the manager.
     */
    private final BalfLafManager.DarkModeListener darkModeListener;

    /**
     * Creates a new BalfFileChooser.
     *
     * @param parent           the parent window.
     * @param mode             the dialog mode.
     * @param backgroundColour the title bar background colour.
     * @param TextColour       the title bar text colour.
     * @param applicationName  the application name.
     * @param shortcuts        optional shortcuts.
     */
    public BalfFileChooser(Window parent, Mode mode, Color backgroundColour, Color TextColour, String applicationName, ArrayList<ShortcutItem> shortcuts) {
        // The super call must come first, so the default title is picked here from the mode;
        // setDialogTitle may replace it later.
        super(parent, mode == Mode.OPEN ? "Open File" : mode == Mode.SAVE ? "Save File" : "Select Folder", Dialog.ModalityType.APPLICATION_MODAL);
        this.mode = mode;
        // Every chooser starts in the user's home directory; callers can move it afterwards with
        // setCurrentDirectory.
        this.currentDirectory = new File(System.getProperty("user.home"));
        this.accent = backgroundColour;
        this.foreground = TextColour;
        // Must run before buildWindowWrapper, because the builders read the colour, font and
        // border fields that this sets.
        applyColourScheme(BalfLafManager.getInstance().isDarkModeEnabled());
        // Swing throws IllegalComponentStateException if decoration changes after the dialog is
        // displayable, so this has to happen before it is packed or shown.
        setUndecorated(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // A fully transparent window background lets the ShadowPanel margin show through around
        // the opaque content; this is only allowed on an undecorated window.
        setBackground(new Color(0, 0, 0, 0));
        // The four home-folder defaults go in first, so any caller shortcuts are appended after
        // them rather than replacing them.
        setDefaultShortcuts();
        if (shortcuts != null && !shortcuts.isEmpty()) this.shortcuts.addAll(shortcuts);
        // The UI has to exist before refreshFiles runs, since refreshFiles writes into pathField
        // and the list models.
        setContentPane(buildWindowWrapper());
        setSize(920, 620);
        setMinimumSize(new Dimension(760, 500));
        setLocationRelativeTo(parent);
        // Second focus attempt for when the window is first opened; setVisible also queues one.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                focusFileNameField();
            }
        });
        // Fills the table and icon grid for the home directory. The listing happens again if a
        // filter is added or chosen, or the directory changes.
        refreshFiles();
        fileTypeCombo.addActionListener(e -> refreshFiles());
        // On a theme change the colours are recomputed and the content pane is rebuilt, because
        // the components copied the old colours when they were created.
        darkModeListener = enabled -> {
            applyColourScheme(enabled);
            rebuildContentPane();
            revalidate();
            repaint();
        };
    }

    /**
     * Sets every theme-dependent field. In dark mode the base colours come from BalfLafManager and
     * tableStripe is derived as panel.darker(); otherwise fixed light values are restored.
     */
    private void applyColourScheme(boolean dark) {
        if (dark) {
            surface = BalfLafManager.getInstance().getDarkColorBackground();
            sidebarBackground = new Color(38, 42, 47);
            panel = BalfLafManager.getInstance().getDarkColorInputBackground();
            border = new Color(78, 84, 92);
            text = BalfLafManager.getInstance().getDarkColorForeground();
            selected = new Color(54, 78, 101);
            hover = new Color(52, 58, 64);
            tableStripe = panel.darker();
        } else {
            surface = new Color(247, 248, 250);
            sidebarBackground = new Color(238, 242, 246);
            panel = Color.WHITE;
            border = new Color(213, 217, 222);
            text = new Color(30, 30, 30);
            selected = new Color(220, 235, 248);
            hover = new Color(228, 234, 240);
            tableStripe = new Color(250, 251, 252);
        }
        // Fonts and borders are recreated on each call; headerCellBorder captures the current
        // border colour, so it has to be rebuilt after border changes.
        tableFont = getUIFont(Font.PLAIN, 13);
        tableHeaderFont = getUIFont(Font.BOLD, 12);
        iconNameFont = getUIFont(Font.PLAIN, 12);

        tableCellBorder = new EmptyBorder(0, 10, 0, 10);

        headerCellBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 1, border),
                new EmptyBorder(0, 10, 0, 10)
        );
    }

    /**
     * Queues the focus request before calling super. For this modal dialog, super.setVisible(true)
     * blocks until the dialog is disposed, and the queued task runs on the modal event loop while
     * the dialog is on screen.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            SwingUtilities.invokeLater(this::focusFileNameField);
        }
        super.setVisible(visible);
    }

    /**
     * Registers the theme listener when the dialog becomes displayable, also when a disposed
     * chooser is shown again.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        BalfLafManager.getInstance().addDarkModeListener(darkModeListener);
    }

    /**
     * Dispose calls this; it removes the theme listener, so the shared manager no longer holds the
     * closed dialog.
     */
    @Override
    public void removeNotify() {
        BalfLafManager.getInstance().removeDarkModeListener(darkModeListener);
        super.removeNotify();
    }

    /**
     * Requests focus for the file name field and selects its text, so typing replaces the whole
     * name. Until the field is showing, it re-queues itself on the event thread.
     */
    private void focusFileNameField() {
        // In folder mode the field is never added to the UI, so it would never be showing; without
        // this return the re-queueing would run for ever.
        if (mode == Mode.SELECT_FOLDER) {
            return;
        }

        if (fileNameField.isDisplayable() && fileNameField.isShowing()) {
            fileNameField.setFocusable(true);
            fileNameField.setRequestFocusEnabled(true);
            fileNameField.requestFocusInWindow();
            fileNameField.selectAll();
        } else {
            SwingUtilities.invokeLater(this::focusFileNameField);
        }
    }

    /**
     * Clears the list first, so any caller shortcuts added afterwards end up after exactly these
     * four "User" entries.
     */
    private void setDefaultShortcuts() {
        shortcuts.clear();
        shortcuts.add(new ShortcutItem("Home", new File(System.getProperty("user.home")), "User"));
        shortcuts.add(new ShortcutItem("Desktop", new File(System.getProperty("user.home"), "Desktop"), "User"));
        shortcuts.add(new ShortcutItem("Documents", new File(System.getProperty("user.home"), "Documents"), "User"));
        shortcuts.add(new ShortcutItem("Downloads", new File(System.getProperty("user.home"), "Downloads"), "User"));
    }

    /**
     * Theme-change path. It does nothing once the dialog has been disposed; otherwise it swaps in
     * a freshly built UI and lists the files again so the new table and icon list are populated.
     */
    private void rebuildContentPane() {
        if (!isDisplayable()) {
            return;
        }

        setContentPane(buildWindowWrapper());
        revalidate();
        repaint();
        refreshFiles();
    }

    // =========================================================
    // SHOW DIALOG METHODS
    // =========================================================

    /**
     * Shows an open dialog without optional shortcuts.
     *
     * @return the selected file, or {@code null} if cancelled.
     */
    public static File showOpenDialog(Window parent, String title, Color backgroundColour, Color TextColour, String applicationName) {
        // Delegates with no filter and no extra shortcuts.
        return showOpenDialog(parent, title, null, backgroundColour, TextColour, applicationName, null);
    }

    /**
     * Shows an open dialog.
     *
     * @return the selected file, or {@code null} if cancelled.
     */
    public static File showOpenDialog(Window parent, String title, FileNameExtensionFilter filter, Color backgroundColour, Color TextColour, String applicationName, ArrayList<ShortcutItem> shortcuts) {
        // Each call builds a new dialog, so no state carries over from earlier choosers.
        BalfFileChooser chooser = new BalfFileChooser(parent, Mode.OPEN, backgroundColour, TextColour, applicationName, shortcuts);
        chooser.setDialogTitle(title);
        if (filter != null) chooser.addChoosableFileFilter(filter);
        chooser.setLocationRelativeTo(parent);
        // Blocks here until approve or cancel disposes the dialog, because the chooser is
        // application-modal.
        chooser.setVisible(true);
        // Cancel clears selectedFile, but the result check alone already decides between the file
        // and null.
        return chooser.getResult() == APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Shows a save dialog without optional shortcuts.
     *
     * @return the selected file, or {@code null} if cancelled.
     */
    public static File showSaveDialog(Window parent, String title, Color backgroundColour, Color TextColour, String applicationName) {
        return showSaveDialog(parent, title, null, backgroundColour, TextColour, applicationName, null);
    }

    /**
     * Shows a save dialog.
     *
     * @return the selected file, or {@code null} if cancelled.
     */
    public static File showSaveDialog(Window parent, String title, FileNameExtensionFilter filter, Color backgroundColour, Color TextColour, String applicationName, ArrayList<ShortcutItem> shortcuts) {
        BalfFileChooser chooser = new BalfFileChooser(parent, Mode.SAVE, backgroundColour, TextColour, applicationName, shortcuts);
        chooser.setDialogTitle(title);
        if (filter != null) chooser.addChoosableFileFilter(filter);
        chooser.setLocationRelativeTo(parent);
        chooser.setVisible(true);
        // Unlike the open and folder dialogs, this returns the typed name with the filter's first
        // extension added when it has none of the filter's extensions.
        return chooser.getResult() == APPROVE_OPTION ? chooser.getSelectedFileWithExtension() : null;
    }

    /**
     * Shows a folder selection dialog without optional shortcuts.
     *
     * @return the selected folder, or {@code null} if cancelled.
     */
    public static File showFolderDialog(Window parent, String title, Color backgroundColour, Color TextColour, String applicationName) {
        // Delegates with no extra shortcuts; folder mode takes no file filter.
        return showFolderDialog(parent, title, backgroundColour, TextColour, applicationName, null);
    }

    /**
     * Shows a folder selection dialog.
     *
     * @return the selected folder, or {@code null} if cancelled.
     */
    public static File showFolderDialog(Window parent, String title, Color backgroundColour, Color TextColour, String applicationName, ArrayList<ShortcutItem> shortcuts) {
        BalfFileChooser chooser = new BalfFileChooser(parent, Mode.SELECT_FOLDER, backgroundColour, TextColour, applicationName, shortcuts);
        chooser.setDialogTitle(title);
        // Blocks until the user approves a directory or cancels.
        chooser.setVisible(true);
        return chooser.getResult() == APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Sets the title shown by the dialog.
     */
    public void setDialogTitle(String title) {
        // A null title keeps the mode-based title set in the constructor.
        setTitle(title == null ? getTitle() : title);
    }

    /**
     * @return the dialog result option.
     */
    public int getResult() {
        return result;
    }

    /**
     * @return the currently selected file or folder.
     */
    public File getSelectedFile() {
        return selectedFile;
    }

    /**
     * @return the selected file, adding an extension if needed in save mode.
     */
    public File getSelectedFileWithExtension() {
        File file = selectedFile;
        String typed = fileNameField.getText().trim();
        if (!typed.isEmpty()) file = new File(currentDirectory, typed);
        if (file == null) return null;
        FileNameExtensionFilter filter = getSelectedFilter();
        if (mode == Mode.SAVE && filter != null && filter.getExtensions().length > 0) {
            String extension = filter.getExtensions()[0];
            String name = file.getName().toLowerCase();
            if (Arrays.stream(filter.getExtensions()).noneMatch(x -> name.endsWith("." + x.toLowerCase()))) {
                file = new File(file.getAbsolutePath() + "." + extension);
            }
        }
        return file;
    }

    /**
     * Sets the currently displayed directory.
     */
    public void setCurrentDirectory(File directory) {
        // Null, missing or non-directory arguments are ignored silently, leaving the current
        // listing in place.
        if (directory != null && directory.exists() && directory.isDirectory()) {
            currentDirectory = directory;
            // Selecting the directory itself means that in folder mode, approving right after
            // navigation picks this directory.
            selectedFile = currentDirectory;
            refreshFiles();
        }
    }

    /**
     * Adds a file type filter.
     */
    public void addChoosableFileFilter(FileNameExtensionFilter filter) {
        // Ignored in folder mode, which has no type row and lists only directories.
        if (filter == null || mode == Mode.SELECT_FOLDER) return;
        filters.add(filter);
        fileTypeCombo.addItem(filter.getDescription());
        fileTypeCombo.setVisible(true);
        if (fileTypeLabel != null) fileTypeLabel.setVisible(true);
        // Only the first filter is selected automatically; later filters are listed without
        // changing the selection.
        if (fileTypeCombo.getItemCount() == 1) fileTypeCombo.setSelectedIndex(0);
        // Lists the files again so the view reflects the newly selected filter.
        refreshFiles();
    }

    // =========================================================
    // UI BUILDERS
    // =========================================================

    private JPanel buildWindowWrapper() {
        // When the custom shadow is used, the 18-pixel empty border matches ShadowPanel's
        // shadowSize, so the shadow is painted in that transparent margin around the real UI.
        if (shouldUseSwingShadow()) {
            JPanel wrapper = new ShadowPanel();
            wrapper.setLayout(new BorderLayout());
            wrapper.setOpaque(false);
            wrapper.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
            wrapper.add(buildUI(), BorderLayout.CENTER);
            return wrapper;
        }

        return buildUI();
    }

    /**
     * Stacks the title bar, the toolbar with the split view, and the action bar; its faint line
     * border outlines the window, which has no native frame.
     */
    private JPanel buildUI() {
        JPanel outer = new JPanel(new BorderLayout());
        outer.setOpaque(true);
        outer.setBackground(surface);
        outer.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 40), 1));
        outer.add(buildTitleBar(), BorderLayout.NORTH);
        outer.add(buildMainArea(), BorderLayout.CENTER);
        outer.add(buildBottomBar(), BorderLayout.SOUTH);
        return outer;
    }

    private JComponent buildTitleBar() {
        BalfTitleBar bar = new BalfTitleBar(this, SwingConstants.CENTER, accent, text);
        // The title bar's close button goes through cancel(), so closing it reports CANCEL_OPTION
        // and clears the selection.
        bar.setCloseListener(e -> cancel());
        bar.disableMaximise(true);
        bar.disableMinimise(true);
        bar.setForeground(foreground);
        return bar;
    }

    private JComponent buildMainArea() {
        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.setBorder(new EmptyBorder(14, 14, 0, 14));
        main.add(buildToolbar(), BorderLayout.NORTH);
        // fileViewPanel is a final field reused across rebuilds, so its old cards must be removed
        // first, or each theme change would add another pair.
        fileViewPanel.removeAll();
        fileViewPanel.add(buildFileTable(), "details");
        fileViewPanel.add(buildIconView(), "icons");
        // Shows the card that matches iconViewEnabled, so a rebuild keeps the view the user last
        // chose.
        showCurrentFileView();
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildSidebar(), fileViewPanel);
        split.setBorder(null);
        split.setDividerSize(1);
        // The sidebar starts 190 pixels wide; the one-pixel divider can still be dragged.
        split.setDividerLocation(190);
        split.setContinuousLayout(true);
        split.setOpaque(false);
        main.add(split, BorderLayout.CENTER);
        return main;
    }

    private JComponent buildToolbar() {
        JPanel toolbar = new JPanel(new BorderLayout(10, 0));
        toolbar.setOpaque(false);
        toolbar.setBorder(new EmptyBorder(0, 0, 12, 0));
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        nav.setOpaque(false);
        nav.setBackground(surface);
        BalfButton up = toolbarButton("Up");
        BalfButton refresh = toolbarButton("Refresh");
        // At a filesystem root getParentFile() returns null, so Up does nothing there.
        up.addActionListener(e -> {
            File parent = currentDirectory.getParentFile();
            if (parent != null) setCurrentDirectory(parent);
        });
        refresh.addActionListener(e -> refreshFiles());
        nav.add(up);
        nav.add(refresh);
        styleTextField(pathField);
        // The path field only displays currentDirectory; refreshFiles writes it, and it cannot be
        // used to navigate.
        pathField.setEditable(false);

        BalfButton view = toolbarButton(iconViewEnabled ? "Details View" : "Icon View");
        // Toggles between the two views; the button label names the view you would switch to, not
        // the one shown.
        view.addActionListener(e -> {
            iconViewEnabled = !iconViewEnabled;
            view.setText(iconViewEnabled ? "Details View" : "Icon View");
            showCurrentFileView();
        });

        nav.add(view);

        toolbar.add(nav, BorderLayout.WEST);
        toolbar.add(pathField, BorderLayout.CENTER);
        return toolbar;
    }

    /**
     * Groups the shortcuts by category, adds a category heading, then adds each item. Items with a
     * null folder become bold section labels, and the others become clickable folder links.
     * Categories come out in HashMap iteration order, which need not match the order in which
     * shortcuts were added.
     */
    private JComponent buildSidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBackground(sidebarBackground);
        sidebar.setBorder(new EmptyBorder(12, 10, 12, 10));

        HashMap<String, ArrayList<ShortcutItem>> shortcuts = new HashMap<>();
        for(ShortcutItem i : this.shortcuts) {
            if(!shortcuts.containsKey(i.category)) shortcuts.put(i.category, new ArrayList<>());
            shortcuts.get(i.category).add(i);
        }

        boolean firstCat = true;
        for(String cat : shortcuts.keySet()) {
            addSidebarTitle(sidebar, cat, firstCat);
            firstCat = false;
            boolean first = true;
            for(ShortcutItem i : shortcuts.get(cat)) {
                if(i.folder == null) {
                    sidebar.add(Box.createVerticalStrut(12));
                    JLabel section = new JLabel(i.label);
                    section.setForeground(text.darker());
                    section.setFont(getUIFont(Font.BOLD, 14));
                    if (first) {
                        section.setBorder(new EmptyBorder(0, 10, 12, 10));
                    }
                    else {
                        section.setBorder(new EmptyBorder(12, 10, 12, 10));
                    }
                    first = false;
                    section.setAlignmentX(LEFT_ALIGNMENT);
                    sidebar.add(section);
                }
                else {
                    addSidebarItem(sidebar, i.label, i.folder);
                }
            }
        }

        return sidebar;
    }

    /**
     * The first category heading gets 10 pixels of top padding and later ones get 26, which
     * separates the groups visually.
     */
    private void addSidebarTitle(JPanel sidebar, String label, boolean firstCat) {
        JLabel section = new JLabel(label);
        section.setForeground(text.darker());
        section.setFont(getUIFont(Font.BOLD, 12));
        if (firstCat) {
            section.setBorder(new EmptyBorder(10, 10, 2, 0));
        }
        else {
            section.setBorder(new EmptyBorder(26, 10, 2, 0));
        }
        section.setAlignmentX(LEFT_ALIGNMENT);
        sidebar.add(section);
    }

    /**
     * Builds a flat button that paints a rounded highlight only while hovered or pressed, and
     * jumps to its folder when clicked.
     */
    private void addSidebarItem(JPanel sidebar, String label, File folder) {
        JButton item = new JButton(label) {
            @Override
            protected void paintComponent(Graphics g) {
                ButtonModel model = getModel();

                if (model.isRollover() || model.isPressed()) {

                    Graphics2D g2 = (Graphics2D) g.create();

                    g2.setRenderingHint(
                            RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON
                    );

                    g2.setColor(
                            model.isPressed() ? hover.darker() : hover
                    );

                    // The highlight is inset 4 pixels horizontally and 3 vertically, so it sits
                    // inside the button's bounds, with 10-pixel corner arcs.
                    g2.fillRoundRect(
                            4,
                            3,
                            getWidth() - 8,
                            getHeight() - 6,
                            10,
                            10
                    );

                    g2.dispose();
                }

                // The highlight is painted before super, so the label text is drawn over it rather
                // than hidden.
                super.paintComponent(g);
            }
        };

        item.setHorizontalAlignment(SwingConstants.LEFT);
        item.setFocusPainted(false);
        // With the content area unfilled, the look and feel draws no button background, so only
        // the custom highlight shows.
        item.setContentAreaFilled(false);
        item.setOpaque(false);
        item.setBorder(new EmptyBorder(8, 10, 8, 10));
        item.setFont(getUIFont(Font.PLAIN, 13));
        item.setForeground(text);
        // The unbounded width lets BoxLayout stretch each item across the sidebar, and the
        // 38-pixel cap keeps items from growing taller.
        item.setMaximumSize(new Dimension(Integer.MAX_VALUE, 38));
        item.setAlignmentX(LEFT_ALIGNMENT);
        item.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        item.setRolloverEnabled(true);

        // setCurrentDirectory ignores folders that do not exist, so a shortcut to a missing
        // Desktop or Downloads folder does nothing.
        item.addActionListener(e -> setCurrentDirectory(folder));

        sidebar.add(item);
    }

    private JComponent buildFileTable() {
        fileTable.setRowHeight(36);
        fileTable.setShowGrid(false);
        fileTable.setIntercellSpacing(new Dimension(0, 0));
        fileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileTable.setFont(tableFont);
        fileTable.setBackground(panel);
        fileTable.setForeground(text);
        fileTable.setFillsViewportHeight(true);
        // Only the last column absorbs width changes, so Name keeps roughly its 420-pixel
        // preference when the window is resized.
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        JTableHeader header = fileTable.getTableHeader();
        header.setFont(tableHeaderFont);
        header.setBackground(panel);
        header.setForeground(text);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, border));
        header.setDefaultRenderer(new HeaderRenderer());
        header.setReorderingAllowed(false);

        fileTable.getColumnModel().getColumn(0).setPreferredWidth(420);
        fileTable.getColumnModel().getColumn(1).setPreferredWidth(120);
        fileTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        fileTable.getColumnModel().getColumn(3).setPreferredWidth(90);

        // The model does not override getColumnClass, so AbstractTableModel reports Object for
        // every column and this renderer draws all four.
        fileTable.setDefaultRenderer(Object.class, new FileTableRenderer());
        // Ignores intermediate adjusting events. The table has no row sorter, so the view row
        // index is also the model index.
        fileTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = fileTable.getSelectedRow();
                if (row >= 0) {
                    File file = tableModel.getFileAt(row);
                    selectedFile = file;
                    // Only regular files fill the name field, so clicking a folder does not wipe a
                    // name the user has typed.
                    if (mode != Mode.SELECT_FOLDER && file != null && file.isFile()) {
                        fileNameField.setText(file.getName());
                    }
                }
            }
        });
        fileTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks are handled by the selection listener; this reacts only to double
                // clicks.
                if (e.getClickCount() != 2) return;

                int row = fileTable.getSelectedRow();

                if (row < 0) return;

                File file = tableModel.getFileAt(row);

                if (file == null) return;

                // A double-clicked folder opens it. A file is approved straight away only in open
                // mode; in save mode the double click just leaves its name in the field.
                if (file.isDirectory()) {
                    setCurrentDirectory(file);
                } else if (mode == Mode.OPEN) {
                    approve(file);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(fileTable);

        scrollPane.setBorder(BorderFactory.createLineBorder(border));
        scrollPane.getViewport().setBackground(panel);
        scrollPane.setBackground(panel);
        scrollPane.setOpaque(true);

        applyScrollbarColours(scrollPane.getVerticalScrollBar());
        applyScrollbarColours(scrollPane.getHorizontalScrollBar());

        return scrollPane;
    }

    /**
     * Gives a scroll bar the panel background, a 14-pixel thickness, no arrow buttons and a
     * rounded thumb.
     */
    private void applyScrollbarColours(JScrollBar scrollBar) {
        if (scrollBar == null) {
            return;
        }

        scrollBar.setBackground(panel);
        scrollBar.setOpaque(true);
        scrollBar.setBorder(BorderFactory.createEmptyBorder());
        scrollBar.setPreferredSize(
                scrollBar.getOrientation() == JScrollBar.VERTICAL ?
                        new Dimension(14, 0) :
                        new Dimension(0, 14)
        );
        scrollBar.setUnitIncrement(16);

        scrollBar.setUI(new BasicScrollBarUI() {
            // The colours are captured when the UI is created, so a theme change only shows up
            // through the full rebuild.
            private final Color track = panel;
            private final Color thumb = BalfLafManager.getInstance().isDarkModeEnabled() ? new Color(215, 215, 215) : new Color(170, 170, 170);

            @Override
            protected void configureScrollBarColors() {
                trackColor = track;
                thumbColor = thumb;
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                // Zero-sized buttons remove the arrows, so the thumb can use the whole track.
                return createZeroButton();
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                return createZeroButton();
            }

            @Override
            protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
                g.setColor(track);
                g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
            }

            @Override
            protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
                // An empty thumb rectangle means there is nothing to scroll, and a disabled bar
                // also draws no thumb.
                if (thumbBounds.isEmpty() || !scrollBar.isEnabled()) {
                    return;
                }

                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(thumb);
                // A 3-pixel inset on every side. On a 14-pixel bar, for example, the thumb is
                // drawn 8 pixels wide with 8-pixel rounded ends.
                g2.fillRoundRect(
                        thumbBounds.x + 3,
                        thumbBounds.y + 3,
                        thumbBounds.width - 6,
                        thumbBounds.height - 6,
                        8,
                        8
                );
                g2.dispose();
            }
        });

        scrollBar.revalidate();
        scrollBar.repaint();
    }


    /**
     * All three sizes are pinned to zero, so no layout can give the arrow buttons any space.
     */
    private JButton createZeroButton() {
        JButton button = new JButton();
        button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0));
        button.setMaximumSize(new Dimension(0, 0));
        return button;
    }

    private JComponent buildBottomBar() {
        JPanel bottom = new JPanel(new BorderLayout(14, 0));
        bottom.setOpaque(false);
        bottom.setBorder(new EmptyBorder(14, 14, 14, 14));

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Folder mode builds no name or type row; only the buttons appear.
        if (mode != Mode.SELECT_FOLDER) {
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0;
            fields.add(label("File name:"), gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            styleTextField(fileNameField);
            fields.add(fileNameField, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.weightx = 0;
            // The type row stays hidden until addChoosableFileFilter adds the first filter and
            // shows both the label and the combo; a rebuild keeps it shown once there are filters.
            fileTypeLabel = label("Type:");
            fileTypeLabel.setVisible(!filters.isEmpty());
            fields.add(fileTypeLabel, gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            fileTypeCombo.setFont(getUIFont(Font.PLAIN, 13));
            fileTypeCombo.setBackground(panel);
            fileTypeCombo.setForeground(text);
            fileTypeCombo.setVisible(!filters.isEmpty());
            fields.add(fileTypeCombo, gbc);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttons.setOpaque(false);
        BalfButton cancel = actionButton("Cancel", false);
        // The approve button's label follows the mode and always calls approveFromFields.
        BalfButton approve = actionButton(mode == Mode.OPEN ? "Open" : mode == Mode.SAVE ? "Save" : "Select Folder", true);
        cancel.addActionListener(e -> cancel());
        approve.addActionListener(e -> approveFromFields());
        buttons.add(cancel);
        buttons.add(approve);

        bottom.add(fields, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.EAST);
        // Makes Enter trigger approveFromFields from anywhere in the dialog, including the name
        // field.
        getRootPane().setDefaultButton(approve);
        return bottom;
    }

    private JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setFont(getUIFont(Font.PLAIN, 13));
        label.setForeground(this.text);
        return label;
    }

    // =========================================================
    // FILE HANDLING
    // =========================================================

    private void refreshFiles() {
        pathField.setText(currentDirectory.getAbsolutePath());
        File[] files = currentDirectory.listFiles();

        // listFiles returns null when the directory cannot be read, and then both views are
        // emptied instead of keeping the old listing.
        if (files == null) {
            ArrayList<File> emptyFiles = new ArrayList<>();
            tableModel.setFiles(emptyFiles);
            iconList.setListData(emptyFiles.toArray(new File[0]));
            return;
        }

        // Comparator.comparing(File::isFile) orders false before true, so directories sort ahead
        // of files; names are then compared ignoring case.
        Arrays.sort(files, Comparator.comparing(File::isFile).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        FileNameExtensionFilter filter = getSelectedFilter();
        ArrayList<File> visibleFiles = new ArrayList<>();

        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }

            if (mode == Mode.SELECT_FOLDER) {
                if (file.isDirectory()) {
                    visibleFiles.add(file);
                }
            }
            else if (file.isDirectory() || filter == null || filter.accept(file)) {
                visibleFiles.add(file);
            }
        }

        tableModel.setFiles(visibleFiles);
        // The table and the icon list get the same filtered list, so switching views shows the
        // same entries.
        iconList.setListData(visibleFiles.toArray(new File[0]));
    }

    private FileNameExtensionFilter getSelectedFilter() {
        if (mode == Mode.SELECT_FOLDER) return null;
        // The combo index maps straight into filters. -1, meaning nothing is selected, gives null,
        // and null means no filtering.
        int index = fileTypeCombo.getSelectedIndex();
        if (index >= 0 && index < filters.size()) return filters.get(index);
        return null;
    }

    /**
     * Turns the current selection into a result. Folder mode approves the selected directory, or
     * currentDirectory when nothing is selected, and approves nothing if the selection is a file.
     * Save mode lets a typed name override the selection, while open mode uses only the selection.
     * A directory is opened instead of being approved.
     */
    private void approveFromFields() {
        File file = selectedFile;
        if (mode == Mode.SELECT_FOLDER) {
            // Nothing selected means the directory being viewed is the answer.
            if (file == null) file = currentDirectory;
            if (file.isDirectory()) approve(file);
            return;
        }
        if (mode == Mode.SAVE) {
            String typed = fileNameField.getText().trim();
            // In save mode the typed name is resolved against currentDirectory, and the file does
            // not need to exist yet.
            if (!typed.isEmpty()) file = new File(currentDirectory, typed);
        }
        // Open mode with nothing selected does nothing, leaving the dialog open.
        if (file == null) return;
        if (file.isDirectory()) {
            setCurrentDirectory(file);
            return;
        }
        approve(file);
    }

    /**
     * Disposing the dialog ends the modal block in setVisible(true), which lets the show method
     * read result and selectedFile.
     */
    private void approve(File file) {
        selectedFile = file;
        result = APPROVE_OPTION;
        dispose();
    }

    /**
     * Clears the selection as well, so getSelectedFile returns null after a cancel.
     */
    private void cancel() {
        result = CANCEL_OPTION;
        selectedFile = null;
        dispose();
    }

    // =========================================================
    // COMPONENT HELPERS
    // =========================================================

    private BalfButton toolbarButton(String text) {
        // Toolbar buttons use the panel colour and the theme text colour, so they blend with the
        // toolbar.
        BalfButton b = new BalfButton(text, 0);
        b.setFocusPainted(false);
        b.setBackground(panel);
        b.setForeground(this.text);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    private BalfButton actionButton(String text, boolean primary) {
        BalfButton b = new BalfButton(text, 0);
        // The folder-mode approve button is wider (130 instead of 112 pixels) for its longer
        // "Select Folder" label.
        b.setPreferredSize(new Dimension(mode == Mode.SELECT_FOLDER && primary ? 130 : 112, 40));
        b.setFocusPainted(false);
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The accent fill is used only when BalfLafManager is not in system UI mode; otherwise the
        // primary button looks like the others.
        if (primary && !BalfLafManager.getInstance().isSystemUI()) {
            b.setBackground(accent);
            b.setForeground(Color.WHITE);
        } else {
            b.setBackground(panel);
            b.setForeground(this.text);
        }
        b.setContentAreaFilled(true);
        return b;
    }

    private void styleTextField(BalfTextField field) {
        field.setBackground(panel);
        field.setForeground(this.text);
        field.setCaretColor(this.text);
    }

    /**
     * The card names must match the ones used when the cards were added in buildMainArea.
     */
    private void showCurrentFileView() {
        CardLayout layout = (CardLayout) fileViewPanel.getLayout();
        layout.show(fileViewPanel, iconViewEnabled ? "icons" : "details");
    }

    /**
     * Sets up a wrapping grid that shares selection and double-click behaviour with the table. A
     * visible row count of -1 with HORIZONTAL_WRAP makes the list fill each row to the available
     * width before wrapping.
     */
    private JComponent buildIconView() {
        iconList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        iconList.setVisibleRowCount(-1);
        iconList.setFixedCellWidth(130);
        iconList.setFixedCellHeight(118);
        iconList.setBackground(panel);
        iconList.setForeground(this.text);
        iconList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        iconList.setCellRenderer(new IconViewRenderer());

        // Mirrors the table's selection listener: it updates selectedFile and fills the name field
        // only for regular files.
        iconList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                File file = iconList.getSelectedValue();
                selectedFile = file;

                if (mode != Mode.SELECT_FOLDER && file != null && file.isFile()) {
                    fileNameField.setText(file.getName());
                }
            }
        });

        iconList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() != 2) return;

                File file = iconList.getSelectedValue();

                if (file == null) return;

                if (file.isDirectory()) {
                    setCurrentDirectory(file);
                } else if (mode == Mode.OPEN) {
                    approve(file);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(iconList);
        scrollPane.setBorder(BorderFactory.createLineBorder(border));
        scrollPane.getViewport().setBackground(panel);

        // Recalculates the cell width whenever the viewport changes size, so the columns stay
        // evenly spread.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateIconCellSize(scrollPane.getViewport().getWidth());
            }
        });

        // Deferred because the viewport width is still zero during construction;
        // updateIconCellSize ignores widths of zero or less.
        SwingUtilities.invokeLater(() -> updateIconCellSize(scrollPane.getViewport().getWidth()));

        applyScrollbarColours(scrollPane.getVerticalScrollBar());
        applyScrollbarColours(scrollPane.getHorizontalScrollBar());

        return scrollPane;
    }

    /**
     * Fits as many columns of at least 130 pixels as the width allows, then shares the width
     * evenly among them. For example, 500 pixels gives 3 columns of 166 pixels, and 100 pixels
     * gives 1 column of 130 pixels, which is wider than the viewport.
     */
    private void updateIconCellSize(int viewportWidth) {
        if (viewportWidth <= 0) {
            return;
        }

        int minimumCellWidth = 130;
        int columns = Math.max(1, viewportWidth / minimumCellWidth);
        int cellWidth = Math.max(minimumCellWidth, viewportWidth / columns);

        // Only relayouts when the width actually changes, which avoids repeated revalidation
        // during resize events.
        if (iconList.getFixedCellWidth() != cellWidth) {
            iconList.setFixedCellWidth(cellWidth);
            iconList.revalidate();
            iconList.repaint();
        }
    }

    /**
     * Falls back to a plain SansSerif font of the same style and size if the BalfLaf font cannot
     * be loaded or derived.
     */
    private Font getUIFont(int style, int size) {
        try {
            return BalfLafManager.getBalfLafFont().deriveFont(style, size);
        } catch (Exception ex) {
            return new Font("SansSerif", style, size);
        }
    }

    /**
     * Decides whether to paint the shadow margin ourselves. Never on non-Windows systems, always
     * on Windows versions other than 11, and on Windows 11 only when the Java major version is
     * below 17.
     */
    private static boolean shouldUseSwingShadow() {
        if (!HelperFunctions.isWindows()) {
            return false;
        }

        if (!HelperFunctions.isWindows11()) {
            return true;
        }

        return HelperFunctions.getJavaMajorVersion() < 17;
    }


    /**
     * A shortcut item for a file chooser.
     */
    public static class ShortcutItem {
        /**
         * Read directly by buildSidebar as the button or section text.
         */
        private final String label;
        /**
         * Null marks a section title instead of a link.
         */
        private final File folder;
        /**
         * Shortcuts that share a category string are grouped under one sidebar heading.
         */
        private final String category;

        /**
         * Creates a shortcut item.
         * Set folder null to mark as a section title.
         */
        public ShortcutItem(String label, File folder, String category) {
            this.label = label;
            this.folder = folder;
            this.category = category;
        }
    }

    /**
     * Paints a soft shadow in the transparent margin around the content.
     */
    private static class ShadowPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // Must equal the wrapper's 18-pixel empty border, so the content rectangle computed
            // here lines up with the real UI.
            int shadowSize = 18;
            int x = shadowSize;
            int y = shadowSize;
            int w = getWidth() - shadowSize * 2;
            int h = getHeight() - shadowSize * 2;

            // Draws rectangles from the outermost ring inwards, each reaching i pixels beyond the
            // content. Alpha is 35 - 3i clamped to zero, so rings 12 to 18 are invisible, ring 11
            // has alpha 2 and ring 1 has alpha 32. The overlapping fills darken towards the
            // content edge.
            for (int i = shadowSize; i > 0; i--) {
                int alpha = Math.max(0, 35 - (i * 3));
                g2.setColor(new Color(60, 60, 60, alpha));
                g2.fillRect(x - i, y - i, w + i * 2, h + i * 2);
            }
            g2.dispose();
            super.paintComponent(g);
        }
    }

    /**
     * The header cells draw a right and bottom line from headerCellBorder, which gives column
     * separators even though the table grid is off.
     */
    private class HeaderRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            label.setFont(tableHeaderFont);
            label.setForeground(text);
            label.setBackground(panel);
            label.setBorder(headerCellBorder);
            label.setHorizontalAlignment(SwingConstants.LEFT);

            return label;
        }
    }

    // =========================================================
    // TABLE MODEL AND RENDERER
    // =========================================================

    private class FileTableModel extends AbstractTableModel {
        private final String[] columns = {
                "Name",
                "Kind",
                "Modified",
                "Size"
        };
        /**
         * Used only on the event thread, when rows are built during setFiles.
         */
        private final SimpleDateFormat dateFormat =
                new SimpleDateFormat("dd MMM yyyy HH:mm");
        private List<FileRow> rows = new ArrayList<>();

        /**
         * Builds a new row list, swaps it in, and then fires a full data change so the table
         * redraws everything.
         */
        public void setFiles(List<File> files) {
            ArrayList<FileRow> newRows = new ArrayList<>(files.size());
            for (File file : files) {
                newRows.add(new FileRow(file));
            }
            this.rows = newRows;
            fireTableDataChanged();
        }

        /**
         * Returns null for out-of-range rows instead of throwing; the selection and mouse handlers
         * rely on this.
         */
        public File getFileAt(int row) {
            FileRow fileRow = getRowAt(row);

            return fileRow == null ? null : fileRow.file;
        }

        public Icon getIconAt(int row) {
            FileRow fileRow = getRowAt(row);

            return fileRow == null ? null : fileRow.icon;
        }

        private FileRow getRowAt(int row) {
            if (row < 0 || row >= rows.size()) {
                return null;
            }

            return rows.get(row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Unlike getFileAt, this indexes rows directly, and JTable only asks for rows below
            // getRowCount.
            FileRow row = rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return row.name;
                case 1:
                    return row.kind;
                case 2:
                    return row.modified;
                case 3:
                    return row.size;
                default:
                    return "";
            }
        }

        private class FileRow {
            private final File file;
            private final String name;
            private final String kind;
            private final String modified;
            private final String size;
            private final Icon icon;

            private FileRow(File file) {
                this.file = file;
                this.name = file.getName();
                this.kind = file.isDirectory() ? "Folder" : "File";
                // File.lastModified() returns 0 when the time cannot be read, so such entries show
                // the epoch date.
                this.modified = dateFormat.format(new Date(file.lastModified()));
                // Folders show an empty size, and only files are measured.
                this.size = file.isDirectory() ? "" : formatFileSize(file.length());
                this.icon = getIconForFile(file);
            }
        }

        /**
         * Uses 1024-based units with one decimal and stops at megabytes. For example 1023 gives
         * "1023 B", 1536 gives "1.5 KB", and 2 GiB gives "2048.0 MB".
         */
        private String formatFileSize(long bytes) {
            if (bytes < 1024) {
                return bytes + " B";
            }
            double kb = bytes / 1024.0;
            if (kb < 1024) {
                return String.format("%.1f KB", kb);
            }
            double mb = kb / 1024.0;
            return String.format("%.1f MB", mb);
        }
    }

    /**
     * Table-sized icons: folders use the scaled folder.png at 24x24, and everything else gets a
     * generated 20x25 badge labelled with its extension.
     */
    private ImageIcon getIconForFile(File file) {
        if (file == null) {
            return getGeneratedFileIcon("FILE", 20, 25);
        }

        if (file.isDirectory()) {
            return getCachedScaledIcon("folder.png", 24, 24);
        }

        return getGeneratedFileIcon(getExtensionForFile(file), 20, 25);
    }

    /**
     * Returns the text after the last dot, or "FILE" when there is no dot or the name ends with
     * one. For example "a.tar.gz" gives "gz", "README" gives "FILE", and ".bashrc" gives "bashrc".
     */
    private String getExtensionForFile(File file) {
        if (file == null) {
            return "FILE";
        }

        String name = file.getName();
        int dot = name.lastIndexOf('.');

        if (dot == -1 || dot == name.length() - 1) {
            return "FILE";
        }

        return name.substring(dot + 1);
    }

    private ImageIcon getCachedScaledIcon(String iconName, int width, int height) {
        // The "scaled:" prefix keeps these keys apart from the generated-icon keys in the shared
        // cache.
        String key = "scaled:" + iconName + ":" + width + "x" + height;

        if (renderedIconCache.containsKey(key)) {
            return renderedIconCache.get(key);
        }

        ImageIcon source = BalfLafIconManager.getIcon(iconName);

        if (source == null) {
            // The fallback is not stored under the scaled key, so a missing source icon is looked
            // up again on every call.
            return getGeneratedFileIcon("FILE", width, height);
        }

        // SCALE_SMOOTH scaling is slow, which is why the result is cached per name and size.
        Image image = source.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
        ImageIcon icon = new ImageIcon(image);

        renderedIconCache.put(key, icon);
        return icon;
    }

    private ImageIcon getGeneratedFileIcon(String extension, int width, int height) {
        // Blank or null extensions become "FILE", and the rest are trimmed and upper-cased, so
        // "txt" and "TXT" share one cached icon under a key such as "TXT:20x25".
        String ext = extension == null || extension.trim().isEmpty() ? "FILE" : extension.trim().toUpperCase();

        String key = ext + ":" + width + "x" + height;

        if (renderedIconCache.containsKey(key)) {
            return renderedIconCache.get(key);
        }

        ImageIcon icon = new ImageIcon(BalfLafIconManager.createFileIcon(ext, width, height));

        renderedIconCache.put(key, icon);
        return icon;
    }

    /**
     * One panel is reused for every cell: each call resets the icon, the name, the text colour and
     * the background before returning it.
     */
    private class IconViewRenderer extends JPanel implements ListCellRenderer<File> {
        private final JLabel iconLabel = new JLabel();
        private final JLabel nameLabel = new JLabel();

        public IconViewRenderer() {
            setLayout(new BorderLayout(0, 6));
            setOpaque(true);
            setBorder(new EmptyBorder(8, 8, 8, 8));
            iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
            nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
            nameLabel.setFont(iconNameFont);
            add(iconLabel, BorderLayout.CENTER);
            add(nameLabel, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends File> list, File file, int index, boolean isSelected, boolean cellHasFocus) {
            if (file != null && file.isDirectory()) {
                // The icon view uses larger icons than the table: folders at 52x52 and file badges
                // at 48x60.
                iconLabel.setIcon(getCachedScaledIcon("folder.png", 52, 52));
            } else {
                iconLabel.setIcon(getGeneratedFileIcon(getExtensionForFile(file), 48, 60));
            }
            nameLabel.setText(file == null ? "" : file.getName());
            nameLabel.setForeground(text);
            setBackground(isSelected ? selected : panel);
            return this;
        }
    }

    /**
     * Paints rows in alternating stripes: even rows use panel and odd rows use tableStripe, unless
     * the row is selected.
     */
    private class FileTableRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setFont(tableFont);
            label.setBorder(tableCellBorder);
            label.setForeground(text);
            if (isSelected) {
                label.setBackground(selected);
            } else {
                label.setBackground(row % 2 == 0 ? panel : tableStripe);
            }
            // The renderer label is reused for every cell, so the icon must be cleared outside the
            // Name column, or it would repeat in other cells.
            if (column == 0) {
                label.setIcon(tableModel.getIconAt(row));
                label.setDisabledIcon(null);
                label.setIconTextGap(8);
            } else {
                label.setIcon(null);
            }
            return label;
        }
    }

    // =========================================================
    // TESTING
    // =========================================================

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // The system look and feel is applied first; if it fails, the trace is printed
                    // and the default look and feel stays.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                JFrame frame = new JFrame("BalfFileChooser Test");
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(500, 300);
                frame.setLocationRelativeTo(null);

                JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 12));

                JButton openButton = new JButton("Test Open");
                JButton saveButton = new JButton("Test Save");
                JButton folderButton = new JButton("Test Folder");

                openButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        File file = BalfFileChooser.showOpenDialog(
                                frame,
                                "Open a file",
                                new FileNameExtensionFilter("YASS Files (*.yas, *.yass)", "yas", "yass"),
                                new Color(40, 75, 99),
                                Color.WHITE,
                                "Test App",
                                null
                        );

                        System.out.println("Open selected: " + file);
                    }
                });

                saveButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        File file = BalfFileChooser.showSaveDialog(
                                frame,
                                "Save a file",
                                new FileNameExtensionFilter("YASS Files (*.yas)", "yas"),
                                new Color(40, 75, 99),
                                Color.WHITE,
                                "Test App",
                                null
                        );

                        System.out.println("Save selected: " + file);
                    }
                });

                folderButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        File folder = BalfFileChooser.showFolderDialog(
                                frame,
                                "Select a folder",
                                new Color(40, 75, 99),
                                Color.WHITE,
                                "Test App",
                                null
                        );

                        System.out.println("Folder selected: " + folder);
                    }
                });

                panel.add(openButton);
                panel.add(saveButton);
                panel.add(folderButton);

                frame.setContentPane(panel);
                frame.setVisible(true);
            }
        });
    }
}
