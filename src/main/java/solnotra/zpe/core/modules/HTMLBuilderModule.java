package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static HTML building module, registered with every runtime.
 */
public class HTMLBuilderModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public HTMLBuilderModule() {
    }
}
