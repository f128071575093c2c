/*
 * STAND-IN, not a real transpiler: transpilers are plug-ins from outside this product. This plain
 * one walks the program's tree and writes it out as an outline of a class: each function it
 * declares with its parameters, and each statement it meets by its node type.
 *
 * Usage: java -jar target/zpe.jar --transpile solnotra.zpe.stubs.OutlineTranspiler FILE.yas [CLASS_NAME]
 */
package solnotra.zpe.stubs;

import solnotra.zpe.core.IAST;
import solnotra.zpe.core.interfaces.ZPESyntaxTranspiler;

/**
 * Writes a program's functions and statements as an outline.
 */
public class OutlineTranspiler implements ZPESyntaxTranspiler {

    @Override
    public String transpile(IAST program, String className) {
        StringBuilder out = new StringBuilder("class " + className + " {\n");
        write(program, "    ", out);
        return out.append("}").toString();
    }

    private static void write(IAST node, String indent, StringBuilder out) {
        for (; node != null; node = node.next) {
            if (node.type == 12) {
                StringBuilder parameters = new StringBuilder();
                for (IAST p = node.value instanceof IAST ? (IAST) node.value : null; p != null; p = p.next) {
                    parameters.append(parameters.length() == 0 ? "" : ", ").append(p.id != null ? p.id : p.left.id);
                }
                out.append(indent).append("function ").append(node.id).append("(").append(parameters).append(") {\n");
                write(node.left, indent + "    ", out);
                out.append(indent).append("}\n");
            } else {
                out.append(indent).append("statement ").append(node.type).append(node.id != null ? " " + node.id : "").append("\n");
            }
        }
    }
}
