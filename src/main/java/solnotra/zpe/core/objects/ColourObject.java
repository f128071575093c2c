/*
 * Built-in Colour object: a structure made under the given runtime and parent with the fixed id
 * "Colour", adding no members itself.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Colour object.
 */
public class ColourObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public ColourObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Colour");
    }
}
