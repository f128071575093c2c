/*
 * Built-in SequentialFile object: a structure made with the given runtime and parent and the fixed
 * id "SequentialFile", adding no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in SequentialFile object.
 */
public class SequentialFileObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public SequentialFileObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "SequentialFile");
    }
}
