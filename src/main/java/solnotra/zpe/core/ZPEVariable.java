package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A named variable or property. A variable declared with a type only accepts values of that
 * type: {@link #setValue} throws a ClassCastException for any other.
 */
public class ZPEVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public ZPEType value;
    public int scope;
    public byte type;
    transient ZPEPropertyWrapper owner;

    public ZPEVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper owner, byte type) {
        this.id = id;
        this.scope = scope;
        this.owner = owner;
        this.type = type;
        setValue(value);
    }

    public ZPEType getValue() {
        return value;
    }

    public void setValue(ZPEType value) {
        if (value != null && !ZPEHelperFunctions.checkType(value, type)) {
            throw new ClassCastException("Value of type " + new YASSByteCodes().symbolToString(ZPEHelperFunctions.getDataType(value)) + " given for a variable of type " + new YASSByteCodes().symbolToString(type));
        }
        this.value = value;
    }

    public byte getAssignedType() {
        return type;
    }

    /**
     * Releases the value and owner of a variable that has gone out of scope.
     */
    public void destroy() {
        value = null;
        owner = null;
    }
}
