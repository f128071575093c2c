package solnotra.zpe.core.interfaces;

/**
 * A value whose elements can be read by position.
 */
public interface ZPEIndexableElement {
    Object getIndex(Object position);
}
