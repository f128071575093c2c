package solnotra.zpe.parser.v5;

import java.util.HashMap;
import java.util.Map;

/**
 * A byte-code table that drives the {@link ZenithParsingEngine}. A subclass
 * lists its words and symbols with their codes and sets the codes of the token
 * kinds that are not spelled out (names, numbers, strings and so on).
 */
public abstract class ZenithByteCodes {

    /**
     * The code of the end of the input
     */
    public static final byte END = -2;

    /**
     * Marks a token kind that the table does not produce
     */
    public static final byte NONE = Byte.MIN_VALUE;

    /**
     * Reserved words, keyed by their (lower case) spelling
     */
    protected final Map<String, Byte> words = new HashMap<>();

    /**
     * Symbols made of punctuation characters; the longest match wins
     */
    protected final Map<String, Byte> symbols = new HashMap<>();

    protected byte nameCode = NONE;
    protected byte integerCode = NONE;
    protected byte realCode = NONE;
    protected byte stringCode = NONE;
    protected byte unknownCode = -1;

    /**
     * The code of a line break, or NONE when line breaks only separate tokens
     */
    protected byte newLineCode = NONE;

    /**
     * The code of a back-quoted template string, or NONE
     */
    protected byte templateCode = NONE;

    /**
     * The code of a heredoc (text from a line after the opener up to a line
     * holding only the closing name), or NONE
     */
    protected byte heredocCode = NONE;
    protected String heredocOpener = null;

    /**
     * Characters other than letters, digits and '_' that may start or continue
     * a name
     */
    protected String extraNameStarts = "";

    /**
     * True when a '-' directly before a digit belongs to the number
     */
    protected boolean signedNumbers = false;

    protected String lineComment = null;
    protected String blockCommentStart = null;
    protected String blockCommentEnd = null;

    /**
     * Gets the code of a word, or NONE when it is not reserved
     *
     * @param word the word, already lower-cased when the parse ignores case
     * @return the code
     */
    public byte wordCode(String word) {
        Byte code = words.get(word);
        return code == null ? NONE : code;
    }

    /**
     * Gets the code of a symbol, or NONE when it is not one
     *
     * @param symbol the characters of the symbol
     * @return the code
     */
    public byte symbolCode(String symbol) {
        Byte code = symbols.get(symbol);
        return code == null ? NONE : code;
    }

    /**
     * Gets the length of the longest symbol in the table
     *
     * @return the length in characters
     */
    int longestSymbol() {
        int longest = 0;
        for (String s : symbols.keySet()) {
            longest = Math.max(longest, s.length());
        }
        return longest;
    }

    boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_' || extraNameStarts.indexOf(c) >= 0;
    }

    boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || extraNameStarts.indexOf(c) >= 0;
    }

    /**
     * Gets a readable name of a code
     *
     * @param symbol the code
     * @return the name, never null
     */
    public String symbolToString(byte symbol) {
        for (Map.Entry<String, Byte> e : symbols.entrySet()) {
            if (e.getValue() == symbol) {
                return e.getKey();
            }
        }
        for (Map.Entry<String, Byte> e : words.entrySet()) {
            if (e.getValue() == symbol) {
                return e.getKey();
            }
        }
        if (symbol == END) {
            return "end of input";
        } else if (symbol == nameCode) {
            return "name";
        } else if (symbol == integerCode || symbol == realCode) {
            return "number";
        } else if (symbol == stringCode) {
            return "string";
        } else if (symbol == newLineCode) {
            return "new line";
        }
        return "symbol " + symbol;
    }
}
