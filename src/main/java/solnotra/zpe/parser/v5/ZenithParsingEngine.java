package solnotra.zpe.parser.v5;

/**
 * A tokenizer driven by a {@link ZenithByteCodes} table. It reads one token at
 * a time: {@link #getNextSymbol()} moves on, and the current token is read
 * with {@link #getCurrentSymbol()} and {@link #getCurrentWord()}.
 */
public class ZenithParsingEngine {

    /**
     * One scanned token
     */
    private static final class Token {
        byte code;
        String word;
        int line;
        int start;
        int end;
        boolean newLineBefore;
    }

    private final String source;
    private final boolean caseInsensitive;
    private final ZenithByteCodes table;
    private final int longestSymbol;

    private int position = 0;
    private int line = 1;
    private Token current;
    private Token peeked;

    /**
     * Creates a tokenizer for the given source
     *
     * @param source          the text to split into tokens
     * @param caseInsensitive true to match reserved words in any case
     * @param table           the byte-code table
     */
    public ZenithParsingEngine(String source, boolean caseInsensitive, ZenithByteCodes table) {
        this.source = source == null ? "" : source;
        this.caseInsensitive = caseInsensitive;
        this.table = table;
        this.longestSymbol = table.longestSymbol();
        current = new Token();
        current.code = ZenithByteCodes.NONE;
        current.word = "";
        current.line = 1;
    }

    /**
     * Moves to the next token
     */
    public void getNextSymbol() {
        if (peeked != null) {
            current = peeked;
            peeked = null;
        } else {
            current = scan();
        }
    }

    /**
     * Gets the code of the current token
     *
     * @return the code, -2 at the end of the input
     */
    public byte getCurrentSymbol() {
        return current.code;
    }

    /**
     * Gets the text of the current token. A string literal gives its text
     * without quotes and with its escapes resolved.
     *
     * @return the text
     */
    public String getCurrentWord() {
        return current.word;
    }

    /**
     * Gets the code of the token after the current one without moving
     *
     * @return the code
     */
    public byte peekAhead() {
        if (peeked == null) {
            peeked = scan();
        }
        return peeked.code;
    }

    /**
     * Reads the raw source from after the current token up to the next token
     * with the given code. That token becomes the current one.
     *
     * @param code the code to stop at
     * @return the raw text between the two tokens
     */
    public String parseTo(byte code) {
        int start = current.end;
        do {
            getNextSymbol();
        } while (current.code != code && current.code != ZenithByteCodes.END);
        return source.substring(Math.min(start, current.start), current.start);
    }

    /**
     * Gets the line on which the current token starts
     *
     * @return the line number, counted from 1
     */
    public int getLineNumber() {
        return current.line;
    }

    /**
     * Gets the offset of the first character of the current token
     *
     * @return the offset in the source
     */
    public int getCurrentStart() {
        return current.start;
    }

    /**
     * Gets the offset just after the last character of the current token
     *
     * @return the offset in the source
     */
    public int getCurrentEnd() {
        return current.end;
    }

    /**
     * Tells whether a line break (that is not itself a token) came before the
     * current token
     *
     * @return true after a line break
     */
    public boolean isNewLineBefore() {
        return current.newLineBefore;
    }

    private char at(int i) {
        return i < source.length() ? source.charAt(i) : '\0';
    }

    private Token scan() {
        Token t = new Token();
        t.newLineBefore = skipSpace();
        t.line = line;
        t.start = position;
        if (position >= source.length()) {
            t.code = ZenithByteCodes.END;
            t.word = "";
            t.end = position;
            return t;
        }
        char c = source.charAt(position);
        if (c == '\n') {
            position++;
            line++;
            t.code = table.newLineCode;
            t.word = "\n";
        } else if (Character.isDigit(c) || (table.signedNumbers && c == '-' && Character.isDigit(at(position + 1)))) {
            scanNumber(t);
        } else if (c == '"' || c == '\'') {
            t.word = scanQuoted(c, true);
            t.code = position <= source.length() ? table.stringCode : table.unknownCode;
            t.word = position <= source.length() ? t.word : c + t.word;
        } else if (c == '`' && table.templateCode != ZenithByteCodes.NONE) {
            t.word = scanQuoted(c, false);
            t.code = position <= source.length() ? table.templateCode : table.unknownCode;
        } else if (table.heredocOpener != null && source.startsWith(table.heredocOpener, position)) {
            t.code = table.heredocCode;
            t.word = scanHeredoc();
        } else if (table.isNameStart(c)) {
            int start = position;
            position++;
            while (position < source.length() && table.isNamePart(source.charAt(position))) {
                position++;
            }
            t.word = source.substring(start, position);
            byte code = table.wordCode(caseInsensitive ? t.word.toLowerCase() : t.word);
            t.code = code == ZenithByteCodes.NONE ? table.nameCode : code;
        } else {
            scanSymbol(t);
        }
        position = Math.min(position, source.length());
        t.end = position;
        return t;
    }

    /**
     * Skips blanks and comments, and line breaks when they are not tokens
     *
     * @return true if a line break was skipped
     */
    private boolean skipSpace() {
        boolean newLine = false;
        while (position < source.length()) {
            char c = source.charAt(position);
            if (c == '\n') {
                if (table.newLineCode != ZenithByteCodes.NONE) {
                    return newLine;
                }
                newLine = true;
                line++;
                position++;
            } else if (Character.isWhitespace(c)) {
                position++;
            } else if (table.lineComment != null && source.startsWith(table.lineComment, position)) {
                while (position < source.length() && source.charAt(position) != '\n') {
                    position++;
                }
            } else if (table.blockCommentStart != null && source.startsWith(table.blockCommentStart, position)) {
                int end = source.indexOf(table.blockCommentEnd, position + table.blockCommentStart.length());
                end = end < 0 ? source.length() : end + table.blockCommentEnd.length();
                for (int i = position; i < end; i++) {
                    if (source.charAt(i) == '\n') {
                        line++;
                        newLine = true;
                    }
                }
                position = end;
            } else {
                break;
            }
        }
        return newLine;
    }

    private void scanNumber(Token t) {
        int start = position;
        position++;
        while (Character.isDigit(at(position))) {
            position++;
        }
        boolean real = false;
        if (at(position) == '.' && Character.isDigit(at(position + 1))) {
            real = true;
            position++;
            while (Character.isDigit(at(position))) {
                position++;
            }
        }
        t.word = source.substring(start, position);
        t.code = real ? table.realCode : table.integerCode;
    }

    /**
     * Reads a quoted text. With unescape set, backslash escapes are resolved;
     * otherwise the raw text is kept. Without a closing quote the position
     * ends up past the end of the source.
     */
    private String scanQuoted(char quote, boolean unescape) {
        StringBuilder out = new StringBuilder();
        position++;
        while (position < source.length() && source.charAt(position) != quote) {
            char c = source.charAt(position);
            if (c == '\n') {
                line++;
            }
            if (c == '\\' && position + 1 < source.length()) {
                char e = source.charAt(position + 1);
                position += 2;
                if (!unescape) {
                    out.append(c).append(e);
                } else if (e == 'n') {
                    out.append('\n');
                } else if (e == 't') {
                    out.append('\t');
                } else if (e == 'r') {
                    out.append('\r');
                } else {
                    out.append(e);
                }
                continue;
            }
            out.append(c);
            position++;
        }
        position++;
        return out.toString();
    }

    /**
     * Reads a heredoc: the opener and a closing name, then the lines up to the
     * one holding only that name.
     */
    private String scanHeredoc() {
        position += table.heredocOpener.length();
        int nameStart = position;
        while (table.isNamePart(at(position))) {
            position++;
        }
        String name = source.substring(nameStart, position);
        while (position < source.length() && source.charAt(position) != '\n') {
            position++;
        }
        position++;
        line++;
        StringBuilder out = new StringBuilder();
        while (position < source.length()) {
            int end = source.indexOf('\n', position);
            end = end < 0 ? source.length() : end;
            String text = source.substring(position, end);
            if (text.trim().equals(name)) {
                position = end;
                break;
            }
            position = Math.min(end + 1, source.length());
            line++;
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(text);
        }
        return out.toString();
    }

    private void scanSymbol(Token t) {
        for (int length = Math.min(longestSymbol, source.length() - position); length > 0; length--) {
            String s = source.substring(position, position + length);
            byte code = table.symbolCode(s);
            if (code != ZenithByteCodes.NONE) {
                t.code = code;
                t.word = s;
                position += length;
                return;
            }
        }
        t.code = table.unknownCode;
        t.word = String.valueOf(source.charAt(position));
        position++;
    }
}
