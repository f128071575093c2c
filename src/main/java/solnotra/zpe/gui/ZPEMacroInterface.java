/*
 * Builds a Swing window for writing, running and storing macro scripts against a ZPE runtime
 * environment supplied by the caller. The constructor sends the environment's printed output into
 * an output text area through JTextAreaOutputStream, then assembles the code editor, the menu bar
 * and the output panel. Menu actions share the editor text, the currentMacro name and the
 * visibility of the two macro items: picking a stored macro sets the name and shows the save item,
 * while New clears the name and shows the add item. Running a script hands every linked object to
 * the interpreter as a variable named by its id. Macro storage is left to outside code, which
 * registers listeners that receive the script text when a macro item is clicked.
 */
package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;
import solnotra.helpers.FileHelperFunctions;
import solnotra.helpers.HelperFunctions;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfMenuBar;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfAboutDialog;
import solnotra.ui.os.windows.WindowsEffects;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The macro scripting tool for ZPE.
 */
public class ZPEMacroInterface extends JFrame {

    

    private static final long serialVersionUID = 4508802298090684343L;

    /**
     * Palette shared by the constructor, createMenuBar, wrapEditor and createOutputPanel, so
     * changing a value here restyles every panel that uses it.
     */
    private static final Color WINDOW_BACKGROUND = new Color(245, 245, 247);
    private static final Color PANEL_BACKGROUND = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(224, 224, 228);
    private static final Color SUBTLE_TEXT = new Color(110, 110, 115);
    private static final Color TITLE_TEXT = new Color(55, 55, 60);

    /**
     * Shared by Save As and Open; Save As also turns off the all-files filter, so only .yas files
     * are offered there, while Open keeps it.
     */
    static FileNameExtensionFilter yassFileFilter = new FileNameExtensionFilter("YASS files (*.yas)", "yas");
    /**
     * Holds a single newline; the constructor shows it after a header comment line, but New
     * restores it alone, so a new script starts without that header.
     */
    final String initialText;
    /**
     * Passed as the parent of the validation and website dialogs inside the menu lambdas.
     */
    private final ZPEMacroInterface _this = this;
    /**
     * Everything the environment prints lands here, because the constructor routes the
     * environment's output stream into this area; executeCode empties it before each run.
     */
    private final BalfTextArea outputBox;

    /**
     * Called with the whole editor text when "Use as new Macro" is clicked.
     */
    public interface AddAsMacroButtonClickedListener {
        void onAddAsMacroButtonClicked(String scriptCode);
    }

    /**
     * Called with the name held in currentMacro and the editor text when the save item is clicked.
     */
    public interface SaveMacroButtonClickedListener {
        void onSaveMacroButtonClicked(String macroName, String scriptCode);
    }

    /**
     * Listeners are called in the order they were added; the lists only grow, and a listener added
     * twice is called twice.
     */
    private final List<AddAsMacroButtonClickedListener> addMacroButtonClickedListeners = new ArrayList<>();
    private final List<SaveMacroButtonClickedListener> saveMacroButtonClickedListeners = new ArrayList<>();
    YASSCodeEditor mainSyntax;
    ZPERuntimeEnvironment environment;
    /**
     * Null means the editor is not tied to a stored macro; a pick in the Macros menu sets it and
     * New resets it to null.
     */
    String currentMacro = null;

    /**
     * These two items are toggled together, so after New or a macro pick exactly one of them is
     * visible.
     */
    BalfMenuBar.MenuItem addAsNewMacroButton;
    BalfMenuBar.MenuItem saveCurrentMacroItem;
    /**
     * Full-size logo from the classpath; lighterLogo is its 60 by 60 copy, used as the window icon
     * and in the About dialog.
     */
    ImageIcon lighterLogoFull;
    ImageIcon lighterLogo;

    /**
     * Instantiates the interface using the existing runtime environment
     *
     * @param z the runtime environment that scripts are run in
     */
    public ZPEMacroInterface(ZPERuntimeEnvironment z, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros) {
        // Keeps the menu bar inside the window on macOS instead of the system menu bar, since the
        // custom BalfMenuBar is added to the frame itself.
        if (HelperFunctions.isMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "false");
        }
        outputBox = new BalfTextArea(4, 40, Color.black);

        ZPE.IGNORE_STARTUP = true;

        JTextAreaOutputStream outStream = new JTextAreaOutputStream(outputBox);

        // From here on, text printed through this environment is appended to outputBox on the
        // Swing event thread.
        z.setOut(new java.io.PrintStream(outStream));


        // Resolves to Command on macOS and Ctrl elsewhere; every accelerator in createMenuBar is
        // built from it.
        int modifierKey = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        // Closing disposes only this window, leaving the rest of the application running.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                e.getWindow().dispose();
            }
        });

        // Adopt the native look and feel
        try {
            // Set before the editor, menus and panels are created, so those components take the
            // system look and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
        } catch (Exception e) {
            // ignore theme failures, fallback to default L&F
        }

        if (HelperFunctions.isMac()) {
            // Lets content run under a transparent title bar; on macOS the menu bar is later given
            // extra left padding and the title is left blank.
            getRootPane().putClientProperty("apple.awt.fullWindowContent", true);
            getRootPane().putClientProperty("apple.awt.transparentTitleBar", true);
        }

        // Kept for executeCode and setTraverseAction.
        environment = z;

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(WINDOW_BACKGROUND);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 8, 2));
        getContentPane().add(mainPanel);

        // Centre - Code Editor
        BalfScrollbarPane scrollPane = new BalfScrollbarPane();
        scrollPane.disableDarkMode();
        scrollPane.setBackground(PANEL_BACKGROUND);
        scrollPane.getViewport().setBackground(PANEL_BACKGROUND);
        scrollPane.setEnabled(false);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        // Scrolling is vertical only; the horizontal bar never appears.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        mainSyntax = new YASSCodeEditor(false);
        // Popups get native window effects only on Windows 11 when those effects are available; on
        // any other system style does nothing.
        mainSyntax.setPopupWindowStyler(new CodeEditorView.PopupWindowStyler() {
            @Override
            public boolean usesNativeOpaqueWindow() {
                return HelperFunctions.isWindows11() && WindowsEffects.nativeEffectsAvailable();
            }

            @Override
            public void style(javax.swing.JWindow window, boolean darkMode) {
                if (usesNativeOpaqueWindow()) {
                    WindowsEffects.applyModernWindowsEffects(window, darkMode);
                    WindowsEffects.setCornerPreference(window, 3);
                }
            }
        });
        // initialText is built from this one newline; the constructor below prefixes a header
        // comment, which New does not.
        final String initialComment = "\n";
        StringBuilder initialContent = new StringBuilder();
        initialContent.append(initialComment);
        initialText = initialContent.toString();
        mainSyntax.setBorder(BorderFactory.createEmptyBorder(12, 8, 8, 8));
        mainSyntax.setWrapper(scrollPane);

        if (HelperFunctions.isMac()) {
            // Font choice depends on the platform; if a named font is missing, Java substitutes
            // its default font rather than failing.
            mainSyntax.setFont(new Font("Consolas", Font.PLAIN, 14));
        } else {
            mainSyntax.setFont(new Font("Courier New", Font.PLAIN, 14));
        }

        scrollPane.setRowHeaderView(mainSyntax.getEditor());
        mainSyntax.setFontSize(14);

        mainSyntax.repaint();
        mainSyntax.setText("// ZPE Macro Scripting Interface\n" + initialText);
        mainSyntax.disableDarkMode();
        
        // Each linked object's id becomes a highlighted keyword and a completion entry;
        // executeCode exposes the same ids as script variables.
        for (ZPEObject o : linkedObjects) {
            mainSyntax.addKeyword(o.getId(), mainSyntax.DEFAULT_TYPE);
            mainSyntax.addAutoCompleteItem(o.getId(), CodeEditorView.AutoCompleteItemType.Type);
        }
        
        // Also assigns the addAsNewMacroButton and saveCurrentMacroItem fields that the menu
        // actions toggle.
        BalfMenuBar menuBar = createMenuBar(modifierKey, linkedObjects, currentMacros, scrollPane);
        add(menuBar, BorderLayout.NORTH);
        menuBar.disableDarkMode();


        if (HelperFunctions.isMac()) {
            menuBar.setBorder(BorderFactory.createEmptyBorder(0, 78, 0, 10));
        }
        menuBar.setPaneColour(new Color(210, 210, 210));
        // Starting size is 820 by 560; on macOS the same size is also the minimum.
        setSize(new Dimension(820, 560));
        
        if (HelperFunctions.isMac()) {
            menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 30));
            menuBar.setMinimumSize(new Dimension(0, 30));

            setMinimumSize(new Dimension(820, 560));
        }

        JPanel bottomPanel = createOutputPanel();

        // Editor on top, output below; the divider starts 360 pixels down.
        JSplitPane editorOutputSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        
        editorOutputSplitPane.setTopComponent(wrapEditor(scrollPane));
        editorOutputSplitPane.setBottomComponent(bottomPanel);
        editorOutputSplitPane.setDividerLocation(360);
        // A weight of 0.84 gives the editor 84 percent of any extra height: growing the window by
        // 100 pixels adds 84 to the editor and 16 to the output panel.
        editorOutputSplitPane.setResizeWeight(0.84);
        editorOutputSplitPane.setContinuousLayout(true);
        editorOutputSplitPane.setBorder(BorderFactory.createEmptyBorder());
        editorOutputSplitPane.setBackground(WINDOW_BACKGROUND);
        editorOutputSplitPane.setDividerSize(1);

        JPanel rightContainer = new JPanel(new BorderLayout());
        rightContainer.setBackground(PANEL_BACKGROUND);
        rightContainer.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        rightContainer.add(editorOutputSplitPane, BorderLayout.CENTER);

        mainPanel.add(rightContainer, BorderLayout.CENTER);

        JLabel footerLabel = new JLabel("© Sam Doe 2015 – 2026", SwingConstants.CENTER);
        footerLabel.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
        footerLabel.setOpaque(false);
        footerLabel.setForeground(SUBTLE_TEXT);
        footerLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.PLAIN, 11));
        mainPanel.add(footerLabel, BorderLayout.SOUTH);

        URL imagePath;
        // Path is absolute from the classpath root; the image must be packaged under /files.
        imagePath = this.getClass().getResource("/files/ZPELogoLighter.png");

        assert imagePath != null;
        lighterLogoFull = new ImageIcon(imagePath);
        // Scaled smoothly to 60 by 60 for use as the window icon and About logo.
        Image newimg = lighterLogoFull.getImage().getScaledInstance(60, 60, Image.SCALE_SMOOTH);
        lighterLogo = new ImageIcon(newimg);

        try {
            setIconImage(lighterLogo.getImage());
        } catch (Exception e) {
            // ignore icon failures
        }

        // On macOS the title stays empty because the title bar was made transparent above.
        if (HelperFunctions.isMac()) {
            setTitle("");
        } else {
            setTitle("ZPE Macro Interface Editor");
        }
    }

    /**
     * Builds File, Edit, Script and Help menus, with Objects only when there are linked objects
     * and Macros only when a macro map is given, in that order. Actions read the editor text and
     * the map when clicked, not when the menus are built.
     */
    private BalfMenuBar createMenuBar(int modifierKey, ZPEObject[] linkedObjects, HashMap<String, String> currentMacros, JScrollPane scrollPane) {
        BalfMenuBar menuBar = new BalfMenuBar(Color.white, Color.black);

        // Both macro items are created even when there is no Macros menu; they only appear when
        // currentMacros is not null.
        addAsNewMacroButton = new BalfMenuBar.MenuItem("Use as new Macro", menuBar);
        saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save current macro", menuBar);
        menuBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        menuBar.setBackground(new Color(252, 252, 253));
        menuBar.setOpaque(true);

        BalfMenuBar.Menu fileMenu = new BalfMenuBar.Menu("File", menuBar);

        menuBar.add(fileMenu);

        BalfMenuBar.MenuItem newMenuItem = new BalfMenuBar.MenuItem("New", menuBar);
        newMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, modifierKey));
        // Resets the editor to a fresh script not tied to any stored macro.
        newMenuItem.addActionListener(e -> {
            mainSyntax.setText(initialText);
            currentMacro = null;
            addAsNewMacroButton.setVisible(true);
            saveCurrentMacroItem.setVisible(false); // don't allow saving if nothing to save
        });

        fileMenu.add(newMenuItem);

        BalfMenuBar.MenuItem saveAsMenuItem = new BalfMenuBar.MenuItem("Save As", menuBar);
        saveAsMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, modifierKey));
        // Writes the editor text, adding the extension when the chosen name lacks it regardless of
        // case: "demo" becomes "demo.yas", while "DEMO.YAS" is kept. A write failure shows an
        // error dialog and leaves the editor unchanged.
        saveAsMenuItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(yassFileFilter);
            fc.setAcceptAllFileFilterUsed(false);

            int returnVal = fc.showSaveDialog(getContentPane());

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();

                String path = file.getAbsolutePath();
                if (!path.toLowerCase().endsWith(".yas")) {
                    path = path + ".yas";
                }

                try {
                    FileHelperFunctions.writeFile(path, mainSyntax.getText(), false);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this, "The file could not be saved.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        fileMenu.add(saveAsMenuItem);
        fileMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem openMenuItem = new BalfMenuBar.MenuItem("Open", menuBar);
        openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, modifierKey));
        // Replaces the editor text with the file's contents; currentMacro is left as it was, so if
        // a stored macro was picked, Save macro still sends its name.
        openMenuItem.addActionListener(e -> {
            JFileChooser fc = new JFileChooser();
            fc.addChoosableFileFilter(yassFileFilter);
            int returnVal = fc.showOpenDialog(getContentPane());

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();

                try {

                    mainSyntax.setText(FileHelperFunctions.readFileAsString(file.getAbsolutePath()));
                    // Resetting the caret and scroll bar to the top is deferred with invokeLater,
                    // so it runs after events already queued by this point, which can include
                    // updates from setText.
                    SwingUtilities.invokeLater(() -> {
                        mainSyntax.setCaretPosition(0);
                        scrollPane.getVerticalScrollBar().setValue(0);
                    });
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(getContentPane(), "The file could not be opened.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        fileMenu.add(openMenuItem);

        BalfMenuBar.Menu editMenu = new BalfMenuBar.Menu("Edit", menuBar);

        menuBar.add(editMenu);

        BalfMenuBar.MenuItem cutMenuItem = new BalfMenuBar.MenuItem("Cut", menuBar);
        // Cut, Copy and Paste hand off to the editor's own clipboard methods.
        cutMenuItem.addActionListener(e -> mainSyntax.cut());
        cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, modifierKey));

        editMenu.add(cutMenuItem);

        BalfMenuBar.MenuItem copyMenuItem = new BalfMenuBar.MenuItem("Copy", menuBar);
        copyMenuItem.addActionListener(e -> mainSyntax.copy());
        copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, modifierKey));

        editMenu.add(copyMenuItem);

        BalfMenuBar.MenuItem pasteMenuItem = new BalfMenuBar.MenuItem("Paste", menuBar);
        pasteMenuItem.addActionListener(e -> mainSyntax.paste());
        pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, modifierKey));

        editMenu.add(pasteMenuItem);

        if (linkedObjects.length > 0) {
            BalfMenuBar.Menu objectsMenu = new BalfMenuBar.Menu("Objects", menuBar);

            menuBar.add(objectsMenu);

            for (ZPEObject o : linkedObjects) {
                BalfMenuBar.MenuItem menuItem = new BalfMenuBar.MenuItem(o.getId(), menuBar);

                // Every click opens a new viewer window for that object, even if one is already
                // open.
                menuItem.addActionListener(e -> {
                    ZPEMacroInterfaceObjectViewer viewer = new ZPEMacroInterfaceObjectViewer(o);
                    viewer.setVisible(true);
                });

                objectsMenu.add(menuItem);
            }
        }

        // With a null map there is no Macros menu; an empty map gives a menu holding just the two
        // action items and no separator.
        if (currentMacros != null) {
            BalfMenuBar.Menu macroMenu = new BalfMenuBar.Menu("Macros", menuBar);
            macroMenu.add(addAsNewMacroButton);
            // Sends the current text to each registered listener; with none registered the click
            // does nothing.
            addAsNewMacroButton.addActionListener(e -> {
                for (AddAsMacroButtonClickedListener listener : addMacroButtonClickedListeners) {
                    listener.onAddAsMacroButtonClicked(mainSyntax.getText());
                }
            });

            saveCurrentMacroItem = new BalfMenuBar.MenuItem("Save macro", menuBar);
            macroMenu.add(saveCurrentMacroItem);
            // Stays hidden until a stored macro is picked, so a click always comes with a name in
            // currentMacro.
            saveCurrentMacroItem.setVisible(false);

            // Only notifies listeners; storing the text is up to them.
            saveCurrentMacroItem.addActionListener(e -> {
                for (SaveMacroButtonClickedListener listener : saveMacroButtonClickedListeners) {
                    listener.onSaveMacroButtonClicked(currentMacro, mainSyntax.getText());
                }
            });

            if (!currentMacros.isEmpty()) {
                macroMenu.addSeparator();
                // HashMap key order is unspecified, so the macros appear in no guaranteed order,
                // neither alphabetical nor insertion.
                for (String macro : currentMacros.keySet()) {
                    BalfMenuBar.MenuItem menuItem = new BalfMenuBar.MenuItem(macro, menuBar);
                    // Ties the editor to this macro and loads its text, reading the map at click
                    // time rather than at build time.
                    menuItem.addActionListener(e -> {
                        saveCurrentMacroItem.setVisible(true);
                        addAsNewMacroButton.setVisible(false);
                        currentMacro = macro;
                        mainSyntax.setText(currentMacros.get(macro));
                    });
                    macroMenu.add(menuItem);
                }
            }

            menuBar.add(macroMenu);
        }

        BalfMenuBar.Menu scriptMenu = new BalfMenuBar.Menu("Script", menuBar);

        menuBar.add(scriptMenu);

        BalfMenuBar.MenuItem executeMenuItem = new BalfMenuBar.MenuItem("Execute", menuBar);
        // Runs the script with Command+F5 on macOS or Ctrl+F5 elsewhere.
        executeMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, modifierKey));

        executeMenuItem.addActionListener(e -> executeCode(linkedObjects));

        scriptMenu.add(executeMenuItem);
        scriptMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem validateScriptMenuItem = new BalfMenuBar.MenuItem("Validate Script", menuBar);
        // A false result and a CompileException both show the same invalid message; other
        // exceptions are not caught here.
        validateScriptMenuItem.addActionListener(e -> {
            try {
                if (ZPEKit.validateCode(mainSyntax.getText())) {
                    JOptionPane.showMessageDialog(_this, "Your code is valid", "ZPE Code Validation", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
                }
            } catch (CompileException ex) {
                JOptionPane.showMessageDialog(_this, "Your code is invalid", "ZPE Code Validation", JOptionPane.ERROR_MESSAGE);
            }

        });
        scriptMenu.add(validateScriptMenuItem);

        BalfMenuBar.Menu helpMenu = new BalfMenuBar.Menu("Help", menuBar);

        menuBar.add(helpMenu);

        BalfMenuBar.MenuItem aboutMenuItem = new BalfMenuBar.MenuItem("About ZPE", menuBar);

        aboutMenuItem.addActionListener(e -> showAboutDialog());

        helpMenu.add(aboutMenuItem);
        helpMenu.add(new BalfMenuBar.Separator(menuBar));

        BalfMenuBar.MenuItem websiteItem = new BalfMenuBar.MenuItem("Visit the ZPE website", menuBar);
        // A failed launch shows an error dialog instead of propagating.
        websiteItem.addActionListener(e -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (URISyntaxException | IOException ex) {
                JOptionPane.showMessageDialog(_this, "Could not load the website.", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        helpMenu.add(websiteItem);
        return menuBar;
    }

    /**
     * Gives the editor a one-pixel bottom line that separates it from the output panel; the inner
     * empty border adds no space.
     */
    private JPanel wrapEditor(JScrollPane scrollPane) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(PANEL_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR), BorderFactory.createEmptyBorder(0, 0, 0, 0)));
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Styles outputBox as read-only with word wrap, so only runtime output appears in it, and
     * places it under an "Immediate Output" heading in a bordered scroll pane.
     */
    private JPanel createOutputPanel() {
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setBackground(WINDOW_BACKGROUND);
        bottomPanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        JLabel outputLabel = new JLabel("Immediate Output");
        outputLabel.setFont(new Font(HelperFunctions.getBestAvailableFont(true), Font.BOLD, 12));
        outputLabel.setForeground(TITLE_TEXT);
        outputLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 10));

        outputBox.setEditable(false);
        outputBox.setLineWrap(true);
        outputBox.setWrapStyleWord(true);
        outputBox.setBackground(PANEL_BACKGROUND);
        outputBox.setForeground(new Color(20, 20, 22));
        outputBox.disableDarkMode();
        outputBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Platform-dependent monospaced font, as with the editor.
        if (HelperFunctions.isMac()) {
            outputBox.setFont(new Font("SF Mono", Font.PLAIN, 13));
        } else {
            outputBox.setFont(new Font("Courier New", Font.PLAIN, 13));
        }

        BalfScrollbarPane outputScroll = new BalfScrollbarPane(outputBox);
        outputScroll.disableDarkMode();
        outputScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        outputScroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        outputScroll.setViewportBorder(BorderFactory.createEmptyBorder());
        outputScroll.getViewport().setBackground(PANEL_BACKGROUND);

        JPanel outputCard = new JPanel(new BorderLayout());
        outputCard.setBackground(WINDOW_BACKGROUND);
        outputCard.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
        outputCard.add(outputLabel, BorderLayout.NORTH);
        outputCard.add(outputScroll, BorderLayout.CENTER);

        bottomPanel.add(outputCard, BorderLayout.CENTER);
        return bottomPanel;
    }

    /**
     * Builds a multi-line message from ZPE's build number, date and time, with a "More" button
     * that opens the project website.
     */
    private void showAboutDialog() {
        String msg = "";
        msg += "ZPE version 1.14.7." + ZPE.getBuildVersion() + " [Bishopgate]\n";
        msg += "Built on: " + ZPE.getBuildDate() + " at " + ZPE.getBuildTime() + "\n";
        msg += "Copyright Sam Doe 2011 - 2026";
        msg += "\n\n";
        msg += "Powered by Zenith Parsing Engine version 1.5";
        msg += "\n\nFor more information visit\nhttps://www.zpe-project.example/projects/zpe/";

        BalfButton btnVisitWebsiteButton = new BalfButton("More", 15);
        btnVisitWebsiteButton.addActionListener(event -> {
            try {
                HelperFunctions.openWebsite("https://www.zpe-project.example/projects/zpe/");
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(getContentPane(), "Could not open the ZPE website", "Failure", JOptionPane.ERROR_MESSAGE);
            }
        });

        BalfAboutDialog d = new BalfAboutDialog(this, "ZPE & YASS", msg, btnVisitWebsiteButton, lighterLogo, new Color(126, 76, 152), Color.white);
        d.disableDarkMode();
        // Application-modal, so setVisible blocks and input to the other windows is held until the
        // dialog closes.
        d.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        d.setVisible(true);

    }

    private void executeCode(ZPEObject[] modifiableObjects) {

        // Emptied first so the area shows only the output of this run.
        outputBox.setText("");

        Map<String, ZPEType> vars = new HashMap<>();
        
        
        // Each object becomes a script variable under its id; if two objects share an id, the
        // later one replaces the earlier.
        for (ZPEObject o : modifiableObjects) {
            vars.put(o.getId(), o);
        }

        String code = mainSyntax.getText();
        
        try {
            ZPEKit.interpret(environment, code, new ZPEType[0], false, vars, false);
        } catch (CompileException | BreakPointHalt ex) {

            // Compile errors and breakpoint halts end the run with their message in a dialog;
            // output already printed stays in outputBox.
            JOptionPane.showMessageDialog(this, ex.getMessage());
        } catch (ExitHalt ex) {
            JOptionPane.showMessageDialog(this, "Exit Halt: " + ex.getMessage());
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            // Any other failure is reported in a dialog and its stack trace printed to standard
            // error, leaving the window usable.
            JOptionPane.showMessageDialog(this, "An unexpected error occurred: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Listeners may be added at any time before a click, since the list is read only when the item
     * is clicked.
     */
    public void addAddNewMacroButtonListener(AddAsMacroButtonClickedListener listener) {
        addMacroButtonClickedListeners.add(listener);
    }

    public void addSaveMacroButtonListener(SaveMacroButtonClickedListener listener) {
        saveMacroButtonClickedListeners.add(listener);
    }

    /**
     * Passes the action straight to the environment given to the constructor.
     */
    public void setTraverseAction(Runnable action) {
        environment.setTraverseAction(action);
    }

    private String getEmptyApiHtml() {
        return "<html><body style='font-family:sans-serif; padding:14px; color:#999999;'><h3 style='margin-top:0;'>Macro Help</h3><p>Hover over a built-in or application object to view help.</p></body></html>";
    }

    /**
     * Adapts an OutputStream to a JTextArea; every write is queued on the Swing event thread with
     * invokeLater, so the area is only updated there even when printing happens on another thread.
     */
    static class JTextAreaOutputStream extends OutputStream {

        private final JTextArea textArea;

        public JTextAreaOutputStream(JTextArea textArea) {
            this.textArea = textArea;
        }

        @Override
        public void write(int b) {
            // Append the byte as a character to the JTextArea
            SwingUtilities.invokeLater(() -> {
                textArea.append(String.valueOf((char) b));
                // Moving the caret to the end scrolls the area so the latest output stays in view.
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // Converted with the platform's default charset before queuing, so the text is
            // captured now, even if the caller reuses the byte buffer after write returns.
            String text = new String(b, off, len);
            SwingUtilities.invokeLater(() -> {
                textArea.append(text);
                textArea.setCaretPosition(textArea.getDocument().getLength());
            });
        }
    }
}
