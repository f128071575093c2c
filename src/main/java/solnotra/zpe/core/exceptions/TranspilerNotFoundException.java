package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * No transpiler was given for a conversion.
 */
public class TranspilerNotFoundException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public TranspilerNotFoundException(String message) {
        super(message);
    }
}
