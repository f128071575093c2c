/*
 * Defines the YASS token and type codes and fills the lookup tables inherited from
 * ZenithByteCodes: each operator spelling and reserved word is mapped to its code, and the
 * constructor also sets the codes for names, numbers, strings, templates and heredocs, plus the
 * heredoc opener and comment markers. YASSCompiler hands an instance to its ZenithParsingEngine,
 * switches on these constants while parsing, and calls symbolToString to spell an expected code in
 * error messages. Several groups of codes form contiguous ranges that the compiler tests by range.
 */
package solnotra.zpe.core;

import solnotra.zpe.parser.v5.ZenithByteCodes;

/**
 * The byte codes of the YASS language. Codes 117 to 125 name the data types,
 * so that a type code can be printed with {@link #symbolToString(byte)}.
 */
public class YASSByteCodes extends ZenithByteCodes {

    public static final byte UNKNOWN = -1;
    public static final byte NAME = 1;
    public static final byte INTEGER = 5;
    public static final byte REAL = 6;
    /**
     * BOOLEAN is also the code of both words true and false; the compiler reads the token text to
     * tell them apart.
     */
    public static final byte BOOLEAN = 7;
    public static final byte STRING = 8;
    public static final byte TEMPLATE = -16;
    public static final byte HEREDOC = 99;

    public static final byte LPAREN = 19;
    public static final byte RPAREN = 20;
    public static final byte LBRACE = 25;
    public static final byte RBRACE = 26;
    public static final byte LBRACKET = 27;
    public static final byte RBRACKET = 28;
    public static final byte COMMA = 29;
    public static final byte SEMICOLON = 50;
    public static final byte COLON = 51;
    public static final byte DOT = 53;
    public static final byte ARROW = 54;
    public static final byte FAT_ARROW = 83;
    public static final byte DOUBLE_COLON = 113;
    public static final byte TILDE = 63;
    public static final byte QUESTION = 73;
    public static final byte FALLBACK = 96;
    public static final byte RANGE = 74;
    public static final byte ELLIPSIS = -7;
    public static final byte ASSIGN = 16;
    public static final byte CONCAT = 77;
    public static final byte AND = 42;
    public static final byte OR = 43;
    public static final byte NOT = 86;
    public static final byte EQUAL = 34;
    public static final byte NOT_EQUAL = 35;
    /**
     * GREATER to LESS_EQUAL run 36 to 39 with no gaps, and EQUAL to STRICT_NOT_EQUAL span 34 to
     * 41; the compiler's relation() and logicOperand() test these codes by range, so a renumbering
     * must keep them contiguous.
     */
    public static final byte GREATER = 36;
    public static final byte LESS = 37;
    public static final byte GREATER_EQUAL = 38;
    public static final byte LESS_EQUAL = 39;
    public static final byte STRICT_EQUAL = 40;
    public static final byte STRICT_NOT_EQUAL = 41;
    public static final byte INCREMENT = 44;
    public static final byte DECREMENT = 46;
    public static final byte PLUS_ASSIGN = 48;
    public static final byte MINUS_ASSIGN = 49;
    public static final byte TIMES_ASSIGN = 102;
    public static final byte DIVIDE_ASSIGN = 103;
    public static final byte POWER_ASSIGN = 104;
    /**
     * PLUS to POWER run 55 to 60; the compiler's isMaths tests this range, and its precedence()
     * ranks PLUS and MINUS lowest, POWER highest and the other three in between.
     */
    public static final byte PLUS = 55;
    public static final byte TIMES = 56;
    public static final byte MINUS = 57;
    public static final byte DIVIDE = 58;
    public static final byte MODULO = 59;
    public static final byte POWER = 60;

    public static final byte CASE = 3;
    public static final byte DEFAULT = 4;
    public static final byte IN = 9;
    public static final byte AS = 10;
    public static final byte EXTENDS = 11;
    /**
     * The word function maps to FUNCTION, not TYPE_FUNCTION, so the compiler converts FUNCTION to
     * TYPE_FUNCTION wherever a type is expected.
     */
    public static final byte FUNCTION = 12;
    public static final byte EMPTY = 13;
    public static final byte IS_SET = 14;
    public static final byte UNSET = 15;
    public static final byte USING = 17;
    public static final byte IF = 21;
    public static final byte ELSE = 22;
    public static final byte ELIF = 23;
    public static final byte WHEN = 24;
    public static final byte WHILE = 30;
    public static final byte UNTIL = 31;
    public static final byte FOR = 32;
    public static final byte TO = 33;
    public static final byte DO = 52;
    public static final byte EACH = 61;
    public static final byte STRUCTURE = 64;
    public static final byte NEW = 65;
    public static final byte THIS = 70;
    public static final byte TRY = 75;
    public static final byte CATCH = 76;
    public static final byte IMPORT = 82;
    public static final byte RETURN = 84;
    public static final byte BREAK = 85;
    public static final byte TUPLE = 90;
    public static final byte ASSERT = 93;
    public static final byte COUNT = 95;
    public static final byte MATCH = 101;
    public static final byte LET = 105;
    public static final byte RECORD = 110;
    public static final byte GLOBAL = 114;
    public static final byte FROM = 115;
    public static final byte TYPEOF = -15;
    public static final byte MODULE = -17;
    public static final byte GOTO = -18;
    public static final byte BREAKPOINT = -14;

    /**
     * The type codes 117 to 125 are contiguous and in the same order as TYPE_NAMES; the compiler's
     * isTypeCode accepts only 118 to 125, and no word maps to TYPE_UNDEFINED.
     */
    public static final byte TYPE_UNDEFINED = 117;
    public static final byte TYPE_MIXED = 118;
    public static final byte TYPE_STRING = 119;
    public static final byte TYPE_NUMBER = 120;
    public static final byte TYPE_BOOLEAN = 121;
    public static final byte TYPE_LIST = 122;
    public static final byte TYPE_MAP = 123;
    public static final byte TYPE_FUNCTION = 124;
    public static final byte TYPE_OBJECT = 125;

    private static final String[] TYPE_NAMES = {"undefined", "mixed", "string", "number", "boolean", "list", "map", "function", "object"};

    /**
     * Creates the YASS table
     */
    public YASSByteCodes() {
        // symbolNames and symbolCodes are parallel arrays, both with 44 entries: entry i of one
        // pairs with entry i of the other, so a new operator needs its spelling and its code at
        // the same index. Note that & is CONCAT and ^ is POWER.
        String[] symbolNames = {"(", ")", "{", "}", "[", "]", ",", ";", ":", ".", "->", "=>", "::", "~", "?", "??", "..", "...",
                "=", "&", "&&", "||", "!", "==", "!=", ">", "<", ">=", "<=", "===", "!==", "++", "--", "+=", "-=", "*=", "/=", "^=",
                "+", "*", "-", "/", "%", "^"};
        byte[] symbolCodes = {LPAREN, RPAREN, LBRACE, RBRACE, LBRACKET, RBRACKET, COMMA, SEMICOLON, COLON, DOT, ARROW, FAT_ARROW,
                DOUBLE_COLON, TILDE, QUESTION, FALLBACK, RANGE, ELLIPSIS, ASSIGN, CONCAT, AND, OR, NOT, EQUAL, NOT_EQUAL, GREATER, LESS,
                GREATER_EQUAL, LESS_EQUAL, STRICT_EQUAL, STRICT_NOT_EQUAL, INCREMENT, DECREMENT, PLUS_ASSIGN, MINUS_ASSIGN,
                TIMES_ASSIGN, DIVIDE_ASSIGN, POWER_ASSIGN, PLUS, TIMES, MINUS, DIVIDE, MODULO, POWER};
        for (int i = 0; i < symbolNames.length; i++) {
            symbols.put(symbolNames[i], symbolCodes[i]);
        }
        // wordNames pairs with wordCodes by index in the same way; the type words mixed to object
        // map to their TYPE_ codes, so a type name arrives as a reserved word rather than as a
        // NAME.
        String[] wordNames = {"case", "default", "in", "as", "extends", "function", "empty", "is_set", "unset", "using", "if", "else",
                "elif", "when", "while", "until", "for", "to", "do", "each", "structure", "new", "this", "try", "catch", "import",
                "return", "break", "tuple", "assert", "count", "match", "let", "record", "global", "from", "typeof", "module", "goto",
                "breakpoint", "mixed", "string", "number", "boolean", "list", "map", "object"};
        byte[] wordCodes = {CASE, DEFAULT, IN, AS, EXTENDS, FUNCTION, EMPTY, IS_SET, UNSET, USING, IF, ELSE, ELIF, WHEN, WHILE, UNTIL,
                FOR, TO, DO, EACH, STRUCTURE, NEW, THIS, TRY, CATCH, IMPORT, RETURN, BREAK, TUPLE, ASSERT, COUNT, MATCH, LET, RECORD,
                GLOBAL, FROM, TYPEOF, MODULE, GOTO, BREAKPOINT, TYPE_MIXED, TYPE_STRING, TYPE_NUMBER, TYPE_BOOLEAN, TYPE_LIST, TYPE_MAP, TYPE_OBJECT};
        for (int i = 0; i < wordNames.length; i++) {
            words.put(wordNames[i], wordCodes[i]);
        }
        // Both boolean literals share one code and are added after the loop.
        words.put("true", BOOLEAN);
        words.put("false", BOOLEAN);
        nameCode = NAME;
        integerCode = INTEGER;
        realCode = REAL;
        stringCode = STRING;
        unknownCode = UNKNOWN;
        templateCode = TEMPLATE;
        heredocCode = HEREDOC;
        heredocOpener = "<<<";
        // The compiler expects a variable such as $x to arrive as a single NAME token whose text
        // starts with '$'; its isVariable tests exactly that.
        extraNameStarts = "$@";
        lineComment = "//";
        blockCommentStart = "/*";
        blockCommentEnd = "*/";
    }

    @Override
    public String symbolToString(byte symbol) {
        // A type code indexes TYPE_NAMES by its offset from TYPE_UNDEFINED: TYPE_LIST, 122, gives
        // index 5, which is "list".
        if (symbol >= TYPE_UNDEFINED && symbol <= TYPE_OBJECT) {
            return TYPE_NAMES[symbol - TYPE_UNDEFINED];
        } else if (symbol == BOOLEAN) {
            return "boolean";
        } else if (symbol == TEMPLATE) {
            return "template";
        } else if (symbol == HEREDOC) {
            return "heredoc";
        }
        // Every other code falls back to the base table's spelling.
        return super.symbolToString(symbol);
    }
}
