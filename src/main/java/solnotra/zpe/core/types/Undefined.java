package solnotra.zpe.core.types;

import solnotra.zpe.core.interfaces.ZPEType;

import java.io.Serializable;

/**
 * The value of anything that has not been defined.
 */
public class Undefined implements ZPEType, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "undefined";
    }
}
