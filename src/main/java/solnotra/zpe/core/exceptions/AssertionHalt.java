/*
 * Checked exception for a failed assertion; message must be non-null, and an empty one adds no
 * bracketed text.
 */
package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * An assert statement whose condition was false.
 */
public class AssertionHalt extends ZPEException {

    private static final long serialVersionUID = 1L;

    public AssertionHalt(String expression, String message) {
        super("Assertion failed: " + expression + (message.isEmpty() ? "" : " (" + message + ")"));
    }
}
