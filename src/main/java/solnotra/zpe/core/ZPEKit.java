package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;

import java.util.Map;

/**
 * The entry points for programs that embed the interpreter.
 */
public class ZPEKit {

    /**
     * Checks that code compiles.
     *
     * @param code the YASS code
     * @return true when it compiles
     * @throws CompileException with the message of the first error
     */
    public static boolean validateCode(String code) throws CompileException {
        return new YASSCompiler().compile(code) != null;
    }

    /**
     * Runs code in a runtime: its top-level statements, then its main (or start) function with
     * the arguments in $args.
     *
     * @param runtime             the runtime to run in; its output receives what the code prints
     * @param code                the YASS code
     * @param arguments           the arguments for main
     * @param caseInsensitive     true to ignore the case of names
     * @param variables           values the code sees as global variables under these names
     * @param retainVariableState true to keep the globals of an earlier run
     * @return the value main returned
     */
    public static ZPEType interpret(ZPERuntimeEnvironment runtime, String code, ZPEType[] arguments, boolean caseInsensitive, Map<String, ZPEType> variables, boolean retainVariableState) throws CompileException, BreakPointHalt, ExitHalt {
        ZPE.setActiveRuntime(runtime);
        runtime.globalVariables = variables;
        runtime.retainVariableState = retainVariableState;
        return runtime.interpret(code, arguments, caseInsensitive);
    }

    /**
     * Runs a compiled tree in a runtime, with the given values as global variables.
     *
     * @param runtime   the runtime to run in; its output receives what the code prints
     * @param code      the root node returned by {@link YASSCompiler#compile(String)}
     * @param variables values the code sees as global variables under these names
     * @return the value main returned, or the last value of the top-level statements
     */
    public static ZPEType runCompiled(ZPERuntimeEnvironment runtime, IAST code, Map<String, ZPEType> variables) throws BreakPointHalt, ExitHalt {
        ZPE.setActiveRuntime(runtime);
        for (Map.Entry<String, ZPEType> e : variables.entrySet()) {
            runtime.addGlobalVariable(e.getKey(), e.getValue(), 0, YASSByteCodes.TYPE_MIXED);
        }
        return runtime.runCode(code, new ZPEType[0]);
    }

    /**
     * Evaluates the argument list a built-in or plug-in command receives.
     *
     * @param runtime   the runtime the command runs in
     * @param arguments the argument list, unevaluated
     * @return the values of the arguments
     */
    public static ZPEType[] evaluateArguments(ZPERuntimeEnvironment runtime, IAST arguments) throws ZPEException, BreakPointHalt, ExitHalt {
        return runtime.generateArguments(arguments);
    }
}
