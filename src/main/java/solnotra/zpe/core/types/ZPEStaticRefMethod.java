package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPEMemberType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A reference method of a member type, called with the value it belongs to and its arguments.
 */
@FunctionalInterface
public interface ZPEStaticRefMethod {
    ZPEType call(ZPEMemberType owner, ZPEType[] arguments);
}
