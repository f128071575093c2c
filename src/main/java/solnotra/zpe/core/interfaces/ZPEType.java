package solnotra.zpe.core.interfaces;

/**
 * Every value a YASS program works with is a ZPEType.
 */
public interface ZPEType {
}
