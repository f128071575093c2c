/*
 * Checked exception naming a plug-in and the forbidden class it used, given both in the message
 * "plugin used class" and as public fields.
 */
package solnotra.zpe.core.exceptions;

import solnotra.zpe.core.interfaces.ZPEException;

/**
 * A plug-in used a class that the sandbox forbids.
 */
public class PluginSecurityException extends ZPEException {

    private static final long serialVersionUID = 1L;

    public String plugin;
    public String className;

    public PluginSecurityException(String plugin, String className) {
        super(plugin + " used " + className);
        this.plugin = plugin;
        this.className = className;
    }
}
