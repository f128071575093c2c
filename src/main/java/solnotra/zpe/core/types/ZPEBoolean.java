/*
 * Mutable boolean value for YASS programs. copyOfMe returns an independent instance, so callers
 * that read through ZPECoreType can invert their copy without touching the original. equals and
 * hashCode compare only the wrapped boolean.
 */
package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * A boolean value. It is mutable: {@link #invert()} changes it in place.
 */
public class ZPEBoolean implements ZPECoreType, Serializable {

    private static final long serialVersionUID = 1L;

    private boolean value;

    public ZPEBoolean(boolean value) {
        this.value = value;
    }

    /**
     * Builds a fresh object on each call rather than sharing one constant, so an in-place invert
     * on the result affects no other holder.
     */
    public static ZPEType TRUE() {
        return new ZPEBoolean(true);
    }

    public static ZPEType FALSE() {
        return new ZPEBoolean(false);
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Flips the value in place.
     *
     * @return this boolean
     */
    public ZPEType invert() {
        // The change is made in place, so every reference to this same instance sees the flipped
        // value.
        value = !value;
        return this;
    }

    @Override
    public ZPEType copyOfMe() {
        return new ZPEBoolean(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZPEBoolean && ((ZPEBoolean) o).value == value;
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return value ? "true" : "false";
    }
}
