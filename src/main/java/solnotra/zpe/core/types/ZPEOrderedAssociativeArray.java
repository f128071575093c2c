package solnotra.zpe.core.types;

/**
 * A map that keeps its keys in the order they were added.
 */
public class ZPEOrderedAssociativeArray extends ZPEMap {

    private static final long serialVersionUID = 1L;
}
