/*
 * Represents a script function as both a definition and, through createInvocation, a fresh call
 * frame that shares the definition's code, parent, parameter names and return types. Names resolve
 * in a fixed order: frame locals, parameters (set, or taken lazily from the template), the parent
 * wrapper, the owning block scope, and then the runtime's globals. run pushes the frame on the
 * runtime call stack and walks the statement list through traverse. traverse handles return, goto,
 * break bubbling and debugger pauses, and assignVariable chooses the assignment target from the
 * shape of the AST node. Errors other than halts and script exceptions are printed, and run then
 * returns null.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.PluginSecurityException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPECoreType;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPERecord;
import solnotra.zpe.core.types.ZPEString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * A class used to represent the function - this does contain function code, but
 * is the means by which the function is invoked
 *
 *
 */
public class ZPEFunction extends ZPEEntity implements ZPEPropertyWrapper, Serializable {

    private static final long serialVersionUID = -850016119239300066L;
    /**
     * Enclosing property wrapper. It is the second tier of lookup in getVariable, setProperty and
     * removeProperty, and createInvocation copies it into each frame.
     */
    ZPEPropertyWrapper parent = null;
    int scope = 0;

    String name;
    /**
     * Frame locals. An entry here shadows a parameter of the same name in getVariable, and
     * collectDebugVariables lists it unless its scope is 1.
     */
    HashMap<String, ZPEVariable> variableMap = new HashMap<>();

    /* Map of the parameter variables for the function */
    Map<String, ZPEVariable> parameterMap = new HashMap<>();

 /* The template of the parameters - this is kept so the function cloner can create copies of the parameters */

    Map<String, ZPEVariable> parameterTemplateMap = null;
    /**
     * Parameter names in declaration order. Frames share this list by reference with their
     * definition, unlike getParameterIds, whose order comes from HashMap keys.
     */
    ArrayList<String> parameterNames = new ArrayList<>();

    /* A collection of child functions */
    Map<String, ZPEFunction> functionMap = new HashMap<>();

    /* The documentation associated with the function */
    Object documentation = null;

    /* The block scope that owns this function */
    ZPEBlockScope scopeOwner = null;

    /* The AST for this function */
    IAST code;

    /* The current return value */
    ZPEType currentReturnValue = null;

    /* Contains true once a return value has been produced */
    boolean mustReturn = false;

    /* The number of break bubbles to exit */
    int breakBubbles = 0;

    @Override
    public ZPEPropertyWrapper getParent() {
        return parent;
    }

    @Override
    public ZPERuntimeEnvironment getRuntime() {
        return ownerRuntime;
    }

    void setParent(ZPEPropertyWrapper newParent) {
        parent = newParent;
    }

    public ArrayList<String> getParameterNames() {
        return parameterNames;
    }

    /**
     * Untyped parameters are declared as TYPE_MIXED.
     */
    void addParameter(String id) throws ZPERuntimeException {
        addParameter(id, YASSByteCodes.TYPE_MIXED);
    }

    /**
     * Adding a parameter that already exists, here or in the template, is ignored, which keeps
     * parameterNames free of duplicates. An invocation shares parameterNames with its definition,
     * so a parameter it adds for itself stays out of that list.
     */
    public void addParameter(String id, byte type) throws ZPERuntimeException {
        if (!hasParameterDefinition(id)) {
            // The new parameter starts with a null value and scope 1.
            ZPEVariable variable = createGeneralVariable(id, null, 1, this, type);
            parameterMap.put(id, variable);
            if (parameterTemplateMap == null) {
                parameterNames.add(id);
            }
        }
    }

    /**
     * Stores an argument value in the frame, taking a copy of the template entry first when
     * needed. If the id is neither a parameter nor in the template, the value is dropped without
     * an error. A ClassCastException from a typed variable is printed rather than thrown, so the
     * caller carries on.
     */
    public void setParameter(String id, ZPEType value) throws ZPERuntimeException {
        try {
            ZPEVariable parameter = getOrCreateParameterVariable(id);
            if (parameter != null) {
                parameter.setValue(value);
            }
        } catch (java.lang.ClassCastException e) {
            // An empty name marks an anonymous function, because the no-name constructor sets name
            // to "".
            if (name.isEmpty()) {
                ZPE.printError("Incorrect type passed for parameter `" + id + "` in anonymous function");
            } else {
                ZPE.printError("Incorrect type passed for parameter `" + id + "` in function `" + name + "`");
            }
        }

    }

    private boolean hasParameterDefinition(String id) {
        // The && binds tighter than ||, so the template is only consulted when it exists.
        return parameterMap.containsKey(id) || parameterTemplateMap != null && parameterTemplateMap.containsKey(id);
    }

    /**
     * Creates the frame's own parameter from the template entry, copying its current value and
     * assigned type with scope 0, and caches it in parameterMap so the template is never written
     * to. Later calls hit the first lookup. Returns null when neither map knows the id.
     */
    private ZPEVariable getOrCreateParameterVariable(String id) throws ZPERuntimeException {
        ZPEVariable existing = parameterMap.get(id);
        if (existing != null) {
            return existing;
        }

        if (parameterTemplateMap != null) {
            ZPEVariable template = parameterTemplateMap.get(id);
            if (template != null) {
                ZPEVariable created = ZPEHelperFunctions.createTypedVariable(id, template.getValue(), 0, this, template.getAssignedType());
                parameterMap.put(id, created);
                return created;
            }
        }

        return null;
    }

    /**
     * A frame lists the template's keys because its own parameterMap holds only the parameters
     * touched so far.
     */
    ZPEList getParameterIds() {
        ZPEList output = new ZPEList();
        if (parameterTemplateMap != null) {
            output.addAll(parameterTemplateMap.keySet());
        } else {
            output.addAll(parameterMap.keySet());
        }
        return output;
    }

    @Override
    public String toString() {
        if (name.isEmpty()) {
            return "FUNCTION: {Anonymous}";
        }
        return "FUNCTION: {" + name + "}";
    }

    /**
     * Constructs an empty function.
     *
     * @param runtime
     */
    public ZPEFunction(ZPERuntimeEnvironment runtime) {
        // A function built this way has no code and counts as anonymous, so run would traverse the
        // null code and do nothing.
        name = "";
        code = null;
        isAnAnonymousFunction = true;
        this.ownerRuntime = runtime;
    }

    /**
     * Constructs a function with the name, AST and anonymous property.
     *
     * @param runtime
     * @param name
     * @param code
     * @param anonymous
     */
    ZPEFunction(ZPERuntimeEnvironment runtime, String name, IAST code, boolean anonymous) {
        // The anonymous flag decides in run whether the whole tree or only code.left is executed.
        this.name = name;
        this.code = code;
        this.isAnAnonymousFunction = anonymous;
        this.ownerRuntime = runtime;
    }

    @Override
    public boolean hasVariable(String id) {
        return variableMap.containsKey(id);
    }

    /**
     * Removes only the first match in the order local, parent, global; parameters and the block
     * scope are not searched. A local entry is destroyed as well, and a name found nowhere is
     * ignored.
     */
    @Override
    public void removeProperty(String propertyName) {
        //If variable exists locally
        ZPEVariable local = variableMap.remove(propertyName);
        if (local != null) {
            local.destroy();
        } //if variable exists in object that this class is part of, then
        else if (parent != null && parent.hasVariable(propertyName)) {
            parent.removeProperty(propertyName);
        } //if variable is global
        else if (ownerRuntime.globalVariableExists(propertyName)) {
            ownerRuntime.removeGlobalVariable(propertyName);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void setProperty(String propertyName, ZPEType value) throws ZPERuntimeException {
        setProperty(propertyName, value, YASSByteCodes.TYPE_MIXED);
    }

    /**
     * Writes go to the first place that already holds the name: a local, then a parameter, the
     * parent, and the globals. Only when none matches is a new local created with the given type.
     * The block scope is not searched here, so a name visible only through scopeOwner gets a new
     * local that shadows it.
     */
    @Override
    public void setProperty(String propertyName, ZPEType value, byte type) throws ZPERuntimeException {
        try {
            // The watch message prints only when both monitor fields are set, this function's name
            // equals the monitored one, and the property matches "$" plus the monitored variable.
            if (ownerRuntime.monitorFunction != null && ownerRuntime.monitorVar != null) {
                if (name.equals(ownerRuntime.monitorFunction)) {
                    if (propertyName.equals("$" + ownerRuntime.monitorVar)) {
                        System.out.println(ZPEHelperFunctions.setConsoleEffectToMagenta("<Watched variable `$" + ownerRuntime.monitorVar + "` in function `" + ownerRuntime.monitorFunction + "` has changed to " + value + ">"));
                    }
                }
            }
            //If variable exists locally
            ZPEVariable local = variableMap.get(propertyName);
            if (local != null) {
                local.setValue(value);
            } //If variable is a parameter
            else if (hasParameterDefinition(propertyName)) {
                // A parameter being assigned moves out of parameterMap into variableMap, typed TYPE_MIXED
                // regardless of the type argument. From then on the local entry shadows the
                // parameter and the template in getVariable.
                parameterMap.remove(propertyName);
                pushProperty(propertyName, createGeneralVariable(propertyName, value, 0, this, YASSByteCodes.TYPE_MIXED));
            }
            //if variable exists in object that this class is part of, then
            else if (parent != null && parent.hasVariable(propertyName)) {
                // hasVariable on the parent has just confirmed the entry, so getRawVariable
                // returns a variable here.
                parent.getRawVariable(propertyName)
                        .setValue(value);
            } //if variable is global
            else if (ownerRuntime.globalVariableExists(propertyName)) {
                // An existing global is updated through addGlobalVariable with the caller's type.
                ownerRuntime.addGlobalVariable(propertyName, value, 0, type);
            } else {
                pushProperty(propertyName, createGeneralVariable(propertyName, value, 0, this, type));
            }
        } catch (java.lang.ClassCastException e) {
            if (name.isEmpty()) {
                ZPE.printError("Incorrect type assigned to variable `" + propertyName + "` in anonymous function");
            } else {
                ZPE.printError("Incorrect type assigned to variable `" + propertyName + "` in function `" + name + "`");
            }

        }
    }

    /**
     * Only frame locals are looked at, not parameters, the parent or globals.
     */
    @Override
    public ZPEVariable getRawVariable(String propertyName) {
        return variableMap.get(propertyName);
    }

    void pushProperty(String propertyName, ZPEVariable variable) {
        variableMap.put(propertyName, variable);
    }

    /**
     * Retrieves the value from the variable with the given name
     *
     * @param propertyName the name of the variable required
     * @return ZPEType
     */
    @Override
    public ZPEType getVariable(String propertyName) {

        ZPEVariable local = variableMap.get(propertyName);
        if (local != null) {
            return local.getValue();
        }

        ZPEVariable parameter = parameterMap.get(propertyName);
        if (parameter != null) {
            return parameter.getValue();
        }

        // Reading a parameter that exists only in the template also creates the frame's copy, so
        // the template value is read through a frame-owned variable.
        if (parameterTemplateMap != null && parameterTemplateMap.containsKey(propertyName)) {
            try {
                parameter = getOrCreateParameterVariable(propertyName);
                if (parameter != null) {
                    return parameter.getValue();
                }
            } catch (ZPERuntimeException e) {
                // If the copy cannot be created, the name reads as undefined instead of failing.
                return ZPE.UNDEFINED;
            }

        }

        //Get the variable relative to the current position
        if (parent != null) {
            ZPEType parentValue = parent.getVariable(propertyName);

            // ZPE.UNDEFINED is compared by identity, so only that sentinel makes the lookup move
            // on to the block scope and then the globals.
            if (parentValue != ZPE.UNDEFINED) {
                return parentValue;
            }
        }

        if (scopeOwner != null) {
            ZPEType scopedValue = scopeOwner.getVariable(propertyName);
            if (scopedValue != ZPE.UNDEFINED) {
                return scopedValue;
            }
        }

        //in global variables
        if (ownerRuntime.globalVariableExists(propertyName)) {
            return ownerRuntime.getGlobalVariable(propertyName);
        }
        return ZPE.UNDEFINED;
    }

    /**
     * Accepted return types, shared by reference with every frame. The default accepts any value.
     */
    byte[] returnTypes = {YASSByteCodes.TYPE_MIXED};

    /**
     * Returns true on the first type that matches; an empty array would reject every non-null
     * return value.
     */
    private boolean isValidReturnType() {
        for (byte returnType : returnTypes) {
            if (ZPEHelperFunctions.checkType(currentReturnValue, returnType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the previous return state so a reused frame does not report an old value. A named
     * function runs only code.left, and when that is null it runs nothing and returns null.
     */
    public ZPEType run() throws ExitHalt, ZPERuntimeException, BreakPointHalt {

        try {
            mustReturn = false;
            currentReturnValue = null;

            ownerRuntime.pushToCallStack(this);

            if (isAnAnonymousFunction) {
                traverse(code);
            } else if (code.left != null) {
                traverse(code.left);
            }

            // The call stack is popped here only when traversal completes without throwing; the
            // generic Exception branch unwinds through printZPEStack.
            ownerRuntime.removeFromCallStack();
            // A null return value skips the type check. Otherwise it must match at least one entry
            // of returnTypes, which defaults to {TYPE_MIXED}.
            if (currentReturnValue != null) {
                if (!isValidReturnType()) {
                    YASSByteCodes byteCodes = new YASSByteCodes();
                    String msg = "Runtime exception occurred in '" + name + "' => \"" + "Incorrect data type " + byteCodes.symbolToString(ZPEHelperFunctions.getDataType(currentReturnValue)) + " returned.\"";
                    throw new UnacceptableTypeException(msg);
                }
            }
            return currentReturnValue;

        } catch (java.lang.ClassCastException e) {
            String msg = "Casting error";

            ZPE.log(e.getMessage());

            // Messages that contain "java" are hidden behind the generic text, and other messages
            // are appended to it.
            if (!e.getMessage().contains("java")) {
                msg = "Casting error: " + e.getMessage();
            }
            if (ZPEInstance.ERROR_LEVEL >= 3) {
                ZPE.printError("Java stack trace as follows:");
                e.printStackTrace();
            }

            ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");

        } catch (IndexOutOfBoundsException e) {

            String msg = "Index out of range";

            if (!e.getMessage().contains("java")) {
                msg = "Index out of range: " + e.getMessage();
            }
            ZPE.log(e.getMessage());

            ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");

            if (ZPEInstance.ERROR_LEVEL >= 3) {
                ZPE.printError("Java stack trace as follows:");
                e.printStackTrace();
            }

        } catch (ExitHalt e) {
            throw e;
        } catch (BreakPointHalt e) {
            throw e;
        } catch (ZPERuntimeException z) {
            throw z;
        } catch (StackOverflowError e) {
            String msg = "Stack overflow";
            ZPE.printError("Runtime exception occurred in '" + name + "' => \"" + msg + "\"");

            if (ZPEInstance.ERROR_LEVEL >= 3) {
                ZPE.printError("Java stack trace as follows:");
                e.printStackTrace();
            }
            throw e;
        } catch (PluginSecurityException p) {
            ZPE.printError(p.plugin + " attempted to use the " + p.className + " class which violates ZPE Sandbox Security.");
            return null;
        } catch (Exception e) {

            ZPE.log(e.getMessage());
            ZPE.printError("Runtime exception occurred in \"" + name + "\" => \"" + e.getMessage() + "\"");

            printZPEStack();

            if (ZPEInstance.ERROR_LEVEL >= 3) {
                ZPE.printError("Java stack trace as follows:");
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Walks the linked list of template parts held in node.value and evaluates each expression
     * part in the given function's scope. For example, the parts "x=", an expression giving 3, and
     * "!" build the string "x=3!".
     */
    static ZPEType evaluateTemplate(ZPEFunction function, IAST node) throws ExitHalt, BreakPointHalt, ZPEException {
        IAST current = (IAST) node.value;
        ZPERuntimeEnvironment runtime = function.ownerRuntime;

        StringBuilder output = new StringBuilder();

        while (current != null) {
            // Literal text parts are appended as-is, others are evaluated as expressions
            if (current.type == 8) {
                output.append(current.value);
            } else {
                output.append(runtime.evaluateExpression((IAST) current.value, function));
            }
            current = current.next;
        }

        return new ZPEString(output.toString());
    }

    /**
     * First works out the value from node.value, then picks the target from node.left and the
     * shape of node.middle. Checks run in order, so a typed declaration wins over an indexed,
     * record or property target.
     */
    void assignVariable(IAST node, boolean let) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        ZPEType value = null;
        IAST var = node.middle;

        Object rawValue = node.value;
        ZPERuntimeEnvironment runtime = getRuntime();

        // A raw Java string in the node becomes a script string without being evaluated.
        if (rawValue instanceof String) {
            value = new ZPEString((String) rawValue);
        } else if (rawValue instanceof IAST) {
            IAST innerNode = (IAST) rawValue;
            Object innerValue = innerNode.value;

            if (innerNode.type == -9
                    && innerValue instanceof IAST
                    && ((IAST) innerValue).type == 4) {
                // Core-type results are copied with copyOfMe unless the inner node is type 87, so
                // the target does not share the object with the expression that produced it.
                value = runtime.evaluateExpression(innerNode, this);
                if (value instanceof ZPECoreType && ((IAST) innerValue).type != 87) {
                    value = ((ZPECoreType) value).copyOfMe();
                }
            } else if (innerValue instanceof IAST && ((IAST) innerValue).type == -16) {
                // Template strings are built by evaluateTemplate instead of the general evaluator.
                value = ZPEFunction.evaluateTemplate(this, (IAST) innerValue);
            } else {
                value = runtime.evaluateExpression(innerNode, this);

                // A copy is skipped when either the inner node or its left child is type 87.
                if (value instanceof ZPECoreType
                        && innerValue instanceof IAST
                        && ((IAST) innerValue).type != 87
                        && ((IAST) innerValue).left != null
                        && ((IAST) innerValue).left.type != 87) {
                    value = ((ZPECoreType) value).copyOfMe();
                }
            }
        }

        /**
         * If typed variable
         */
        if (node.left != null && node.left.type == 62) {
            // The type-62 left node holds the formal type byte in its value and the declared type
            // name in its id.
            byte formalType = (Byte) node.left.value;
            // For formal type TYPE_OBJECT the object remembers the declared type name.
            if (formalType == YASSByteCodes.TYPE_OBJECT && value instanceof ZPEObject) {
                ((ZPEObject) value).fixedTypeName = node.left.id;
            }
            this.setProperty(var.id, value, formalType);
        } /**
         * If an indexed element is being assigned
         */
        else if (var.type == 88) {
            // This rewrites the shared AST node, so every later run of this statement sees type
            // 87.
            if (var.left.type == 4) {
                var.left.type = 87;
            }
            // The container and index are evaluated in this frame. setIndex returns the updated
            // container, which is then written back under the variable's name through the normal
            // setProperty chain.
            ZPEType current = runtime.evaluateExpression(var.left, this);
            ZPEType index = runtime.evaluateExpression((IAST) var.value, this);
            ZPEType output = ZPERuntimeEnvironment.setIndex(current, index, value);
            this.setProperty(var.id, output);
        } /**
         * If a record field is being assigned
         */
        else if (var.type == 111) {
            // A local is tried first, then the full lookup chain. The field is set in place on the
            // record found, and a value that is not a record is ignored.
            ZPEVariable raw = variableMap.get(var.id);
            ZPEType current = raw != null ? raw.getValue() : getVariable(var.id);
            if (current instanceof ZPERecord) {
                ZPERecord r = (ZPERecord) current;
                r.setField(var.left.id, value);
            }
        } /**
         * If an object property is being assigned
         */
        else if (var.type == 66) {
            Object current;
            // A type-70 base means the enclosing object from getParentObject rather than an
            // evaluated expression.
            if (var.middle.type == 70) {
                current = getParentObject();
            } else {
                current = runtime.evaluateExpression(var.middle, this);
            }
            if (!(current instanceof ZPEObject)) {
                throw new IncorrectDataTypeException("object or structure", "accessor evaluate");
            } else {
                ZPEObject obj = (ZPEObject) current;
                IAST access = (IAST) var.value;

                obj = obj.setInnerValue(access, value, this);
                // The object returned by setInnerValue is stored back under the accessor's base
                // name. The enclosing object (type 70) has no name to be stored under.
                if (var.middle.type != 70) {
                    this.setProperty(var.middle.id, obj);
                }
            }

        } //If multiple return array is created
        else if (value instanceof ZPEMultipleReturnArray) {

            // Only the first returned value is kept, so "return 1, 2" assigned to one variable
            // stores 1.
            value = ((ZPEMultipleReturnArray) value).elements.get(0);

            this.setProperty(var.id, value, YASSByteCodes.TYPE_MIXED);
        } //variable being created
        else if (var.scope == 1 || let) {

            // A declaration writes only to this frame, skipping parameter, parent and global
            // lookup. A new local gets scope 1, which keeps it out of the debugger listing.
            ZPEVariable existing = variableMap.get(var.id);
            if (existing != null) {
                existing.setValue(value);
            } else {
                pushProperty(var.id, createGeneralVariable(var.id, value, 1, this, YASSByteCodes.TYPE_MIXED));
            }
        } //variable being assigned
        else { //anything else
            // A plain assignment goes through setProperty, so it updates an existing local,
            // parameter, parent or global variable before creating a new one.
            this.setProperty(var.id, value, YASSByteCodes.TYPE_MIXED);

        }

    }

    /**
     * Prints the Java method names of the current thread's stack through ZPE.print.
     */
    void printStack() {
        for (StackTraceElement o : Thread.currentThread().getStackTrace()) {
            ZPE.print(o.getMethodName());
        }
    }

    /**
     * Prints the script call stack to standard error, most recent frame first, then pops until
     * this frame is off the stack.
     */
    void printZPEStack() {
        Stack<ZPEFunction> callStack = ownerRuntime.callStack;
        if (!callStack.empty()) {
            System.err.println("Call stack {" + this.hashCode() + "} as follows:");
        }

        for (int i = callStack.size() - 1; i >= 0; i--) {
            System.err.println(callStack.get(i));
        }

        // Only the failed frame leaves the stack; the callers carry on.
        while (callStack.contains(this)) {
            ownerRuntime.removeFromCallStack();
        }
    }

    /**
     * Incremented after each breakpoint answered through the debugger event path.
     */
    int breakPointID = 0;
    boolean mustContinue = false;

    /**
     * Evaluates the returned expressions, records the result and sets mustReturn so traverse stops
     * taking return statements. Several comma-separated expressions become a
     * ZPEMultipleReturnArray; "return $a, $b" yields two elements in source order.
     */
    private ZPEType handleReturn(IAST current) throws ZPEException, ExitHalt, BreakPointHalt {

        ZPERuntimeEnvironment runtime = ownerRuntime;

        if (current.left.next != null) {

            ZPEMultipleReturnArray arr = new ZPEMultipleReturnArray();

            IAST currentReturn = current.left;

            while (currentReturn != null) {

                ZPEType expr = runtime.LAME.evaluateExpressions(currentReturn);

                arr.elements.add(expr);

                currentReturn = currentReturn.next;
            }
            currentReturnValue = arr;
            mustReturn = true;
            return arr;

        } else {
            ZPEType value = runtime.LAME.evaluateExpressions(current.left);
            currentReturnValue = value;
            mustReturn = true;

            return value;
        }
    }

    /**
     * Turns on the runtime depth guard, then walks from this frame up through its parents until it
     * reaches a module or null. For each variable whose scope is not 1, it builds a map of id,
     * value text, type and owning function name or object id. Every wrapper in the chain must be a
     * ZPEObject or a ZPEFunction, because of the casts.
     */
    private ZPEMap collectDebugVariables() {
        ownerRuntime.DEPTH_GUARD_ON = true;
        ZPEMap variables = new ZPEMap();
        ZPEPropertyWrapper currentFunc = this;

        while (currentFunc != null) {
            HashMap<String, ZPEVariable> properties;
            if (currentFunc instanceof ZPEObject) {
                properties = ((ZPEObject) currentFunc).properties;
            } else {
                properties = ((ZPEFunction) currentFunc).variableMap;
            }

            for (ZPEVariable variable : properties.values()) {
                if (variable.scope != 1) {
                    ZPEMap var = new ZPEMap();
                    ZPEType variableValue = variable.getValue();

                    var.put(new ZPEString("id"), new ZPEString(variable.id));
                    if (variableValue != null) {
                        var.put("value", new ZPEString(variableValue.toString()));
                    }

                    var.put("type", new ZPEString("" + variable.type));

                    if (currentFunc instanceof ZPEFunction) {
                        var.put("function", new ZPEString(((ZPEFunction) currentFunc).name));
                    } else {
                        var.put("function", new ZPEString(((ZPEObject) currentFunc).getId()));
                    }

                    variables.put(new ZPEString(variable.id), var);
                }
            }

            if (currentFunc instanceof ZPEObject) {
                currentFunc = ((ZPEObject) currentFunc).parent;
            } else {
                currentFunc = ((ZPEFunction) currentFunc).parent;
            }
            if (currentFunc instanceof ZPEModule) {
                break;
            }
        }

        return variables;
    }

    /**
     * Without debugger events, a console prompt waits for Enter and then resumes. With events, any
     * answer other than 0, 1 or 2 leaves the state PAUSED, so traverse's loop asks the debugger
     * again.
     */
    private void handlePausedState() throws ExitHalt {
        ZPERuntimeEnvironment runtime = ownerRuntime;

        if (!ZPEInstance.USE_ZPE_EVENTS) {
            System.out.println("Breakpoint hit");
            HelperFunctions.waitForEnter();
            runtime.state = ZPERuntimeEnvironment.ExecutionState.RUNNING;
            return;
        }

        try {
            // 2 stops execution, 1 steps, 0 resumes
            int res = runtime.debugger.onBreakpoint(collectDebugVariables());
            if (res == 2) {
                runtime.state = ZPERuntimeEnvironment.ExecutionState.STOPPED;
                throw new ExitHalt(3);
            } else if (res == 1) {
                runtime.state = ZPERuntimeEnvironment.ExecutionState.STEP;
            } else if (res == 0) {
                runtime.state = ZPERuntimeEnvironment.ExecutionState.RUNNING;
            }
        } catch (Exception e) {
            // ExitHalt passes through unchanged so a stop request still ends execution; any other
            // failure is wrapped with the debugger's message.
            if (e instanceof ExitHalt) {
                throw (ExitHalt) e;
            }
            throw new ZPERuntimeException("The debugger's answer could not be read: " + e.getMessage());
        }

        breakPointID++;
    }

    /**
     * Runs each statement of the linked list in turn and returns the last statement's value, or
     * the return value when a return statement is reached. The debugger state is checked before
     * each ordinary statement, and the runtime's traverseAction hook runs after each one.
     */
    ZPEType traverse(IAST code) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST current = code;
        ZPEType last = null;
        ZPERuntimeEnvironment runtime = ownerRuntime;
        boolean jumped = false;

        while (current != null) {
            byte currentType = current.type;
            boolean nextJump = true;

            // A type -14 node pauses execution only while the runtime is debugging.
            if (runtime.isDebugging && currentType == -14) {
                runtime.state = ZPERuntimeEnvironment.ExecutionState.PAUSED;
            }

            // Once a return value exists, later return nodes are treated as ordinary statements.
            if (currentType == 84 && !mustReturn) {
                return handleReturn(current);
            }

            if (currentType == -18) {
                // Labels are looked up runtime-wide, and a pending break count is cleared before
                // the jump so it does not cut the statements after the label short.
                IAST target = runtime.labels.get(current.id);
                if (target == null) {
                    throw new ZPERuntimeException("Label reference " + current.id + " in goto does not exist");
                }
                mustBreak();
                current = target;
                nextJump = false;
                jumped = true;
            } else {
                // Loops because handlePausedState can leave the state PAUSED until a valid answer
                // arrives.
                while (runtime.state == ZPERuntimeEnvironment.ExecutionState.PAUSED) {
                    handlePausedState();
                }

                last = ZPERuntimeEnvironment.constructTraverse(current, this, runtime);
                // A break ends the statements after it at once; the loop then consumes it.
                if (breakBubbles > 0) {
                    return last;
                }
            }

            if (nextJump) {
                current = current.next;
            }

            if (runtime.traverseAction != null) {
                runtime.traverseAction.run();
            }

            // Step mode lets exactly one statement run before pausing again.
            if (runtime.isDebugging && runtime.state == ZPERuntimeEnvironment.ExecutionState.STEP) {
                runtime.state = ZPERuntimeEnvironment.ExecutionState.PAUSED;
            }
        }
        // After a goto the rest of the function ran on from the label, so the statements around
        // the goto must not run again.
        if (jumped) {
            mustReturn = true;
        }
        return last;
    }

    /**
     * Consumes a pending break. For example, breakBubbles of 2 makes this return true and reset
     * the count to 0; with 0 it returns false.
     */
    boolean mustBreak() {
        if (breakBubbles > 0) {
            breakBubbles = 0;
            return true;
        }
        return false;
    }

    /**
     * Per-instance cache of resolved functions. Only successful lookups are stored, so an unknown
     * id is resolved again on every call.
     */
    private final HashMap<String, ZPEFunction> resolvedFunctionCache = new HashMap<>();

    public ZPEFunction getFunction(String id) {
        ZPEFunction cached = resolvedFunctionCache.get(id);
        if (cached != null) {
            return cached;
        }

        ZPEFunction found = ZPERuntimeEnvironment.resolveFunctionUncached(this, id);
        if (found != null) {
            resolvedFunctionCache.put(id, found);
        }
        return found;
    }

    /**
     * Clearing the whole cache keeps a newly added definition from being hidden by an earlier
     * resolution.
     */
    public void putFunction(String id, ZPEFunction function) {
        functionMap.put(id, function);
        resolvedFunctionCache.clear();
    }

    /**
     * Builds a fresh call frame from this definition. The frame shares returnTypes, parameterNames
     * and parent with the definition. It gets empty parameter and variable maps, and this
     * definition's parameterMap becomes its template (a frame copied again passes on its own
     * template), so argument values set on the frame do not leak back into the definition.
     * Capacity example: 6 parameters gives max(4, 6 + 3) = 9, and no parameters gives 4.
     */
    public ZPEFunction createInvocation() throws ZPERuntimeException {
        // The frame counts as anonymous exactly when the name is empty. It starts with its own
        // empty functionMap and function cache.
        ZPEFunction call = new ZPEFunction(ownerRuntime, name, code, name.isEmpty());

        call.returnTypes = returnTypes;
        call.parent = parent;
        call.parameterNames = parameterNames;
        call.acceptInfiniteParams = acceptInfiniteParams;

        call.parameterMap = new HashMap<>(Math.max(4, parameterMap.size() + (parameterMap.size() >> 1)));
        call.parameterTemplateMap = parameterTemplateMap != null ? parameterTemplateMap : parameterMap;
        call.variableMap = new HashMap<>(8);
        return call;
    }

    /**
     * Copying a function gives a new call frame of the same definition, not a deep copy of its
     * state.
     */
    @Override
    public ZPEType copyOfMe() {
        return createInvocation();
    }

    /* Contains true to say if the function is an anonymous one */
    boolean isAnAnonymousFunction;

    /**
     * Copied into each frame by createInvocation.
     */
    boolean acceptInfiniteParams = false;
}
