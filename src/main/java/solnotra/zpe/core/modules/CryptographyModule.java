package solnotra.zpe.core.modules;

import solnotra.zpe.core.ZPEModule;

/**
 * The static cryptography module, registered with every runtime.
 */
public class CryptographyModule extends ZPEModule {

    private static final long serialVersionUID = 1L;

    public CryptographyModule() {
    }
}
