package solnotra.zpe.core.exceptions;

/**
 * The file to run is not a compiled application.
 */
public class NonExecutableFileException extends ZPERuntimeException {

    private static final long serialVersionUID = 1L;

    public NonExecutableFileException() {
        super("The file is not an executable compiled application.");
    }
}
