package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An associative array from values to values, kept in insertion order. Iterating a map gives its
 * keys. Maps are shared by reference, not copied on assignment.
 */
public class ZPEMap extends LinkedHashMap<ZPEType, ZPEType> implements ZPEType, Iterable<ZPEType> {

    private static final long serialVersionUID = 1L;

    public ZPEType put(String key, String value) {
        return put(new ZPEString(key), value == null ? null : new ZPEString(value));
    }

    public ZPEType put(String key, ZPEType value) {
        return put(new ZPEString(key), value);
    }

    /**
     * Gets a value; a Java string key is looked up as a string value.
     */
    @Override
    public ZPEType get(Object key) {
        return super.get(key instanceof String ? new ZPEString((String) key) : key);
    }

    @Override
    public Iterator<ZPEType> iterator() {
        return keySet().iterator();
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder("{");
        for (Map.Entry<ZPEType, ZPEType> e : entrySet()) {
            if (output.length() > 1) {
                output.append(", ");
            }
            output.append(e.getKey()).append(": ").append(e.getValue());
        }
        return output.append("}").toString();
    }
}
