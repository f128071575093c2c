package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * The source code could not be compiled.
 */
public class CompileException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public CompileException(String message) {
        super(message);
    }
}
