package solnotra.zpe.core.exceptions;

/**
 * A program has no entry point.
 */
public class NoEntryPointException extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    public NoEntryPointException() {
        super("The program has no main or start function.");
    }
}
