/*
 * Unchecked runtime exception with a fixed message, raised when nested function calls go too deep.
 */
package solnotra.zpe.core.exceptions;

/**
 * Too many nested function calls.
 */
public class StackFrameDepthExceeded extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    public StackFrameDepthExceeded() {
        super("Maximum stack depth exceeded.");
    }
}
