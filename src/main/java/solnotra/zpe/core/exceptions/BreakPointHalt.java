package solnotra.zpe.core.exceptions;

/**
 * Execution halted at a break point.
 */
public class BreakPointHalt extends Exception {

    private static final long serialVersionUID = 1L;

    public BreakPointHalt(String message) {
        super(message);
    }
}
