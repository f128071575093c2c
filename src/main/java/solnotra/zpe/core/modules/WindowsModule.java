package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static Windows module, registered with every runtime.
 */
public class WindowsModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public WindowsModule() {
    }
}
