package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;

/**
 * A code editor for YASS: a {@link CodeEditorView} that colours the words of the language.
 */
public class YASSCodeEditor extends CodeEditorView {

    private static final long serialVersionUID = 1L;

    /**
     * The reserved words of YASS, as the compiler reads them.
     */
    private static final String[] KEYWORDS = {"case", "default", "in", "as", "extends", "function", "empty", "is_set",
            "unset", "using", "if", "else", "elif", "when", "while", "until", "for", "to", "do", "each", "structure", "new",
            "this", "try", "catch", "import", "return", "break", "tuple", "assert", "count", "match", "let", "record",
            "global", "from", "typeof", "module", "goto", "mixed", "string", "number", "boolean", "list", "map", "object",
            "true", "false"};

    /**
     * Creates an empty YASS editor.
     *
     * @param darkMode true for light text on a dark background
     */
    public YASSCodeEditor(boolean darkMode) {
        super(darkMode);
        for (String keyword : KEYWORDS) {
            addKeyword(keyword, DEFAULT_TYPE);
        }
    }
}
