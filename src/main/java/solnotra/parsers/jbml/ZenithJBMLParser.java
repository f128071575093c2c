package solnotra.parsers.jbml;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zpe.parser.v5.ZenithByteCodes;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.util.ArrayList;
import java.util.Objects;

/**
 * The parser for JBML.
 */
@SuppressWarnings("UnusedReturnValue")
public class ZenithJBMLParser {

    /**
     * These fields hold the state of the current parse. produceOne reads the parser and group
     * through the instance passed to it.
     */
    ZenithParsingEngine parser;
    ZPEMap group = null;

    private static void eatNewLines(ZenithParsingEngine parser) {
        while (parser.getCurrentSymbol() == 4) {
            parser.getNextSymbol();
        }
    }

    /**
     * Leaves the parser on the last token of the value it read; callers advance past it
     * themselves. Returns null for any token it does not handle, including a name that does not
     * resolve.
     */
    private static ZPEType produceOne(ZenithJBMLParser jbml) throws MalformedJBMLException {
        //if this is an array or map, pass to recursion

        if (jbml.parser.getCurrentSymbol() == 5) {
            // A name resolves only if it was defined as a key earlier and the current group holds
            // it. Before the first group header, group is null and no name resolves.
            if (jbml.keys.contains(jbml.parser.getCurrentWord()) && jbml.group != null && jbml.group.containsKey(new ZPEString(jbml.parser.getCurrentWord()))) {
                ZPEType output = jbml.group.get(new ZPEString(jbml.parser.getCurrentWord()));
                if (jbml.parser.peekAhead() == 14) {
                    //move past the plus
                    jbml.parser.getNextSymbol();
                    //move onto the next
                    jbml.parser.getNextSymbol();
                    // Concatenation recurses to the right, so a + b + c is built as a + (b + c). A
                    // referenced value is joined through its toString form.
                    return new ZPEString(output.toString() + produceOne(jbml));
                }
                return output;
            }
        } else if (jbml.parser.getCurrentSymbol() == 8) {
            String output = jbml.parser.getCurrentWord();
            if (jbml.parser.peekAhead() == 14) {
                //move past the plus
                jbml.parser.getNextSymbol();
                //move onto the next
                jbml.parser.getNextSymbol();
                output += produceOne(jbml);
            }
            return new ZPEString(output);
        } else if (jbml.parser.getCurrentSymbol() == 7) {
            return new ZPENumber(HelperFunctions.stringToDouble(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == 6) {
            return new ZPENumber(HelperFunctions.stringToLong(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == 9) {
            return new ZPEBoolean(ZPEHelperFunctions.ToBoolean(jbml.parser.getCurrentWord()));
        } else if (jbml.parser.getCurrentSymbol() == 1) {
            ZPEList list = new ZPEList();
            jbml.parser.getNextSymbol();
            while (jbml.parser.getCurrentSymbol() != 2) {
                eatNewLines(jbml.parser);
                ZPEType k = produceOne(jbml);
                list.add(k);
                //move past the value
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
                // After a comma the loop condition is checked again, so a trailing comma before
                // the closing token is accepted, for example [1, 2,].
                if (jbml.parser.getCurrentSymbol() == 2) {
                    break;
                }
                eatNewLines(jbml.parser);
                if (jbml.parser.getCurrentSymbol() != 10) {
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
                }
                //move past the ,
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
            }
            return list;
        } else if (jbml.parser.getCurrentSymbol() == 12) {
            ZPEMap map = new ZPEMap();
            jbml.parser.getNextSymbol();
            while (jbml.parser.getCurrentSymbol() != 13) {
                eatNewLines(jbml.parser);
                //do the key
                ZPEType k = produceOne(jbml);
                //move past the key
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
                // Keys go through produceOne as well, so a key may be any value, not only a
                // string.
                if (jbml.parser.getCurrentSymbol() != 11) {
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected colon.");
                }
                //move past the colon
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
                //do the value
                ZPEType v = produceOne(jbml);
                //move past the value
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
                //stick it into the map
                map.put(k, v);
                if (jbml.parser.getCurrentSymbol() == 13) {
                    break;
                }
                eatNewLines(jbml.parser);
                if (jbml.parser.getCurrentSymbol() != 10) {
                    throw new MalformedJBMLException("ZenithJBMLParser: Expected comma.");
                }
                //move past the comma
                jbml.parser.getNextSymbol();
                eatNewLines(jbml.parser);
            }
            return map;
        }
        return null;
    }

    /**
     * Every key read by parseJBMLToMap is added here. Nothing in this class clears it, so keys
     * from earlier parses on the same instance stay in the list.
     */
    ArrayList<String> keys = new ArrayList<>();

    /**
     * Parses a JBML string into a ZPEMap
     *
     * @param s The JBML string.
     * @return The ZPEMap of the JBML.
     * @throws MalformedJBMLException When the JBML string is malformed.
     */
    public ZPEMap parseJBMLToMap(String s) throws MalformedJBMLException {
        ZPEMap output = new ZPEMap();
        // An empty name means no group header has been read yet.
        String currentGroup = "";
        group = null;
        parser = new ZenithParsingEngine(s, false, new ZenithJBMLParserByteCodes());
        parser.getNextSymbol();

        while (parser.getCurrentSymbol() != ZenithByteCodes.END) {
            //move out of newlines
            while (parser.getCurrentSymbol() == 4) {
                parser.getNextSymbol();
            }
            //make sure we aren't EOF now
            if (parser.getCurrentSymbol() == ZenithByteCodes.END) {
                break;
            }
            //start of a new group
            if (parser.getCurrentSymbol() == 1) {
                // The group name is the raw text up to the closing token, trimmed.
                String newGroup = parser.parseTo((byte) 2).trim();
                //set unique key and add
                if (!newGroup.equals(currentGroup) && !currentGroup.isEmpty()) {
                    output.put(new ZPEString(currentGroup), group);
                }
                // A header starts a new map, unless its group is the current one or was stored
                // earlier; then its pairs join that group.
                if (!newGroup.equals(currentGroup)) {
                    group = output.get(new ZPEString(newGroup)) instanceof ZPEMap stored ? stored : new ZPEMap();
                }
                currentGroup = newGroup;
                parser.getNextSymbol();
                continue;
            }

            //now we can do standard pairs
            if (parser.getCurrentSymbol() != 4) {

                String key = parser.getCurrentWord();
                keys.add(key);
                //get past the key
                parser.getNextSymbol();
                // Each key must be followed by "=" and then its value on the same logical line.
                if (!parser.getCurrentWord().equals("=")) {
                    throw new MalformedJBMLException("ZenithJBMLParser: Unexpected value " + parser.getCurrentWord());
                }
                //get past the =
                parser.getNextSymbol();
                ZPEType value = produceOne(this);
                //get past the value
                parser.getNextSymbol();

                //store in the current group, or at the top level if there is none
                Objects.requireNonNullElse(group, output).put(new ZPEString(key), value);
            }
        }
        // The last group is only stored here, because headers store only the group before them.
        if (!currentGroup.isEmpty()) {
            output.put(new ZPEString(currentGroup), group);
        }
        return output;
    }
}
