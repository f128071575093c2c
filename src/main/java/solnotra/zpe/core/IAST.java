package solnotra.zpe.core;

import java.io.Serializable;

/**
 * A node of the abstract syntax tree produced by the {@link YASSCompiler} and
 * walked by the runtime. Statements are chained through {@link #next}.
 */
public class IAST implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The node type
     */
    public byte type;
    /**
     * The identifier of the node (variable or function name)
     */
    public String id;
    /**
     * The payload of the node: a child node, a literal or a map of labels
     */
    public Object value;
    /**
     * The scope of a declaration
     */
    public int scope;
    /**
     * The declared return types of a function, or null
     */
    public byte[] returnTypes;
    public IAST left;
    public IAST middle;
    public IAST next;

    public IAST() {
    }

    public IAST(byte type) {
        this.type = type;
    }

    /**
     * Gets the last node of the chain that starts at the given node
     *
     * @param start the first node
     * @return the last node reached through next
     */
    public static IAST getLast(IAST start) {
        IAST current = start;
        while (current.next != null) {
            current = current.next;
        }
        return current;
    }

    @Override
    public String toString() {
        return "IAST{type=" + type + (id != null ? ", id=" + id : "") + (value != null && !(value instanceof IAST) ? ", value=" + value : "") + "}";
    }
}
