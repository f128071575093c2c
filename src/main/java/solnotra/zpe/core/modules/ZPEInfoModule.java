package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static runtime information module, registered with every runtime.
 */
public class ZPEInfoModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public ZPEInfoModule() {
    }
}
