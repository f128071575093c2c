package solnotra.zpe.core.exceptions;

/**
 * A compiled application was opened without its correct passcode.
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordException() {
        super("The passcode is missing or incorrect.");
    }
}
