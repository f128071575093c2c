package solnotra.zpe.core.interfaces;

/**
 * A value that is copied when it is read from a variable.
 */
public interface ZPECoreType extends ZPEType {
    ZPEType copyOfMe();
}
