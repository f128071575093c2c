package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEVariable;

/**
 * A value that holds named properties: a function's variables or an object's fields.
 */
public interface ZPEPropertyWrapper extends ZPEType {
    ZPEPropertyWrapper getParent();

    ZPERuntimeEnvironment getRuntime();

    ZPEType getVariable(String name);

    ZPEVariable getRawVariable(String name);

    boolean hasVariable(String name);

    void setProperty(String name, ZPEType value);

    void setProperty(String name, ZPEType value, byte type);

    void removeProperty(String name);
}
