/*
 * Built-in Parser object: a structure made with the given runtime and parent and the fixed id
 * "Parser", with no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Parser object.
 */
public class ParserObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public ParserObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Parser");
    }
}
