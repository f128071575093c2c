package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A bare { } block. Its statements see the variables of the enclosing function, and variables
 * created inside it end with it.
 */
public class ZPEBlockScope {

    private final IAST code;
    private final ZPERuntimeEnvironment runtime;
    private ZPEFunction enclosing;

    public ZPEBlockScope(IAST code, ZPERuntimeEnvironment runtime) {
        this.code = code;
        this.runtime = runtime;
    }

    public void run() throws ExitHalt, BreakPointHalt {
        enclosing = runtime.getCurrentFunction();
        ZPEFunction block = new ZPEFunction(runtime, "", code, true);
        block.parent = enclosing;
        block.scopeOwner = this;
        block.run();
    }

    public ZPEType getVariable(String name) {
        return enclosing == null ? ZPE.UNDEFINED : enclosing.getVariable(name);
    }
}
