package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An object: named properties, some of which hold its functions. Scripts reach its members with
 * an accessor ({@code $obj->$prop}, {@code $obj->fn()}); objects are shared by reference.
 */
public class ZPEObject extends ZPEEntity implements ZPEPropertyWrapper, Iterable<ZPEType> {

    private static final long serialVersionUID = 1L;

    /**
     * The name of the function run by {@link #construct}
     */
    public static final String CONSTRUCTOR = "_construct";

    public HashMap<String, ZPEVariable> properties = new HashMap<>();
    public ZPEPropertyWrapper parent;
    public boolean anonymous = false;
    public String fixedTypeName = null;
    private String id;
    private ZPEType returnValue = null;

    public ZPEObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent, String id) {
        this.ownerRuntime = runtime;
        this.parent = parent;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRuntime(ZPERuntimeEnvironment runtime) {
        this.ownerRuntime = runtime;
    }

    @Override
    public ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    @Override
    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    @Override
    public ZPEType getVariable(String name) {
        ZPEVariable variable = properties.get(name);
        return variable == null ? ZPE.UNDEFINED : variable.getValue();
    }

    @Override
    public ZPEVariable getRawVariable(String name) {
        return properties.get(name);
    }

    @Override
    public boolean hasVariable(String name) {
        return properties.containsKey(name);
    }

    @Override
    public void setProperty(String name, ZPEType value) {
        setProperty(name, value, YASSByteCodes.TYPE_MIXED);
    }

    @Override
    public void setProperty(String name, ZPEType value, byte type) {
        setProperty(name, value, (byte) 0, type);
    }

    public void setProperty(String name, ZPEType value, byte access, byte type) {
        ZPEVariable existing = properties.get(name);
        if (existing != null) {
            existing.setValue(value);
        } else {
            properties.put(name, createGeneralVariable(name, value, access, this, type));
        }
    }

    @Override
    public void removeProperty(String name) {
        properties.remove(name);
    }

    /**
     * Gets one of the object's functions.
     *
     * @param name the function name
     * @return the function, or null if the object has none of that name
     */
    public ZPEFunction getFunction(String name) {
        ZPEType value = getVariable(name);
        return value instanceof ZPEFunction ? (ZPEFunction) value : null;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /**
     * Runs the object's constructor function, if it has one, with the arguments of a new
     * expression.
     */
    public void construct(IAST arguments) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEFunction constructor = getFunction(CONSTRUCTOR);
        if (constructor != null) {
            ownerRuntime.runFunction(constructor.createInvocation(), ownerRuntime.generateArguments(arguments));
        }
    }

    public boolean hasInnerValue(IAST accessor, ZPEFunction scope) {
        return properties.containsKey(memberName(accessor));
    }

    private static String memberName(IAST accessor) {
        return accessor.type == 88 ? accessor.left.id : accessor.id;
    }

    /**
     * Reads a member: a property ({@code ->$name}), an element of a property ({@code ->$name[i]})
     * or the result of calling a function ({@code ->fn(args)}).
     *
     * @return this object, holding the value in {@link #getReturnValue()}
     */
    public ZPEObject getInnerValue(IAST accessor, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (accessor.type == 3) {
            ZPEFunction f = getFunction(accessor.id);
            if (f == null) {
                ZPE.printWarning("No such function `" + accessor.id + "` in object " + id + ".");
                returnValue = ZPE.UNDEFINED;
            } else {
                returnValue = ownerRuntime.runFunction(f.createInvocation(), ownerRuntime.generateArguments((IAST) accessor.value));
            }
        } else if (accessor.type == 88) {
            returnValue = ZPERuntimeEnvironment.getIndex(getVariable(accessor.left.id), ownerRuntime.evaluateExpression((IAST) accessor.value, scope));
        } else {
            returnValue = getVariable(accessor.id);
        }
        return this;
    }

    /**
     * Sets a property ({@code ->$name}) or an element of a property ({@code ->$name[i]}).
     *
     * @return this object
     */
    public ZPEObject setInnerValue(IAST accessor, ZPEType value, ZPEFunction scope) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (accessor.type == 88) {
            ZPERuntimeEnvironment.setIndex(getVariable(accessor.left.id), ownerRuntime.evaluateExpression((IAST) accessor.value, scope), value);
        } else {
            setProperty(accessor.id, value);
        }
        return this;
    }

    public ZPEType getReturnValue() {
        return returnValue;
    }

    /**
     * Objects are shared, so a copy is the object itself.
     */
    @Override
    public ZPEType copyOfMe() {
        return this;
    }

    /**
     * Iterates the names of the properties that are not functions.
     */
    @Override
    public Iterator<ZPEType> iterator() {
        List<ZPEType> names = new ArrayList<>();
        for (Map.Entry<String, ZPEVariable> e : properties.entrySet()) {
            if (!(e.getValue().getValue() instanceof ZPEFunction)) {
                names.add(new ZPEString(e.getKey()));
            }
        }
        return names.iterator();
    }

    @Override
    public String toString() {
        return "OBJECT: {" + id + "}";
    }
}
