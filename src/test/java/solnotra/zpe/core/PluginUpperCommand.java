package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPredefinedFunction;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

/**
 * A plug-in command for the tests: upper(text) gives the text in capitals.
 */
public class PluginUpperCommand implements ZPEPredefinedFunction {

    @Override
    public ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt {
        return new ZPEString(ZPEKit.evaluateArguments(runtime, arguments)[0].toString().toUpperCase());
    }
}
