package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.border.EmptyBorder;

/**
 * Shows the code the AI assistant generated and offers to insert it into the editor it was opened
 * for.
 */
public class AIAssistantResult extends BalfDialog {

  public AIAssistantResult(JFrame owner, String code, CodeEditorView edit) {
    super(owner, "AI Assistant result", true);
    setTitleBarColours(new Color(126, 76, 152), Color.white);
    BalfPanel mainPanel = new BalfPanel(new BorderLayout(0, 12));
    mainPanel.setBorder(new EmptyBorder(14, 14, 14, 14));
    setContentPane(mainPanel);

    BalfTextArea codeArea = new BalfTextArea(code, Color.black);
    codeArea.setEditable(false);
    codeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
    BalfScrollbarPane scrollPane = new BalfScrollbarPane(codeArea, 0);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    // Replaces the editor's selection, or inserts at its caret when nothing is selected.
    BalfButton insertBtn = new BalfButton("Insert", 0);
    insertBtn.addActionListener(e -> {
      edit.replaceSelection(code);
      dispose();
    });

    // Closing without inserting is left to the dialog's own Close button or title bar.
    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttonPanel.add(insertBtn);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    setSubmitButton(insertBtn);
    // The caller shows this modal dialog before placing it, so it is sized and centred here.
    setSize(560, 380);
    setLocationRelativeTo(owner);
  }
}
