package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.interfaces.ZPEException;

import java.io.Serializable;

/**
 * A structure declaration: its name, body (field and function declarations) and the structure it
 * inherits from. Objects are made from it with new; its functions can also be called statically
 * as Name::fn().
 */
public class AbstractStructure implements Serializable {

    private static final long serialVersionUID = 1L;

    public String name;
    public IAST code;
    public byte access;
    public String inheritsFrom;
    transient ZPERuntimeEnvironment runtime;

    public AbstractStructure(ZPERuntimeEnvironment runtime, String name, IAST code, int scope, String inheritsFrom) {
        this.runtime = runtime;
        this.name = name;
        this.code = code;
        this.access = (byte) scope;
        this.inheritsFrom = inheritsFrom;
    }

    private IAST findFunction(String id) {
        for (IAST node = code; node != null; node = node.next) {
            if ((node.type == 12 || node.type == 112) && id.equals(node.id)) {
                return node;
            }
        }
        return null;
    }

    public boolean hasStaticFunction(String id) {
        return findFunction(id) != null;
    }

    public ZPEFunction getStaticFunction(String id) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEFunction f = runtime.astToFunction(findFunction(id));
        f.parent = runtime.globalFunction;
        return f;
    }
}
