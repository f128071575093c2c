/*
 * Checks that ZenithJBMLParser turns grouped key-value text into nested ZPEMaps, that it forgets
 * the last group between texts, and the messages it gives for malformed lines.
 */
package solnotra.parsers.jbml;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.types.ZPEMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Parses JBML text through the table-driven tokenizer.
 */
class ZenithJBMLParserTest {

    @Test
    void parsesGroupsOfEveryValueKind() throws Exception {
        // The list's trailing comma is accepted, "+" joins strings with an earlier key's value
        // (giving "Hi Ann!"), a bare key such as age copies its value, and a list may span several
        // lines.
        ZPEMap map = new ZenithJBMLParser().parseJBMLToMap(String.join("\n",
                "[first]",
                "name = \"Ann\"",
                "age = 42",
                "height = 1.75",
                "ok = true",
                "list = [1, \"two\", 3.5,]",
                "map = { \"a\" : 1, \"b\" : [true, false] }",
                "greeting = \"Hi \" + name + \"!\"",
                "copy = age",
                "",
                "[second]",
                "neg = -3",
                "multi = [",
                "  1,",
                "  2",
                "]"));
        assertEquals("{first: {name: Ann, age: 42, height: 1.75, ok: true, list: [1, two, 3.5], "
                + "map: {a: 1, b: [true, false]}, greeting: Hi Ann!, copy: 42}, second: {neg: -3, multi: [1, 2]}}", map.toString());
    }

    @Test
    void aParserStartsEachTextWithoutTheLastOnesGroup() throws Exception {
        ZenithJBMLParser parser = new ZenithJBMLParser();
        parser.parseJBMLToMap("[g]\na = 1\n");
        // A key before any group header lands at the top level, so "b" does not go into the group
        // "g" from the previous parse on the same parser.
        assertEquals("{b: 2}", parser.parseJBMLToMap("b = 2\n").toString());
    }

    @Test
    void reportsMalformedText() {
        // A value without "=", list items without a comma and a map entry without ":" each throw
        // MalformedJBMLException with the message shown.
        assertEquals("ZenithJBMLParser: Unexpected value 5", assertThrows(MalformedJBMLException.class,
                () -> new ZenithJBMLParser().parseJBMLToMap("[g]\nkey 5\n")).getMessage());
        assertEquals("ZenithJBMLParser: Expected comma.", assertThrows(MalformedJBMLException.class,
                () -> new ZenithJBMLParser().parseJBMLToMap("[g]\nl = [1 2]\n")).getMessage());
        assertEquals("ZenithJBMLParser: Expected colon.", assertThrows(MalformedJBMLException.class,
                () -> new ZenithJBMLParser().parseJBMLToMap("[g]\nm = {\"a\" 1}\n")).getMessage());
    }
}
