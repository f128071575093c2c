package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static command line module, registered with every runtime.
 */
public class CLIModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public CLIModule() {
    }
}
