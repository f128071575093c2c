/*
 * Built-in SQLite object: a structure made under the given runtime and parent with the fixed id
 * "SQLite", adding no members itself.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in SQLite object.
 */
public class SQLite extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public SQLite(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "SQLite");
    }
}
