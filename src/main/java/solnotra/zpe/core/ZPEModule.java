package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A module: a named set of functions, variables and structures. A module declared in a script
 * runs its body once when it is met and is then reached as {@code Mod~fn()} and
 * {@code Mod~$var}. Modules written in Java offer native methods instead.
 */
public class ZPEModule extends ZPEEntity implements ZPEPropertyWrapper {

    private static final long serialVersionUID = 1L;

    /**
     * A method of a module written in Java.
     */
    public interface ZPEModuleMethod {
        ZPEType call(ZPEType[] arguments, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, IOException;
    }

    private String name;
    private ZPEFunction body = null;
    private final Map<String, ZPEModuleMethod> nativeMethods = new HashMap<>();

    /**
     * Constructs a module written in Java.
     */
    public ZPEModule() {
    }

    /**
     * Constructs a module from its declaration, runs its body and registers it with the runtime.
     *
     * @param runtime the runtime
     * @param name    the module name
     * @param code    the module body
     */
    public ZPEModule(ZPERuntimeEnvironment runtime, String name, IAST code) throws ExitHalt, BreakPointHalt {
        this.ownerRuntime = runtime;
        this.name = name;
        body = new ZPEFunction(runtime, name, code, true);
        body.parent = this;
        abstractStructureMap = body.abstractStructureMap;
        abstractRecordMap = body.abstractRecordMap;
        runtime.modules.put(name, this);
        body.run();
    }

    public ZPEFunction getFunction(String name) {
        return body == null ? null : body.functionMap.get(name);
    }

    @Override
    public ZPEType getVariable(String name) {
        ZPEVariable variable = getRawVariable(name);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }

    @Override
    public ZPEVariable getRawVariable(String name) {
        return body == null ? null : body.variableMap.get(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return getRawVariable(name) != null;
    }

    @Override
    public void setProperty(String name, ZPEType value) {
        setProperty(name, value, YASSByteCodes.TYPE_MIXED);
    }

    @Override
    public void setProperty(String name, ZPEType value, byte type) {
        if (body != null) {
            body.setProperty(name, value, type);
        }
    }

    @Override
    public void removeProperty(String name) {
        if (body != null) {
            body.variableMap.remove(name);
        }
    }

    @Override
    public ZPEPropertyWrapper getParent() {
        return null;
    }

    @Override
    public ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    public void setRuntime(ZPERuntimeEnvironment runtime) {
        this.ownerRuntime = runtime;
    }

    public ZPEType getStructure(String name, ZPEFunction scope) {
        return structureMap.get(name);
    }

    /**
     * Gets a structure that a Java module provides; the modules here provide none.
     */
    public ZPEType getNativeStructure(String name, ZPERuntimeEnvironment runtime, ZPEFunction scope) {
        return null;
    }

    public Map<String, ZPEModuleMethod> getNativeMethods() {
        return nativeMethods;
    }

    public static ZPEModuleMethod getMethod(ZPEModule module, String name) {
        return module.nativeMethods.get(name);
    }

    public static void addMethod(ZPEModule module, String name, ZPEModuleMethod method) {
        module.nativeMethods.put(name, method);
    }

    /**
     * Modules are shared, so a copy is the module itself.
     */
    @Override
    public ZPEType copyOfMe() {
        return this;
    }

    @Override
    public String toString() {
        return "MODULE: {" + name + "}";
    }
}
