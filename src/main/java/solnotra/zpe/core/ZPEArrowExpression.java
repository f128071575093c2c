package solnotra.zpe.core;

/**
 * An arrow function given as an argument ({@code $x => $x * 2}): a function of one parameter
 * that sees the variables of the function it was written in.
 */
public class ZPEArrowExpression extends ZPEFunction {

    private static final long serialVersionUID = 1L;

    public ZPEArrowExpression(ZPERuntimeEnvironment runtime, IAST body, IAST node) {
        super(runtime);
        code = body;
        parent = runtime.getCurrentFunction();
        addParameter(node.id);
    }
}
