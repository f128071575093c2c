package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.exceptions.InternalException;

/**
 * Converts a compiled YASS program into the source of another language.
 */
public interface ZPESyntaxTranspiler {
    String transpile(IAST program, String className) throws ZPEException, InternalException;
}
