/*
 * Built-in ZENClient object: a structure made with the given runtime and parent and the fixed id
 * "ZENClient", with no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in ZENClient object.
 */
public class ZENClientObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public ZENClientObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "ZENClient");
    }
}
