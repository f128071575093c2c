package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static system module, registered with every runtime.
 */
public class SystemModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public SystemModule() {
    }
}
