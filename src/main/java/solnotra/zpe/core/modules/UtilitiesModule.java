package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static utility module, registered with every runtime.
 */
public class UtilitiesModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public UtilitiesModule() {
    }
}
