/*
 * Fixed-length sequence whose slots start as ZPE.UNDEFINED, each accepting only the type code
 * given at construction. setValue checks a value against its slot's code through
 * ZPEHelperFunctions.checkType before storing it. getIndex and iteration read the slots directly.
 * The length set by the types array never changes.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEIndexableElement;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A fixed-length sequence whose elements each have a declared type.
 */
public class ZPETuple implements ZPEType, ZPEIndexableElement, Iterable<ZPEType>, Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] types;
    private final ZPEType[] values;

    /**
     * @param types the type code of each element
     */
    public ZPETuple(byte[] types) {
        this.types = types;
        // The length comes from types, so an empty types array makes a zero-length tuple.
        this.values = new ZPEType[types.length];
        Arrays.fill(values, ZPE.UNDEFINED);
    }

    public void setValue(ZPEType value, int index) {
        // An index outside 0 to length-1 fails here with ArrayIndexOutOfBoundsException before any
        // type check. A mismatched value throws ZPERuntimeException and leaves the slot unchanged.
        if (!ZPEHelperFunctions.checkType(value, types[index])) {
            throw new ZPERuntimeException("Incorrect data type for tuple element " + index + ".");
        }
        values[index] = value;
    }

    public void setValue(ZPEType value, ZPENumber index) {
        setValue(value, index.intValue());
    }

    @Override
    public Object getIndex(Object position) {
        // The position must be a ZPENumber, or a ClassCastException is thrown. Its fraction is
        // dropped, so 1.7 reads slot 1.
        return values[((ZPENumber) position).intValue()];
    }

    @Override
    public Iterator<ZPEType> iterator() {
        // Arrays.asList is a view over values, so an iterator sees later setValue changes; its
        // remove throws UnsupportedOperationException.
        return Arrays.asList(values).iterator();
    }

    @Override
    public String toString() {
        StringBuilder output = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            output.append(i > 0 ? ", " : "").append(values[i]);
        }
        return output.append(")").toString();
    }
}
