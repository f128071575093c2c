package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in commands: {@code print(value, ...)} writes its arguments and a new line to the
 * runtime's output, {@code exit(code)} stops the program with an exit code.
 */
public class YASSPredefinedFunctions {

    static Map<String, ZPEPredefinedFunction> instantiatedCommands = new HashMap<>();

    static {
        instantiatedCommands.put("print", (arguments, runtime) -> {
            StringBuilder output = new StringBuilder();
            for (ZPEType value : runtime.generateArguments(arguments)) {
                output.append(value);
            }
            runtime.getOut().println(output);
            runtime.getOut().flush();
            return null;
        });
        instantiatedCommands.put("exit", (arguments, runtime) -> {
            ZPEType[] values = runtime.generateArguments(arguments);
            return new ExitHalt(values.length > 0 && values[0] instanceof ZPENumber ? ((ZPENumber) values[0]).intValue() : 0);
        });
    }

    static boolean hasInternalMethod(String name) {
        return instantiatedCommands.containsKey(name) && !ZPEInstance.DISABLED_FUNCTIONS.contains(name);
    }

    static ZPEPredefinedFunction getInternalFunctionInstance(String name) {
        return instantiatedCommands.get(name);
    }

    /**
     * Runs a built-in command, or a command imported from a plug-in.
     *
     * @param name      the command name
     * @param arguments the argument list, unevaluated
     * @param runtime   the runtime it runs in
     * @return its value, or an {@link UndefinedPath} if no command of that name may run
     */
    ZPEType runFunction(String name, IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, IOException {
        ZPEPredefinedFunction command = hasInternalMethod(name) ? instantiatedCommands.get(name) : ZPEPluginManager.IMPORTED_CUSTOM_COMMANDS.get(name);
        if (command == null || ZPEInstance.DISABLED_FUNCTIONS.contains(name)) {
            return new UndefinedPath();
        }
        ZPE.setActiveRuntime(runtime);
        return command.MainMethod(arguments, runtime);
    }
}
