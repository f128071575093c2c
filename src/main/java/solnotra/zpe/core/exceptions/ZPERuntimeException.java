package solnotra.zpe.core.exceptions;

/**
 * An error raised while a program runs.
 */
public class ZPERuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ZPERuntimeException(String message) {
        super(message);
    }
}
