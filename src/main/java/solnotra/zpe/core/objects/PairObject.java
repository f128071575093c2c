/*
 * Built-in Pair object: a structure made under the given runtime and parent with the fixed id
 * "Pair", adding no members itself.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Pair object.
 */
public class PairObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public PairObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Pair");
    }
}
