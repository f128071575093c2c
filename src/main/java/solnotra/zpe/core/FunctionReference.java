package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.IOException;

/**
 * A reference to a named function or built-in command, called through a variable.
 */
public class FunctionReference implements ZPEType {

    private final ZPERuntimeEnvironment runtime;
    private String name;
    private ZPEFunction function;
    private ZPEPredefinedFunction predefined;

    public FunctionReference(ZPERuntimeEnvironment runtime, ZPEFunction scope) {
        this.runtime = runtime;
    }

    public void setRef(String name, ZPEFunction function) {
        this.name = name;
        this.function = function;
    }

    public void setRef(String name, ZPEPredefinedFunction function) {
        this.name = name;
        this.predefined = function;
    }

    /**
     * Calls the referenced function.
     *
     * @param arguments the argument list, unevaluated
     * @return the result of the call
     */
    public ZPEType execute(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (function != null) {
            ZPEFunction call = function.createInvocation();
            if (function.parameterTemplateMap != null) {
                // The reference holds a call frame, whose parameters live in its template.
                call.parameterTemplateMap = function.parameterTemplateMap;
            }
            return runtime.runFunction(call, runtime.generateArguments(arguments));
        }
        try {
            return predefined.MainMethod(arguments, runtime);
        } catch (IOException e) {
            throw new ZPERuntimeException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "FUNCTION: {" + name + "}";
    }
}
