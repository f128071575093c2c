/*
 * Built-in Calculator object: a structure made under the given runtime and parent with the fixed
 * id "Calculator", adding no members itself.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Calculator object.
 */
public class CalculatorObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public CalculatorObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Calculator");
    }
}
