package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The value bound to the variable of a try statement when an error is caught. Its text is the
 * error message.
 */
public class ExceptionObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    private final String message;

    public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        this(runtime, parent, "");
    }

    public ExceptionObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String message) {
        super(runtime, parent, "Exception");
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
