package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;

import java.io.IOException;

/**
 * A built-in command implemented in Java. It receives its argument list unevaluated.
 */
public interface ZPEPredefinedFunction {
    ZPEType MainMethod(IAST arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, IOException;
}
