/*
 * Decodes one JSON text holding a string, a number, a boolean, null, a list and a map into ZPE
 * values, and checks that malformed texts throw MalformedJSONException.
 */
package solnotra.parsers.json;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZenithJSONParserTest {

    @Test
    void decodesEveryKindOfValue() throws Exception {
        ZPEMap map = (ZPEMap) ZenithJSONParser.json_decode(" {\"s\": \"a\\\"\\u00e9\", \"l\": [1, -2.5e1, true, false, null], \"o\": {}} ");
        assertEquals(new ZPEString("a\"\u00e9"), map.get("s"));
        ZPEList list = (ZPEList) map.get("l");
        assertEquals(new ZPENumber(1), list.get(0));
        assertEquals(new ZPENumber(-25.0), list.get(1));
        assertEquals(new ZPEBoolean(true), list.get(2));
        assertEquals(new ZPEBoolean(false), list.get(3));
        // JSON null becomes ZPE.UNDEFINED, not a Java null.
        assertEquals(ZPE.UNDEFINED, list.get(4));
        assertEquals(new ZPEMap(), map.get("o"));
    }

    @Test
    void rejectsMalformedText() {
        // Each of these must fail: empty text, unclosed object, trailing comma, missing colon,
        // open string, leading zero, a partial word and two values.
        for (String bad : new String[]{"", "{", "[1,]", "{\"a\" 1}", "\"open", "01", "tru", "1 2"}) {
            assertThrows(MalformedJSONException.class, () -> ZenithJSONParser.json_decode(bad), bad);
        }
    }
}
