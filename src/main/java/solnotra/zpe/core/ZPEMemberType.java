package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serializable;

/**
 * A value with methods that scripts call with a dot, such as strings and records. A call is run
 * by {@link #runNative} and its result is read from {@link #getReturnValue()}.
 */
public abstract class ZPEMemberType implements ZPECoreType, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The result of the last method call
     */
    protected ZPEType returnValue = null;

    /**
     * The runtime the value is used in
     */
    protected transient ZPERuntimeEnvironment runtime = null;

    /**
     * Runs the method call described by the node.
     *
     * @param node      the call node (type 3: id is the method name)
     * @param arguments the evaluated arguments
     * @return the value the method ran on
     */
    protected abstract ZPEMemberType runNative(IAST node, ZPEType[] arguments) throws ZPERuntimeException, ExitHalt, BreakPointHalt, IncorrectDataTypeException, InternalException;

    /**
     * Gets a copy of this value.
     */
    public abstract ZPEType copy();

    public ZPEType getReturnValue() {
        return returnValue;
    }

    public void setParent(ZPERuntimeEnvironment runtime) {
        this.runtime = runtime;
    }

    /**
     * The to_string method shared by member types.
     */
    public static ZPEType toString_Command(ZPEMemberType owner, ZPEType[] arguments) {
        return new ZPEString(owner.toString());
    }
}
