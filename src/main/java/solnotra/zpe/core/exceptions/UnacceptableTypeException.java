package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A value that cannot be used in the way it was asked for.
 */
public class UnacceptableTypeException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public UnacceptableTypeException(String message) {
        super(message);
    }
}
