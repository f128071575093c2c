/*
 * Checked exception that carries a plain message, raised for faults inside the runtime itself.
 */
package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A fault inside the runtime.
 */
public class InternalException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public InternalException(String message) {
        super(message);
    }
}
