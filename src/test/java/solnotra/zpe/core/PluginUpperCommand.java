package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

/**
 * A plug-in command for the tests: upper(text) gives the text in capitals; {@link Calc} is a
 * plug-in module whose cube(n) gives n cubed.
 */
public class PluginUpperCommand implements ZPEPredefinedFunction {

    @Override
    public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
        return new ZPEString(ZPEKit.evaluateArguments(runtime, arguments)[0].toString().toUpperCase());
    }

    public static class Calc extends ZPEModule {
        public Calc() {
            addMethod(this, "cube", (arguments, runtime) -> new ZPENumber(Math.pow(Double.parseDouble(arguments[0].toString()), 3)));
        }
    }
}
