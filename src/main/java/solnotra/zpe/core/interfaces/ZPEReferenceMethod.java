package solnotra.zpe.core.interfaces;

/**
 * Marks a class that holds the static MainMethod of a reference method.
 */
public interface ZPEReferenceMethod {
}
