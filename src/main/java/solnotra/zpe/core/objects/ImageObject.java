/*
 * Built-in Image object: a structure made with the given runtime and parent and fixed id "Image",
 * adding no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in Image object.
 */
public class ImageObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public ImageObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "Image");
    }
}
