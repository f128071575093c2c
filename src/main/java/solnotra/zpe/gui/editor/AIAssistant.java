/*
 * Lets the user describe a program, asks ChatGPT to write it, and opens the code in an
 * AIAssistantResult window tied to the given editor. The Generate handler builds a system message
 * from the language name plus ZPEHelperFunctions.getAIRules(), sends the task text, and extracts
 * the code from the reply. Each reply that ZPEKit.validateCode rejects is sent back with a request
 * to fix it, at most two more times. A CompileException during validation keeps the last code in
 * failedCode and reveals the hidden "Show failed code" button, which opens that code the same way;
 * either path then disposes this dialog.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.ui.BalfLafManager;
import solnotra.ui.components.BalfButton;
import solnotra.ui.components.BalfPanel;
import solnotra.ui.components.BalfScrollbarPane;
import solnotra.ui.components.BalfTextArea;
import solnotra.ui.dialogs.BalfDialog;
import solnotra.zpe.core.ChatGPT;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEInstance;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.exceptions.CompileException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class AIAssistant extends BalfDialog {

  BalfTextArea mainEditor;
  AIAssistant _this = this;
  JFrame _frame;
  /**
   * Stays null until validation throws a CompileException, so the failed-code button does nothing
   * before then.
   */
  String failedCode = null;
  BalfButton failedButton;

  public AIAssistant(JFrame owner, CodeEditorView edit) {
    super(owner, "AI Assistant", true);
    setTitleBarColours(new Color(126, 76, 152), Color.white);
    BalfPanel mainPanel = new BalfPanel(new BorderLayout(0, 12));
    mainPanel.setBorder(new EmptyBorder(14, 14, 14, 14));
    setContentPane(mainPanel);
    _frame = owner;

    mainEditor = new BalfTextArea("", Color.black);
    mainEditor.setLineWrap(true);
    mainEditor.setWrapStyleWord(true);
    mainEditor.setPlaceholder("Describe the YASS program you want to generate...");

    BalfScrollbarPane scrollPane = new BalfScrollbarPane(mainEditor, 0);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    BalfButton generateBtn = new BalfButton("Generate", 0);
    generateBtn.addActionListener(e -> {
      ChatGPT c = null;
      try {
        c = ChatGPT.getInstance();
      } catch (Exception ex) {
        // On failure c stays null, so the handler ends after this message without sending any
        // request.
        JOptionPane.showMessageDialog(this, "ChatGPT is not configured correctly.");
      }

      String result = "";

      if (c != null) {
        try {
          String systemMsg
              = "Write a program in the YASS (Yet Another Scripting Syntax) language used in the ZPE Programming Environment.\n\n"
              + ZPEHelperFunctions.getAIRules();

          String userMsg
              = "Task:\n" + mainEditor.getText();

          result = c.sendMessage(systemMsg, userMsg, ZPEInstance.getChatGPTModel());

          String results = ChatGPT.parseResultsToMessage(result);

          // Validate. If it fails, ask for a fix up to two more times
          try {
            // Counts retries only: with 2, at most three requests are sent in all, the first one
            // plus two fix requests.
            int tries = 2;
            while (!ZPEKit.validateCode(results) && tries > 0) {
              // A fix request carries only the previous code, not the original task text, under
              // the same system message.
              results = c.sendMessage(systemMsg, "\n\nThe previous code failed to compile. Fix it and return CODE ONLY:\n" + results, ZPEInstance.getChatGPTModel());
              results = ChatGPT.parseResultsToMessage(results);
              tries--;
            }
          } catch (CompileException ex) {
            BalfLafManager.showAlert(owner, "ChatGPT failed to generate valid code.", "ChatGPT error");
            failedCode = results;
            // failedButton is assigned later in the constructor, but this handler runs only on a
            // click, by which time the field is set.
            failedButton.setVisible(true);
            return;
          }

          AIAssistantResult aiRes = new AIAssistantResult(_frame, results, edit);
          aiRes.setVisible(true);
          aiRes.setLocationRelativeTo(_this);
          _this.dispose();
        } catch (IOException ex) {
          BalfLafManager.showAlert(owner, "Error generating code using ChatGPT.", "ChatGPT error");
        } catch (MalformedJSONException ex) {
          // Logs only the raw first reply; raw replies from fix requests are not kept in result.
          ZPE.log(result);
          BalfLafManager.showAlert(owner, "The result sent back was the wrong format.", "ChatGPT error");
        }
      }
    });

    BalfPanel buttonPanel = new BalfPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttonPanel.add(generateBtn);

    failedButton = new BalfButton("Show failed code", 0);
    failedButton.addActionListener(e -> {
      if (failedCode != null) {
        AIAssistantResult aiRes = new AIAssistantResult(_frame, failedCode, edit);
        aiRes.setVisible(true);
        aiRes.setLocationRelativeTo(_this);
        _this.dispose();
      }
    });
    // Kept hidden until a generation fails to compile.
    failedButton.setVisible(false);
    buttonPanel.add(failedButton);

    mainPanel.add(buttonPanel, BorderLayout.SOUTH);

    setSubmitButton(generateBtn);
  }
}
