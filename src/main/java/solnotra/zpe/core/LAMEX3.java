/*
 * Evaluates trees of IAST nodes for the ZPE runtime. The public evaluateExpressions entry
 * dispatches on each node's numeric type code. Some nodes go to the runtime; concatenation, logic
 * and arithmetic are worked out here, and a trailing ternary or alternative-value operator is then
 * applied. Each top-level call builds one EvalContext holding the current function and two
 * identity-keyed caches, so results of side-effect-free subtrees are reused only within that call.
 * Logic flows through evaluateLogic into comparisons and short-circuit joins. Arithmetic flows
 * through evaluateMathematics, getSingleValue and evaluateMath, with operands coerced by toNumber.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.InternalException;
import solnotra.zpe.core.exceptions.UnacceptableTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.Undefined;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.IdentityHashMap;

/**
 * LAMEX 3
 */
class LAMEX3 {

    /**
     * The LAMEX version.
     */
    public static String VERSION = "X3";

    /**
     * Receives every delegated evaluation: plain expressions, nodes, function calls and count
     * actions.
     */
    private final ZPERuntimeEnvironment runtime;

    /**
     * Constructs a new LAMEX instance.
     *
     * @param runtime a reference to the runtime environment.
     */
    public LAMEX3(ZPERuntimeEnvironment runtime) {
        this.runtime = runtime;
    }

    /**
     * Per-call state. cache holds the value computed for each pure node, including a null result,
     * and pureCache memoises the purity check. Both maps compare keys by reference, so two
     * structurally equal nodes at different places in the tree are cached separately.
     */
    private static final class EvalContext {
        private final ZPEFunction fn;
        private final IdentityHashMap<IAST, ZPEType> cache = new IdentityHashMap<>();
        private final IdentityHashMap<IAST, Boolean> pureCache = new IdentityHashMap<>();

        private EvalContext(ZPEFunction fn) {
            this.fn = fn;
        }
    }

    /**
     * Codes that eval understands: 55 adds, 56 multiplies, 57 subtracts, 58 divides, 59 takes the
     * remainder and 60 raises to a power. Code 57 is also accepted by isValue.
     */
    private static boolean isMathsOperator(int type) {
        return type == 55 || type == 57 || type == 56
                || type == 58 || type == 59 || type == 60;
    }

    /**
     * Value-like codes. evaluateBranch sends these through the cached expression path instead of
     * the function's traverse.
     */
    private static boolean isValue(int type) {
        return type == 57 || type == -4
                || (type >= 4 && type <= 8);
    }

    /**
     * Codes 34 to 41 are handled by evaluateComparison. 34 and 35 are loose equality and its
     * negation, 40 and 41 are exact equality and its negation, and 36 to 39 are orderings.
     */
    private static boolean isComparison(int type) {
        return type >= 34 && type <= 41;
    }

    /**
     * evaluateLogic treats 42 as a short-circuit AND and 43 as a short-circuit OR.
     */
    private static boolean isLogicalJoin(int type) {
        return type == 42 || type == 43;
    }

    /**
     * Codes 44 to 47 change a numeric variable through modifyValue, which also makes any node
     * carrying them impure.
     */
    private static boolean isValueAssignSymbol(int type) {
        return type >= 44 && type <= 47;
    }

    /**
     * A type-18 node counts as logical only when the node it wraps is a comparison or a logical
     * join. innerType is -1 for any other outer type.
     */
    private boolean isLogical(byte type, byte innerType) {
        return isLogicalJoin(type) || isComparison(type)
                || (type == 18 && (isLogicalJoin(innerType) || isComparison(innerType)));
    }

    /**
     * Follows type-18 wrappers whose value is another node and returns the innermost non-wrapper
     * node. It returns null for null input or when the last wrapper holds no node; for example 18
     * -> 18 -> 55 yields the 55 node, while an 18 holding a literal yields null.
     */
    private IAST unwrapBrackets(IAST node) {
        while (node != null && node.type == 18 && node.value instanceof IAST) {
            node = (IAST) node.value;
        }
        return node != null && node.type == 18 ? null : node;
    }

    /**
     * An absent node counts as pure, so missing children do not make their parent impure.
     */
    private boolean isPureNode(IAST node, EvalContext ctx) {
        if (node == null) {
            return true;
        }
        Boolean cached = ctx.pureCache.get(node);
        if (cached != null) {
            return cached;
        }
        boolean pure = calculatePureNode(node, ctx);
        ctx.pureCache.put(node, pure);
        return pure;
    }

    /**
     * A node is pure only when its own type is not in the list below and every child reachable
     * through left, middle, next or a node stored in value is pure. One call or variable change
     * anywhere beneath therefore disables caching for the whole subtree.
     */
    private boolean calculatePureNode(IAST node, EvalContext ctx) {
        switch (node.type) {
            // These node types are never treated as pure
            case 3:
            case 12:
            case 44:
            case 45:
            case 46:
            case 47:
            case 66:
            case 67:
            case 88:
                return false;
            default:
                return (node.left == null || isPureNode(node.left, ctx))
                        && (node.middle == null || isPureNode(node.middle, ctx))
                        && (node.next == null || isPureNode(node.next, ctx))
                        && (!(node.value instanceof IAST) || isPureNode((IAST) node.value, ctx));
        }
    }

    /**
     * Always goes to the runtime with no caching; used for node types whose result may change
     * between evaluations.
     */
    private ZPEType evalExpr(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return runtime.evaluateExpression(expr, ctx.fn);
    }

    /**
     * Pure nodes are evaluated once per context and answered from the cache afterwards. The
     * containsKey check lets a stored null count as a hit rather than trigger another evaluation.
     * Impure nodes are evaluated every time. This relies on pure subtrees giving the same value
     * for the whole lifetime of the context.
     */
    private ZPEType evalExprCached(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }

        boolean pure = isPureNode(expr, ctx);
        if (pure) {
            ZPEType cached = ctx.cache.get(expr);
            if (cached != null || ctx.cache.containsKey(expr)) {
                return cached;
            }
        }

        ZPEType value = runtime.evaluateExpression(expr, ctx.fn);
        if (pure) {
            ctx.cache.put(expr, value);
        }
        return value;
    }

    /**
     * Evaluates through the runtime without passing the context's function.
     */
    private ZPEType evalNode(IAST expr) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return runtime.evaluateNode(expr);
    }

    /**
     * Branches that are not plain values are run by the current function's traverse.
     */
    private ZPEType traverse(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        return ctx.fn.traverse(expr);
    }

    /**
     * A trailing operator hangs off expr.left: type 73 selects a ternary and type 96 an
     * alternative value. Any other left node leaves the value unchanged.
     */
    private ZPEType applyPostExpressionOperators(IAST expr, ZPEType value, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr.left != null) {
            if (expr.left.type == 73) {
                return evaluateTernary(expr, value, ctx);
            }
            if (expr.left.type == 96) {
                return evaluateAltValue(expr, value, ctx);
            }
        }
        return value;
    }

    private ZPEType evaluateTernary(IAST expr, ZPEType value, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The ternary keeps its true branch in left.left and its false branch in left.middle. Only
        // the chosen branch is evaluated.
        IAST trueBranch = expr.left.left;
        IAST falseBranch = expr.left.middle;
        if (ZPEHelperFunctions.ToBoolean(value)) {
            return evaluateBranch(trueBranch, ctx);
        }
        return evaluateBranch(falseBranch, ctx);
    }

    private ZPEType evaluateAltValue(IAST expr, ZPEType value, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // The fallback runs only when the value is null or Undefined, so a false or zero result is
        // kept as it is.
        if (value != null && !(value instanceof Undefined)) {
            return value;
        }
        return evaluateBranch(expr.left.left, ctx);
    }

    private ZPEType evaluateBranch(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }
        if (isValue(expr.type)) {
            return evalExprCached(expr, ctx);
        }
        return traverse(expr, ctx);
    }

    /**
     * Wraps raw Java Number, Boolean and String literals. Any other object yields null, which the
     * caller passes on as an absent value.
     */
    private ZPEType evaluateLiteralObject(Object value) {
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        }

        if (value instanceof Boolean) {
            return new ZPEBoolean((Boolean) value);
        }

        if (value instanceof String) {
            return new ZPEString((String) value);
        }

        return null;
    }

    /**
     * A fresh context per call means cached values never carry over into a later top-level
     * evaluation.
     */
    public ZPEType evaluateExpressions(IAST expr) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        EvalContext ctx = new EvalContext(runtime.getCurrentFunction());
        return evaluateExpressions(expr, ctx);
    }

    private ZPEType evaluateExpressions(IAST expr, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (expr == null) {
            return null;
        }

        // Set only for type-18 wrappers, so that isLogical can see a comparison or join hidden
        // inside brackets.
        byte innerType = -1;

        // These node types are resolved directly, before the value-based dispatch below.
        switch (expr.type) {
            case -16:
                return ZPEFunction.evaluateTemplate(ctx.fn, expr);
            case 3:
                return evalNode(expr);
            case 4:
            case 87:
                return evalExprCached(expr, ctx);
            case 66:
                return evalExpr(expr, ctx);
            case 70:
                return ctx.fn.getParent();
            // Builds an anonymous function with one parameter named by expr.id and the body stored
            // in expr.value, then runs it at once and returns whatever run produces.
            case 83: {
                ZPEFunction f = new ZPEFunction(runtime);
                f.isAnAnonymousFunction = true;
                f.parameterNames.add(expr.id);
                f.code = (IAST) expr.value;
                return f.run();
            }
            case 88: {
                IAST leftNode = expr.left;
                IAST indexNode = (IAST) expr.value;
                ZPEType value = evalExpr(leftNode, ctx);
                ZPEType index = evalExprCached(indexNode, ctx);
                // A failed index lookup prints a warning and yields null instead of propagating.
                try {
                    return ZPERuntimeEnvironment.getIndex(value, index);
                } catch (UnacceptableTypeException e) {
                    ZPE.printWarning(e.getMessage());
                    return null;
                }
            }
            case 95:
                return new ZPENumber(runtime.countAction(expr));
            default:
                break;
        }

        if (expr.value == null) {
            return applyPostExpressionOperators(expr, null, ctx);
        }

        if (!(expr.value instanceof IAST)) {
            return applyPostExpressionOperators(expr, evaluateLiteralObject(expr.value), ctx);
        }

        // Brackets are stripped first; a wrapper with nothing inside passes null to the
        // post-expression operators.
        IAST valueNode = unwrapBrackets((IAST) expr.value);
        if (expr.type == 18 && valueNode != null) {
            innerType = valueNode.type;
        }

        if (valueNode == null) {
            return applyPostExpressionOperators(expr, null, ctx);
        }

        // Types 67 and 12 always go to the runtime uncached, because the purity check already
        // rejects them.
        if (valueNode.type == 67 || valueNode.type == 12) {
            return applyPostExpressionOperators(expr, evalExpr(valueNode, ctx), ctx);
        }

        // Without a left operand the node is a single operand rather than an operator, so it is
        // evaluated directly.
        if (valueNode.left == null) {
            ZPEType output = evalExprCached(valueNode, ctx);
            return applyPostExpressionOperators(expr, output, ctx);
        }

        ZPEType result;
        // Type 77 concatenates, logical nodes yield a boolean, maths operators compute a number,
        // and anything else goes to the runtime through the cache.
        if (valueNode.type == 77) {
            result = new ZPEString(evaluateConcatenation(valueNode, ctx));
        } else if (isLogical(valueNode.type, innerType)) {
            result = new ZPEBoolean(evaluateLogic(valueNode, ctx));
        } else if (isMathsOperator(valueNode.type)) {
            result = evaluateMathematics(valueNode, ctx);
        } else {
            result = evalExprCached(valueNode, ctx);
        }

        return applyPostExpressionOperators(expr, result, ctx);
    }

    /**
     * Appends the left side and then the next side; a null side contributes nothing.
     */
    public String evaluateConcatenation(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        StringBuilder output = new StringBuilder();
        appendConcatenationString(output, node.left, ctx);
        appendConcatenationString(output, node.next, ctx);
        return output.toString();
    }

    private void appendConcatenationString(StringBuilder output, IAST node, EvalContext ctx)
            throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node == null) {
            return;
        }

        // A node already holding a ZPEString is appended without evaluation. Other nodes are
        // evaluated recursively, and null results are skipped.
        if (node.value instanceof ZPEString) {
            output.append(node.value);
            return;
        }

        ZPEType value = evaluateExpressions(node, ctx);
        if (value != null) {
            output.append(value);
        }
    }

    /**
     * Loose equality. The same reference is equal, and a single null is unequal. Undefined equals
     * only Undefined. Two numbers are compared with compareTo, so numbers that compare as the same
     * count as equal even when equals would differ; everything else falls back to equals.
     */
    public boolean evaluateEquality(ZPEType v1, ZPEType v2) {
        if (v1 == v2) {
            return true;
        }

        if (v1 == null || v2 == null) {
            return false;
        }

        if (v1 instanceof Undefined) {
            return v2 instanceof Undefined;
        }

        if (v2 instanceof Undefined) {
            return false;
        }

        if (v1 instanceof ZPENumber && v2 instanceof ZPENumber) {
            return ((ZPENumber) v1).compareTo((ZPENumber) v2) == 0;
        }

        return v1.equals(v2);
    }

    /**
     * Stricter than evaluateEquality: the two values must also have the same runtime class before
     * equals is consulted.
     */
    private boolean evaluateExactEquality(ZPEType v1, ZPEType v2) {
        if (v1 == v2) {
            return true;
        }

        if (v1 == null || v2 == null) {
            return false;
        }

        if (v1.getClass() != v2.getClass()) {
            return false;
        }

        return v1.equals(v2);
    }

    /**
     * Order of checks: strip brackets, treat a type-7 literal by its raw value, then handle
     * comparisons and joins. Any other node is evaluated by the runtime and converted with
     * ToBoolean; an empty bracket is false.
     */
    public boolean evaluateLogic(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        node = unwrapBrackets(node);
        if (node == null) {
            return false;
        }

        if (node.type == 7) {
            return ZPEHelperFunctions.ToBoolean(node.value);
        }

        if (isComparison(node.type)) {
            return evaluateComparison(node, ctx);
        }

        if (node.type == 42) {
            return evaluateLogicalAnd(node, ctx);
        }

        if (node.type == 43) {
            return evaluateLogicalOr(node, ctx);
        }

        Object value = evalNode(node);
        return ZPEHelperFunctions.ToBoolean(value);
    }

    private boolean evaluateComparison(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        IAST leftNode = node.left;
        IAST rightNode = node.middle;

        ZPEType leftValue = normaliseLogicValue(getLogicValue(leftNode, ctx));
        ZPEType rightValue = normaliseLogicValue(getLogicValue(rightNode, ctx));

        if (node.type == 40) {
            return evaluateExactEquality(leftValue, rightValue);
        }

        if (node.type == 41) {
            return !evaluateExactEquality(leftValue, rightValue);
        }

        // 34 and 35 share one loose-equality result and negate it for 35.
        if (node.type == 34 || node.type == 35) {
            boolean equal = evaluateEquality(leftValue, rightValue);
            return node.type == 34 ? equal : !equal;
        }

        // Orderings 36 to 39 apply only to two numbers or two strings. A mixed pair, or a null on
        // either side, makes every ordering false.
        if (leftValue instanceof ZPENumber && rightValue instanceof ZPENumber) {
            return compareNumbers(node.type, (ZPENumber) leftValue, (ZPENumber) rightValue);
        }

        if (leftValue instanceof ZPEString && rightValue instanceof ZPEString) {
            return compareStrings(node.type, (ZPEString) leftValue, (ZPEString) rightValue);
        }

        return false;
    }

    /**
     * A raw Java Number is wrapped so the numeric ordering check below still recognises it.
     */
    private ZPEType normaliseLogicValue(ZPEType value) {
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        }
        return value;
    }

    /**
     * 36 tests greater, 37 less, 38 greater-or-equal and 39 less-or-equal. For example, 3 against
     * 5 gives a negative comparison, so 37 is true and 36 false; unknown codes give false.
     */
    private boolean compareNumbers(byte type, ZPENumber left, ZPENumber right) {
        int comparison = left.compareTo(right);
        switch (type) {
            case 36:
                return comparison > 0;
            case 37:
                return comparison < 0;
            case 38:
                return comparison >= 0;
            case 39:
                return comparison <= 0;
            default:
                return false;
        }
    }

    private boolean compareStrings(byte type, ZPEString left, ZPEString right) {
        // Strings are ordered by compareNumerically rather than by plain character order.
        int comparison = left.compareNumerically(right);
        switch (type) {
            case 36:
                return comparison > 0;
            case 37:
                return comparison < 0;
            case 38:
                return comparison >= 0;
            case 39:
                return comparison <= 0;
            default:
                return false;
        }
    }

    /**
     * The right side runs only when the left is true, so false AND a function call never invokes
     * the call.
     */
    private boolean evaluateLogicalAnd(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        boolean left = evaluateLogic(node.left, ctx);
        if (!left) {
            return false;
        }
        return evaluateLogic(node.next, ctx);
    }

    /**
     * The right side runs only when the left is false.
     */
    private boolean evaluateLogicalOr(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        boolean left = evaluateLogic(node.left, ctx);
        if (left) {
            return true;
        }
        return evaluateLogic(node.next, ctx);
    }

    /**
     * Maths operators are computed here, pure operands come from the cache, and other nodes are
     * re-evaluated by the runtime on every call.
     */
    private ZPEType getLogicValue(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        node = unwrapBrackets(node);
        if (node == null) {
            return null;
        }

        if (isMathsOperator(node.type)) {
            return evaluateMathematics(node, ctx);
        }

        if (isPureNode(node, ctx)) {
            return evalExprCached(node, ctx);
        }

        return evalNode(node);
    }

    // Maths //

    private ZPENumber evaluateMathematics(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        // A cached entry is reused only when it holds a ZPENumber; anything else is recomputed.
        if (node != null && isPureNode(node, ctx)) {
            ZPEType cached = ctx.cache.get(node);
            if (cached instanceof ZPENumber) {
                return (ZPENumber) cached;
            }
        }

        // The first operand is node.left, or the node itself when it has no left child.
        IAST startNode = node.left != null ? node.left : node;
        ZPENumber start = getSingleValue(startNode, ctx);
        ZPENumber result = evaluateMath(node, start, ctx);

        if (node != null && isPureNode(node, ctx)) {
            ctx.cache.put(node, result);
        }

        return result;
    }

    /**
     * Walks a chain where each node's type is its operator, left is its left operand and next
     * continues the expression; left is the value accumulated so far. A bracket node restarts from
     * zero on its inner expression.
     */
    private ZPENumber evaluateMath(IAST node, ZPENumber left, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node.type == 18) {
            IAST inner = unwrapBrackets(node);
            return inner == null ? new ZPENumber(0) : evaluateMath(inner, new ZPENumber(0), ctx);
        }

        IAST nextNode = node.next;
        if (nextNode == null) {
            return left;
        }

        // When the current operator binds at least as tightly as the next, it is applied now and
        // the result carried forward: 2*3+4 gives 6, then 6+4 = 10. Otherwise the rest is
        // evaluated first: 2+3*4 gives 2+(3*4) = 14.
        if (hasPrecedence(node.type, nextNode.type)) {
            ZPENumber right;
            // A next node with no further link is the final operand itself; otherwise its operand
            // is in its left child.
            if (nextNode.next == null) {
                right = getSingleValue(nextNode, ctx);
            } else {
                right = getSingleValue(nextNode.left, ctx);
            }

            ZPENumber result = eval(node.type, left, right);
            // With no left child the next node ends the chain, so the partial result is final.
            if (nextNode.left == null) {
                return result;
            }

            return evaluateMath(nextNode, result, ctx);
        }

        // A bracketed right side is evaluated as a whole expression and only then combined with
        // the running value.
        if (nextNode.type == 18) {
            IAST bracketExpr = unwrapBrackets(nextNode);
            if (bracketExpr == null) {
                return eval(node.type, left, new ZPENumber(0));
            }

            IAST bracketStartNode = bracketExpr.left != null ? bracketExpr.left : bracketExpr;
            ZPENumber bracketValue = evaluateMath(bracketExpr, getSingleValue(bracketStartNode, ctx), ctx);
            return eval(node.type, left, bracketValue);
        }

        return eval(node.type, left, evaluateMath(nextNode, getSingleValue(nextNode.left, ctx), ctx));
    }

    /**
     * All arithmetic is done in doubles, so division by zero follows double rules: 1/0 gives
     * Infinity and 0/0 gives NaN. An unknown operator code yields NaN.
     */
    private ZPENumber eval(byte type, ZPENumber left, ZPENumber right) {
        switch (type) {
            case 55:
                return new ZPENumber(left.doubleValue() + right.doubleValue());
            case 56:
                return new ZPENumber(left.doubleValue() * right.doubleValue());
            case 57:
                return new ZPENumber(left.doubleValue() - right.doubleValue());
            case 58:
                return new ZPENumber(left.doubleValue() / right.doubleValue());
            case 59:
                return new ZPENumber(left.doubleValue() % right.doubleValue());
            case 60:
                return new ZPENumber(Math.pow(left.doubleValue(), right.doubleValue()));
            default:
                return new ZPENumber(Double.NaN);
        }
    }

    /**
     * Non-operator codes get 0, so any real operator outranks a plain operand node.
     */
    private int precedence(byte operator) {
        switch (operator) {
            case 55:
            case 57:
                return 1;
            case 56:
            case 58:
            case 59:
                return 2;
            case 60:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * A bracket or power on the right never lets the current operator apply first, so powers group
     * to the right: 2^3^2 becomes 2^(3^2) = 512.
     */
    private boolean hasPrecedence(byte currentOperator, byte nextOperator) {
        if (nextOperator == 18) {
            return false;
        }

        if (nextOperator == 60) {
            return false;
        }

        return precedence(currentOperator) >= precedence(nextOperator);
    }

    /**
     * Throws for a missing or non-numeric variable. With x = 5, types 44 and 46 store a new number
     * (6 or 4) and return the untouched old object, 5. Types 45 and 47 call increment or decrement
     * on the stored object itself, store that object back and return it.
     */
    private ZPENumber modifyValue(IAST node, EvalContext ctx) throws ZPERuntimeException {
        ZPEType value = ctx.fn.getVariable(node.id);
        if (!(value instanceof ZPENumber)) {
            throw new ZPERuntimeException("Cannot modify non-number variable '" + node.id + "'.");
        }

        ZPENumber number = (ZPENumber) value;

        switch (node.type) {
            case 44:
                ctx.fn.setProperty(node.id, new ZPENumber(number.doubleValue() + 1));
                break;
            case 45:
                number.increment(1);
                ctx.fn.setProperty(node.id, number);
                break;
            case 46:
                ctx.fn.setProperty(node.id, new ZPENumber(number.doubleValue() - 1));
                break;
            case 47:
                number.decrement(1);
                ctx.fn.setProperty(node.id, number);
                break;
            default:
                break;
        }

        return number;
    }

    /**
     * null becomes 0 and booleans become 1 or 0. Any other object is parsed from its toString text
     * by stringToDouble.
     */
    private ZPENumber toNumber(Object value) {
        if (value == null) {
            return new ZPENumber(0);
        }
        if (value instanceof ZPENumber) {
            return (ZPENumber) value;
        }
        if (value instanceof Number) {
            return new ZPENumber((Number) value);
        }
        if (value instanceof ZPEBoolean) {
            return ZPEHelperFunctions.ToBoolean(value) ? new ZPENumber(1) : new ZPENumber(0);
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? new ZPENumber(1) : new ZPENumber(0);
        }
        return new ZPENumber(HelperFunctions.stringToDouble(value.toString()));
    }

    /**
     * Resolves one operand to a number. Pure nodes are served from and stored into the cache, and
     * a null node counts as 0.
     */
    private ZPENumber getSingleValue(IAST node, EvalContext ctx) throws ZPEException, ExitHalt, BreakPointHalt, InternalException {
        if (node == null) {
            return new ZPENumber(0);
        }

        if (isPureNode(node, ctx)) {
            ZPEType cached = ctx.cache.get(node);
            if (cached instanceof ZPENumber) {
                return (ZPENumber) cached;
            }
        }

        Object output = null;

        switch (node.type) {
            case -11:
                // Casts the value of node.left to the type code held in node.middle.type.
                output = ZPEHelperFunctions.typeCast(evalExprCached(node.left, ctx), node.middle.type);
                break;
            case 3:
                output = runtime.evaluateFunction(node);
                break;
            case 4:
            case 87:
                // A module variable (Mod~$name) is not in the function's scope, so it goes
                // through the runtime's lookup.
                output = node.id.contains("~") ? evalExpr(node, ctx) : ctx.fn.getVariable(node.id);
                break;
            case 18:
                IAST inner = unwrapBrackets(node);
                return inner == null ? new ZPENumber(0) : evaluateMathematics(inner, ctx);
            case 66:
            case 67:
            case 91:
            case 95:
                output = evalExpr(node, ctx);
                break;
            case 88:
                // A failed index lookup prints an error and leaves output null, which becomes 0.
                try {
                    IAST leftNode = node.left;
                    IAST indexNode = (IAST) node.value;
                    output = ZPERuntimeEnvironment.getIndex(evalExpr(leftNode, ctx), evalExprCached(indexNode, ctx));
                } catch (UnacceptableTypeException e) {
                    ZPE.printError(e.getMessage());
                }
                break;
            default:
                // Fallback order: a literal in left.value, then a variable named by a type-4 left,
                // then a modifying left node, then the node itself if it modifies, then the node's
                // own value. If none applies, output stays null and becomes 0.
                if (node.left != null && node.left.value != null) {
                    if (node.left.value instanceof Number) {
                        output = new ZPENumber((Number) node.left.value);
                    } else {
                        output = node.left.value;
                    }
                } else if (node.left != null && node.left.type == 4) {
                    output = ctx.fn.getVariable(node.left.id);
                } else if (node.left != null && isValueAssignSymbol(node.left.type)) {
                    output = modifyValue(node.left, ctx);
                } else if (isValueAssignSymbol(node.type)) {
                    output = modifyValue(node, ctx);
                } else if (node.value != null) {
                    output = node.value;
                }
                break;
        }

        ZPENumber result = toNumber(output);
        if (isPureNode(node, ctx)) {
            ctx.cache.put(node, result);
        }
        return result;
    }
}
