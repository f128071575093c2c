package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static mathematics module, registered with every runtime.
 */
public class MathModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public MathModule() {
    }
}
