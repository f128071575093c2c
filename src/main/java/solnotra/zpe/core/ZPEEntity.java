package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Something that owns declarations: a function, an object or a module. It holds the structures
 * and records declared in it and builds objects and records from them.
 */
public abstract class ZPEEntity implements ZPECoreType, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The runtime this entity belongs to
     */
    transient ZPERuntimeEnvironment ownerRuntime;

    /**
     * Structures declared in this entity
     */
    public Map<String, AbstractStructure> abstractStructureMap = new HashMap<>();
    /**
     * Records declared in this entity
     */
    public Map<String, AbstractRecord> abstractRecordMap = new HashMap<>();
    /**
     * Ready-made structures, such as imported libraries
     */
    public Map<String, ZPEStructure> structureMap = new HashMap<>();

    ZPEVariable createGeneralVariable(String id, ZPEType value, int scope, ZPEPropertyWrapper owner, byte type) {
        return new ZPEVariable(id, value, scope, owner, type);
    }

    /**
     * Gets the nearest object this entity belongs to, walking out through its parents.
     *
     * @return the object, or null if there is none
     */
    public ZPEType getParentObject() {
        Object current = this;
        while (current instanceof ZPEPropertyWrapper) {
            if (current instanceof ZPEObject) {
                return (ZPEObject) current;
            }
            current = ((ZPEPropertyWrapper) current).getParent();
        }
        return null;
    }

    /**
     * Finds a structure declaration here, in the enclosing entities or in the global function.
     *
     * @param name the structure name
     * @return the declaration, or null
     */
    public AbstractStructure getAbstractStructure(String name) {
        Object current = this;
        AbstractStructure found = null;
        while (found == null && current instanceof ZPEEntity) {
            found = ((ZPEEntity) current).abstractStructureMap.get(name);
            current = current instanceof ZPEPropertyWrapper ? ((ZPEPropertyWrapper) current).getParent() : null;
        }
        if (found == null && ownerRuntime != null) {
            found = ownerRuntime.globalFunction.abstractStructureMap.get(name);
        }
        if (found != null && found.runtime == null) {
            found.runtime = ownerRuntime;
        }
        return found;
    }

    public boolean hasRecord(String name) {
        return abstractRecordMap.containsKey(name);
    }

    public boolean hasStructure(String name) {
        return abstractStructureMap.containsKey(name) || structureMap.containsKey(name);
    }

    /**
     * Makes a record from its declaration here. The arguments of the new expression fill the fields
     * in order; fields left out keep their default values.
     */
    public ZPEType generateRecord(IAST node, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        AbstractRecord declaration = abstractRecordMap.get(node.id);
        ZPERecord record = new ZPERecord(node.id);
        ZPEType[] arguments = scope.ownerRuntime.generateArguments((IAST) node.value);
        int position = 0;
        for (IAST field = declaration.code; field != null; field = field.next) {
            String name = field.middle != null ? field.middle.id : field.id;
            ZPEType value = position < arguments.length ? arguments[position] : evaluateDeclaredValue(field, scope);
            record.setField(name, value);
            position++;
        }
        return record;
    }

    public ZPEType generateStructure(IAST node, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (structureMap.containsKey(node.id)) {
            return structureMap.get(node.id);
        }
        return buildStructure(abstractStructureMap.get(node.id), scope.ownerRuntime, scope, this);
    }

    public ZPEType generateStructure(IAST node, ZPEModule scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (structureMap.containsKey(node.id)) {
            return structureMap.get(node.id);
        }
        return buildStructure(abstractStructureMap.get(node.id), scope.ownerRuntime, scope.ownerRuntime.getCurrentFunction(), this);
    }

    /**
     * Makes an object from a structure declared in a module.
     */
    public static ZPEType abstractModelToObject(String name, ZPEFunction scope, ZPEModule module) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return buildStructure(module.abstractStructureMap.get(name), module.ownerRuntime, scope, module);
    }

    /**
     * Builds an object from a structure declaration: the fields and functions of the structure
     * it inherits from come first, then its own.
     */
    private static ZPEStructure buildStructure(AbstractStructure declaration, ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, ZPEEntity lookup) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEStructure object = new ZPEStructure(runtime, parent, declaration.name);
        fillStructure(object, declaration, lookup, runtime);
        return object;
    }

    private static void fillStructure(ZPEStructure object, AbstractStructure declaration, ZPEEntity lookup, ZPERuntimeEnvironment runtime) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (declaration.inheritsFrom != null && !declaration.inheritsFrom.isEmpty()) {
            AbstractStructure inherited = lookup.getAbstractStructure(declaration.inheritsFrom);
            if (inherited == null) {
                ZPE.printWarning("Structure " + declaration.inheritsFrom + " not found.");
            } else {
                fillStructure(object, inherited, lookup, runtime);
            }
        }
        ZPEFunction scope = runtime.getCurrentFunction();
        for (IAST node = declaration.code; node != null; node = node.next) {
            if (node.type == 12 || node.type == 112) {
                ZPEFunction f = runtime.astToFunction(node);
                f.parent = object;
                object.setProperty(node.id, f);
            } else if (node.type == 16) {
                byte type = node.left != null && node.left.type == 62 ? (Byte) node.left.value : YASSByteCodes.TYPE_MIXED;
                object.setProperty(node.middle.id, evaluateDeclaredValue(node, scope), (byte) 0, type);
            }
        }
    }

    /**
     * Evaluates the value of a field declaration, or gives undefined if it has none.
     */
    private static ZPEType evaluateDeclaredValue(IAST declaration, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (declaration.value instanceof String) {
            return new ZPEString((String) declaration.value);
        } else if (declaration.value instanceof IAST) {
            return scope.ownerRuntime.evaluateExpression((IAST) declaration.value, scope);
        }
        return ZPE.UNDEFINED;
    }
}
