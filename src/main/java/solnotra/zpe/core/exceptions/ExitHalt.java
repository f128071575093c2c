package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Stops a program with an exit code. A built-in command may return one as its value, which the
 * runtime then throws.
 */
public class ExitHalt extends Exception implements ZPEType {

    private static final long serialVersionUID = 1L;

    public final int code;

    public ExitHalt(int code) {
        super("Exit code " + code);
        this.code = code;
    }
}
