package solnotra.zpe.core.interfaces;

/**
 * The base class of the checked exceptions raised while compiling or running a program.
 */
public class ZPEException extends Exception {

    private static final long serialVersionUID = 1L;

    public ZPEException(String message) {
        super(message);
    }
}
