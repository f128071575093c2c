/*
 * Built-in ChatGPT object: a structure made with the given runtime and parent and the fixed id
 * "ChatGPT", with no members of its own.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;

/**
 * The built-in ChatGPT object.
 */
public class ChatGPTObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;

    public ChatGPTObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "ChatGPT");
    }
}
