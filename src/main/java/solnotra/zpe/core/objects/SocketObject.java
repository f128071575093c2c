/*
 * Built-in Socket object: a structure made under the given runtime and parent with the fixed id
 * "Socket", adding no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Socket object.
 */
public class SocketObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public SocketObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Socket");
    }
}
