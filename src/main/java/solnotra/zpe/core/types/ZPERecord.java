/*
 * A named record with string-keyed fields kept in insertion order; it extends ZPEMemberType so it
 * can answer member calls. getField turns a missing field into ZPE.UNDEFINED, and runNative sets
 * returnValue to undefined on every call. copy, which copyOfMe also uses, builds a new record:
 * core-typed field values are copied through copyOfMe, and all other values stay shared.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record: a value made of named fields. Records are copied on assignment.
 */
public class ZPERecord extends ZPEMemberType {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final LinkedHashMap<String, ZPEType> fields = new LinkedHashMap<>();

    public ZPERecord(String name) {
        this.name = name;
    }

    public void setField(String field, ZPEType value) {
        fields.put(field, value);
    }

    public ZPEType getField(String field) {
        ZPEType value = fields.get(field);
        // A stored null and an absent field both read as undefined.
        return value == null ? ZPE.UNDEFINED : value;
    }

    /**
     * Records have no methods, so every call gives undefined.
     */
    @Override
    protected ZPEMemberType runNative(IAST node, ZPEType[] arguments) {
        returnValue = ZPE.UNDEFINED;
        return this;
    }

    @Override
    public ZPERecord copy() {
        ZPERecord output = new ZPERecord(name);
        for (Map.Entry<String, ZPEType> e : fields.entrySet()) {
            ZPEType value = e.getValue();
            // Only ZPECoreType values such as numbers and booleans are duplicated. Lists, maps and
            // other references are shared between the original and the copy, so a change to such a
            // list shows in both.
            output.fields.put(e.getKey(), value instanceof ZPECoreType ? ((ZPECoreType) value).copyOfMe() : value);
        }
        return output;
    }

    @Override
    public ZPEType copyOfMe() {
        return copy();
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder(name).append(" {");
        for (Map.Entry<String, ZPEType> e : fields.entrySet()) {
            // The separator depends on whether the last character is the opening brace, so the
            // first field gets none, giving for example Point {x: 1, y: 2}.
            output.append(output.charAt(output.length() - 1) == '{' ? "" : ", ").append(e.getKey()).append(": ").append(e.getValue());
        }
        return output.append("}").toString();
    }
}
