package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers for working with YASS values.
 */
public class ZPEHelperFunctions {

    /**
     * Decodes a query string such as {@code a=1&b=x%20y} into a map of strings.
     *
     * @param query the query string, or null
     * @return the map of names to values
     */
    public static ZPEMap queryToMap(String query) {
        ZPEMap map = new ZPEMap();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * Gives the truth of a value: booleans as they are, numbers when not zero, the texts "true"
     * and "1", and any other value that is defined.
     */
    public static boolean ToBoolean(Object value) {
        if (value == null || value instanceof Undefined) {
            return false;
        } else if (value instanceof ZPEBoolean) {
            return ((ZPEBoolean) value).getValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof ZPENumber) {
            return ((ZPENumber) value).doubleValue() != 0;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String || value instanceof ZPEString) {
            String s = value.toString().trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return true;
    }

    public static boolean isUndefined(ZPEType value) {
        return value == null || value instanceof Undefined;
    }

    /**
     * Gets the type code of a value: 119 string, 120 number, 121 boolean, 122 list, 123 map,
     * 124 function, 125 object, 117 undefined and 118 for anything else.
     */
    public static byte getDataType(ZPEType value) {
        if (value instanceof ZPEString) {
            return YASSByteCodes.TYPE_STRING;
        } else if (value instanceof ZPENumber) {
            return YASSByteCodes.TYPE_NUMBER;
        } else if (value instanceof ZPEBoolean) {
            return YASSByteCodes.TYPE_BOOLEAN;
        } else if (value instanceof ZPEList) {
            return YASSByteCodes.TYPE_LIST;
        } else if (value instanceof ZPEMap) {
            return YASSByteCodes.TYPE_MAP;
        } else if (value instanceof ZPEFunction || value instanceof FunctionReference) {
            return YASSByteCodes.TYPE_FUNCTION;
        } else if (value instanceof ZPEObject) {
            return YASSByteCodes.TYPE_OBJECT;
        } else if (isUndefined(value)) {
            return YASSByteCodes.TYPE_UNDEFINED;
        }
        return YASSByteCodes.TYPE_MIXED;
    }

    /**
     * Tells if a value may be held by a variable of the given type. Type 118 takes any value, type
     * 122 takes maps as well as lists, and every type takes undefined.
     */
    public static boolean checkType(ZPEType value, byte type) {
        if (type == YASSByteCodes.TYPE_MIXED) {
            return true;
        }
        byte actual = getDataType(value);
        return actual == type || actual == YASSByteCodes.TYPE_UNDEFINED || (type == YASSByteCodes.TYPE_LIST && actual == YASSByteCodes.TYPE_MAP);
    }

    /**
     * Converts a value to the given type: 119 string, 120 number, 121 boolean or 122 list (the
     * characters of a string, the values of a map). Other types leave it as it is.
     */
    public static ZPEType typeCast(ZPEType value, byte type) {
        switch (type) {
            case YASSByteCodes.TYPE_STRING:
                return new ZPEString(String.valueOf(value));
            case YASSByteCodes.TYPE_NUMBER:
                if (value instanceof ZPEBoolean) {
                    return new ZPENumber(ToBoolean(value) ? 1 : 0);
                }
                return new ZPENumber(HelperFunctions.stringToDouble(String.valueOf(value)));
            case YASSByteCodes.TYPE_BOOLEAN:
                return new ZPEBoolean(ToBoolean(value));
            case YASSByteCodes.TYPE_LIST: {
                if (value instanceof ZPEList) {
                    return value;
                }
                ZPEList list = new ZPEList();
                if (value instanceof ZPEString) {
                    for (char c : value.toString().toCharArray()) {
                        list.add(new ZPEString(c));
                    }
                } else if (value instanceof ZPEMap) {
                    list.addAll(((ZPEMap) value).values());
                } else {
                    list.add(value);
                }
                return list;
            }
            default:
                return value;
        }
    }

    public static ZPEVariable createTypedVariable(String id, ZPEType value, int scope, ZPEFunction owner, byte type) {
        return new ZPEVariable(id, value, scope, owner, type);
    }

    public static String setConsoleEffectToMagenta(String text) {
        return "\u001B[35m" + text + "\u001B[0m";
    }

    /**
     * Gets the rules of the YASS language as a text for an AI model.
     */
    public static String getAIRules() throws IOException {
        try (InputStream in = ZPEHelperFunctions.class.getResourceAsStream("/files/yass-rules.txt")) {
            if (in == null) {
                throw new IOException("The YASS rules are missing.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
