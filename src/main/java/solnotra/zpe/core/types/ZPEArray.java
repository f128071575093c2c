package solnotra.zpe.core.types;

import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * A list made of a number of copies of one value.
 */
public class ZPEArray extends ZPEList {

    private static final long serialVersionUID = 1L;

    /**
     * @param base  the value every element starts as, or null for undefined elements
     * @param count the number of elements
     */
    public ZPEArray(ZPEType base, long count) {
        for (long i = 0; i < count; i++) {
            if (base == null) {
                add(ZPE.UNDEFINED);
            } else {
                add(base instanceof ZPECoreType ? ((ZPECoreType) base).copyOfMe() : base);
            }
        }
    }
}
