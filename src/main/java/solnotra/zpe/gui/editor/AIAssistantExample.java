/*
 * Builds a frame with a plain code editor and a button below it. Each press opens a new AI
 * assistant dialog tied to that frame and editor, sized and centred on the frame.
 */
package solnotra.zpe.gui.editor;

import solnotra.codeeditor.CodeEditorView;
import solnotra.ui.components.BalfButton;
import solnotra.zpe.core.ZPEStartup;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Opens the AI assistant over a code editor in a frame.
 */
public class AIAssistantExample {

  public static void main(String[] args) {
    // Runs on the main thread before the UI work is queued, so settings are loaded before any
    // window exists.
    ZPEStartup.loadSettings();
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("AI Assistant example");
      CodeEditorView editor = new CodeEditorView(false);
      BalfButton open = new BalfButton("AI Assistant", 0);
      open.addActionListener(e -> {
        // A fresh dialog is made on every press.
        AIAssistant assistant = new AIAssistant(frame, editor);
        assistant.setSize(480, 300);
        assistant.setLocationRelativeTo(frame);
        assistant.setVisible(true);
      });
      frame.add(new JScrollPane(editor), BorderLayout.CENTER);
      frame.add(open, BorderLayout.SOUTH);
      // Closing the frame ends the program.
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setSize(640, 420);
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    });
  }
}
