package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Returned by a built-in command table when it does not handle a name.
 */
public class UndefinedPath implements ZPEType {
}
