package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * An object made from a structure declaration, or one of the built-in objects.
 */
public class ZPEStructure extends ZPEObject {

    private static final long serialVersionUID = 1L;

    public ZPEStructure(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
        super(runtime, parent, id);
    }
}
