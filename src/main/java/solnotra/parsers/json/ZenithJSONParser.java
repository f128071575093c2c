/*
 * Parses JSON by recursive descent over one string, with a single cursor, position, shared by
 * every reader method. json_decode builds a parser, calls readValue and then checks that nothing
 * but whitespace follows. readValue looks at the next non-blank character and hands off to the
 * object, array, string, number or literal reader; objects and arrays call readValue again for
 * each element. Each reader starts at its first character and leaves the cursor just past what it
 * read, so the next reader can continue from there. Any mismatch becomes a MalformedJSONException
 * naming the cursor offset.
 */
package solnotra.parsers.json;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

/**
 * Turns JSON text into ZPE values: objects become {@link ZPEMap}s with string keys, arrays
 * {@link ZPEList}s, numbers {@link ZPENumber}s, strings {@link ZPEString}s, true and false
 * {@link ZPEBoolean}s and null {@link ZPE#UNDEFINED}.
 */
public class ZenithJSONParser {

    private final String text;
    /**
     * Index of the next unread character; it only moves forward.
     */
    private int position = 0;

    private ZenithJSONParser(String text) {
        this.text = text;
    }

    /**
     * Decodes one JSON value.
     *
     * @param json the JSON text
     * @return the value it holds
     * @throws MalformedJSONException if the text is not one valid JSON value
     */
    public static ZPEType json_decode(String json) throws MalformedJSONException {
        if (json == null) {
            throw new MalformedJSONException("No JSON text given");
        }
        ZenithJSONParser parser = new ZenithJSONParser(json);
        ZPEType value = parser.readValue();
        parser.skipWhitespace();
        // Rejects trailing text: for "[1] x" the array ends at 3, whitespace is skipped to 4, and
        // 4 < 5 fails.
        if (parser.position < json.length()) {
            throw parser.error("Unexpected text after the value");
        }
        return value;
    }

    private ZPEType readValue() throws MalformedJSONException {
        skipWhitespace();
        if (position >= text.length()) {
            throw error("Unexpected end of JSON text");
        }
        char c = text.charAt(position);
        // The first character alone picks the reader. Literals must then match in full, so "tru"
        // fails in readWord.
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return new ZPEString(readString());
            case 't':
                readWord("true");
                return new ZPEBoolean(true);
            case 'f':
                readWord("false");
                return new ZPEBoolean(false);
            case 'n':
                readWord("null");
                return ZPE.UNDEFINED;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    private ZPEMap readObject() throws MalformedJSONException {
        ZPEMap map = new ZPEMap();
        // Steps over the '{' that readValue has already seen.
        position++;
        skipWhitespace();
        if (consume('}')) {
            return map;
        }
        // Each pass reads one key and value, and the loop repeats only while a comma follows. A
        // trailing comma, as in {"a":1,}, meets '}' where a key must start and fails.
        do {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                throw error("Expected a string key");
            }
            String key = readString();
            skipWhitespace();
            if (!consume(':')) {
                throw error("Expected ':'");
            }
            map.put(key, readValue());
            skipWhitespace();
        } while (consume(','));
        if (!consume('}')) {
            throw error("Expected ',' or '}'");
        }
        return map;
    }

    private ZPEList readArray() throws MalformedJSONException {
        ZPEList list = new ZPEList();
        position++;
        skipWhitespace();
        if (consume(']')) {
            return list;
        }
        // A trailing comma, as in [1,], makes readValue meet ']' and report an unexpected
        // character.
        do {
            list.add(readValue());
            skipWhitespace();
        } while (consume(','));
        if (!consume(']')) {
            throw error("Expected ',' or ']'");
        }
        return list;
    }

    private String readString() throws MalformedJSONException {
        StringBuilder output = new StringBuilder();
        // Steps over the opening quote. The post-increment below leaves position after the
        // character just read.
        position++;
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c == '"') {
                return output.toString();
            } else if (c < 0x20) {
                throw error("Control character in a string");
            } else if (c != '\\') {
                output.append(c);
            } else if (position >= text.length()) {
                // A backslash at the very end leaves the loop and is reported as an unterminated
                // string.
                break;
            } else {
                char escape = text.charAt(position++);
                switch (escape) {
                    case '"': case '\\': case '/': output.append(escape); break;
                    case 'b': output.append('\b'); break;
                    case 'f': output.append('\f'); break;
                    case 'n': output.append('\n'); break;
                    case 'r': output.append('\r'); break;
                    case 't': output.append('\t'); break;
                    case 'u':
                        if (position + 4 > text.length()) {
                            throw error("Incomplete \\u escape");
                        }
                        try {
                            // Four hex digits become one UTF-16 unit. A character outside the
                            // basic plane arrives as two escapes, which are appended in turn.
                            output.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        } catch (NumberFormatException e) {
                            throw error("Bad \\u escape");
                        }
                        position += 4;
                        break;
                    default:
                        throw error("Bad escape \\" + escape);
                }
            }
        }
        throw error("Unterminated string");
    }

    private ZPENumber readNumber() throws MalformedJSONException {
        int start = position;
        // A leading '0' takes only that digit, so "01" stops after the 0, and json_decode then
        // rejects the leftover "1".
        consume('-');
        if (!consume('0')) {
            readDigits();
        }
        boolean integral = true;
        if (consume('.')) {
            integral = false;
            readDigits();
        }
        // Either exponent letter makes the number a double. For "-12.5e3" this gives -12500.0.
        if (consume('e') || consume('E')) {
            integral = false;
            if (!consume('+')) {
                consume('-');
            }
            readDigits();
        }
        String number = text.substring(start, position);
        if (integral) {
            // An integer that fits a long stays exact. "9223372036854775808" overflows and is read
            // as a double instead.
            try {
                return new ZPENumber(Long.parseLong(number));
            } catch (NumberFormatException e) {
                // Too long for a long: read it as a double below.
            }
        }
        return new ZPENumber(Double.parseDouble(number));
    }

    private void readDigits() throws MalformedJSONException {
        int start = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
            position++;
        }
        // Requires at least one digit, so "-", "1." and "1e" all fail here.
        if (position == start) {
            throw error("Expected a digit");
        }
    }

    private void readWord(String word) throws MalformedJSONException {
        if (!text.startsWith(word, position)) {
            throw error("Unexpected word");
        }
        position += word.length();
    }

    private boolean consume(char c) {
        if (position < text.length() && text.charAt(position) == c) {
            position++;
            return true;
        }
        return false;
    }

    private void skipWhitespace() {
        // Skips only space, tab, carriage return and line feed, the four JSON whitespace
        // characters.
        while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    /**
     * Builds the exception without throwing it, so callers can write throw error(...). It records
     * the cursor at that moment, e.g. "Unexpected character 'x' at position 0".
     */
    private MalformedJSONException error(String message) {
        return new MalformedJSONException(message + " at position " + position);
    }
}
