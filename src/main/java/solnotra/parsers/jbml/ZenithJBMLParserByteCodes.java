package solnotra.parsers.jbml;

import solnotra.zpe.parser.v5.ZenithByteCodes;

/**
 * The byte codes of JBML: group headers in square brackets, key = value
 * lines, lists, maps and + joins. Line breaks are tokens.
 */
public class ZenithJBMLParserByteCodes extends ZenithByteCodes {

    /**
     * Creates the JBML table
     */
    public ZenithJBMLParserByteCodes() {
        symbols.put("[", (byte) 1);
        symbols.put("]", (byte) 2);
        symbols.put("=", (byte) 3);
        symbols.put(",", (byte) 10);
        symbols.put(":", (byte) 11);
        symbols.put("{", (byte) 12);
        symbols.put("}", (byte) 13);
        symbols.put("+", (byte) 14);
        words.put("true", (byte) 9);
        words.put("false", (byte) 9);
        newLineCode = 4;
        nameCode = 5;
        integerCode = 6;
        realCode = 7;
        stringCode = 8;
        signedNumbers = true;
    }
}
