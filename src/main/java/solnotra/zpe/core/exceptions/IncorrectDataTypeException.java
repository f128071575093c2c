package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A value of the wrong type was used.
 */
public class IncorrectDataTypeException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public IncorrectDataTypeException(String expected, String context) {
        super("Incorrect data type: expected " + expected + " in " + context + ".");
    }
}
