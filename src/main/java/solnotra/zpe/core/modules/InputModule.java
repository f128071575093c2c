package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static input module, registered with every runtime.
 */
public class InputModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public InputModule() {
    }
}
