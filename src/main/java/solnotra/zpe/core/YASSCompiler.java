/*
 * Compiles YASS source into an IAST tree: tokenize stores each token's code, text, line, source
 * span and preceding line break in parallel arrays that end with END, and a recursive-descent
 * parser then moves the cursor pos through them. Statements become IAST nodes chained through
 * next. Expressions are first parsed by precedence into a small Expr tree, then laid out by
 * value() and its helpers as wrappers, flat arithmetic chains, comparison and logic nodes, or
 * functions called at once. Goto labels fill a map that the root shares, and a fresh compiler
 * compiles each embedded template expression. Token arrays, cursor and labels are instance state,
 * so compiles on one instance must not overlap.
 */
package solnotra.zpe.core;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * Compiles YASS source code into the tree of {@link IAST} nodes that the
 * runtime walks. The root node holds the goto labels in {@code left.value}
 * and the first statement in {@code next}.
 */
public class YASSCompiler {

    /**
     * The globals a host injects into the program, by name
     */
    public Map<String, ZPEType> globalVars = new HashMap<>();

    /**
     * A compiled application as it is stored in a file.
     */
    public static class YASSCompiledExecutable implements Serializable {

        /**
         * A fixed serialVersionUID keeps stored executables readable by Java serialization across
         * compatible field changes; changing the number stops earlier files from loading.
         */
        private static final long serialVersionUID = 1L;

        public String passcode;
        public Map<String, byte[]> files;
        public Object program;
        public boolean prevent_auto_includes;
        public boolean experimental;
    }

    /**
     * An expression before it is laid out for the place where it is used: a
     * leaf holds a finished node, an operator holds its operands.
     */
    private static final class Expr {
        /**
         * Zero marks a leaf; every operator code stored here (logic, comparison, &, arithmetic,
         * ternary, fallback, arrow) is nonzero, so isLeaf needs only this field.
         */
        final byte op;
        final IAST node;
        final Expr a;
        final Expr b;
        final Expr c;
        /**
         * Set only on an arrow function: a variable node whose id is the parameter name and whose
         * value is either the body block or a return node for an expression body.
         */
        IAST body;

        Expr(IAST node) {
            this.op = 0;
            this.node = node;
            this.a = null;
            this.b = null;
            this.c = null;
        }

        Expr(byte op, Expr a, Expr b, Expr c) {
            this.op = op;
            this.node = null;
            this.a = a;
            this.b = b;
            this.c = c;
        }

        boolean isLeaf() {
            return op == 0;
        }

        byte leafType() {
            // Operators report 0, so every switch on a leaf type sends an operator to its default
            // branch.
            return op == 0 ? node.type : 0;
        }
    }

    /**
     * These reuse the token codes of =>, ? and ??; value() and argument() also emit 83, 73 and 96
     * as node types for the same constructs.
     */
    private static final byte ARROW_FUNCTION = 83;
    private static final byte TERNARY = 73;
    private static final byte FALLBACK_VALUE = 96;

    /**
     * The local that holds the value tested by a fallback; no source name can
     * spell it
     */
    private static final String KEPT_VALUE = "$ value";

    /**
     * Drives the tokenizer; also spells codes in error messages and looks up reserved words in
     * memberName.
     */
    private final YASSByteCodes table = new YASSByteCodes();
    private String source;
    private int lineOffset;
    /**
     * Parallel token arrays indexed by token number and rebuilt by each tokenize call; the last
     * entry is always the END token, which the clamped lookahead helpers rely on.
     */
    private byte[] codes;
    private String[] texts;
    private int[] lines;
    private int[] starts;
    private int[] ends;
    private boolean[] newLines;
    private int pos;
    /**
     * Maps each label name to its label node; statement() fills it as labels are read, and compile
     * gives each program a fresh map.
     */
    private HashMap<String, IAST> labels = new HashMap<>();

    /**
     * Compiles a program
     *
     * @param code the YASS source
     * @return the root node; root.next is the first statement and
     * root.left.value the map of goto labels
     * @throws CompileException if the code has a syntax error; the message
     *                          starts with the line number
     */
    public IAST compile(String code) throws CompileException {
        // Tokenizing comes first because every parse helper reads the token arrays. The label map
        // is handed to the root before parsing, and statement() fills it during statements(END),
        // so the root ends up with every label, including labels declared after a goto that names
        // them.
        tokenize(code, 0);
        labels = new HashMap<>();
        IAST root = new IAST();
        root.left = new IAST();
        root.left.value = labels;
        root.next = statements(END);
        return root;
    }

    private void tokenize(String code, int offset) {
        source = code;
        lineOffset = offset;
        // The engine shares this compiler's code table, so its token codes are the YASSByteCodes
        // constants used below.
        ZenithParsingEngine engine = new ZenithParsingEngine(code, ZPEInstance.CASE_INSENSITIVE, table);
        List<Object[]> tokens = new ArrayList<>();
        // The END token is stored too, so the arrays are never empty and their last entry is END.
        do {
            engine.getNextSymbol();
            tokens.add(new Object[]{engine.getCurrentSymbol(), engine.getCurrentWord(), engine.getLineNumber(),
                engine.getCurrentStart(), engine.getCurrentEnd(), engine.isNewLineBefore()});
        } while (engine.getCurrentSymbol() != END);
        int n = tokens.size();
        codes = new byte[n];
        texts = new String[n];
        lines = new int[n];
        starts = new int[n];
        ends = new int[n];
        newLines = new boolean[n];
        for (int i = 0; i < n; i++) {
            Object[] t = tokens.get(i);
            codes[i] = (Byte) t[0];
            texts[i] = (String) t[1];
            lines[i] = (Integer) t[2];
            starts[i] = (Integer) t[3];
            ends[i] = (Integer) t[4];
            newLines[i] = (Boolean) t[5];
        }
        pos = 0;
    }

    /**
     * A list of nodes being built, chained through next
     */
    private static final class NodeList {
        IAST first;
        IAST last;

        /**
         * Adds a node, with any nodes already chained after it
         */
        void add(IAST node) {
            if (first == null) {
                first = node;
            } else {
                last.next = node;
            }
            // last moves to the end of the added chain, not just to node, so adding a node that
            // already has successors (a default-value prologue, a statement chain) keeps the next
            // add linking after all of them.
            last = IAST.getLast(node);
        }
    }

    // Token helpers

    private byte peek() {
        return codes[pos];
    }

    private byte peek(int ahead) {
        // Lookahead past the end is clamped to the last index, so it reads END instead of failing;
        // peek(2) at the final token still returns END.
        return codes[Math.min(pos + ahead, codes.length - 1)];
    }

    private String word() {
        return texts[pos];
    }

    private boolean isVariable(int at) {
        int i = Math.min(at, codes.length - 1);
        return codes[i] == NAME && texts[i].startsWith("$");
    }

    private boolean isPlainName(int at) {
        int i = Math.min(at, codes.length - 1);
        return codes[i] == NAME && !texts[i].startsWith("$");
    }

    private boolean onSameLine() {
        // True when no line break comes before the current token. A line break ends a statement
        // and keeps a following '[', '(' or '++' from binding to the expression before it.
        return !newLines[pos];
    }

    private String advance() {
        String w = texts[pos];
        // Stays on the final END, so a parser that runs off the end keeps seeing END and reports
        // "end of input" instead of indexing past the arrays.
        if (pos < codes.length - 1) {
            pos++;
        }
        return w;
    }

    private boolean accept(byte code) {
        if (peek() == code) {
            advance();
            return true;
        }
        return false;
    }

    private CompileException error(String message) {
        // lineOffset shifts the token's line: it is 0 for a whole program and the template's line
        // minus one for an embedded expression.
        return new CompileException("Line " + (lines[pos] + lineOffset) + ": " + message);
    }

    private String found() {
        if (peek() == END) {
            return "end of input";
        } else if (peek() == STRING) {
            // A string token's text has no quotes, so they are added back: the token abc is shown
            // as '"abc"'.
            return "'\"" + word() + "\"'";
        }
        return "'" + word() + "'";
    }

    private void expect(byte code) throws CompileException {
        if (!accept(code)) {
            throw error("expected '" + table.symbolToString(code) + "' but found " + found());
        }
    }

    private String expectVariable() throws CompileException {
        if (!isVariable(pos)) {
            throw error("expected a variable but found " + found());
        }
        return advance();
    }

    private String expectName() throws CompileException {
        if (!isPlainName(pos)) {
            throw error("expected a name but found " + found());
        }
        return advance();
    }

    /**
     * A method or member name after '.' or '->'; reserved words such as
     * empty or count are names there
     */
    private String memberName() throws CompileException {
        // Accepts a NAME or any text that is a reserved word, so $list.count() and $x->empty reach
        // the member instead of failing on a keyword code.
        if (peek() != NAME && table.wordCode(word().toLowerCase()) == NONE) {
            throw error("expected a member name but found " + found());
        }
        return advance();
    }

    private static IAST node(int type) {
        return new IAST((byte) type);
    }

    private static IAST node(int type, String id) {
        IAST n = new IAST((byte) type);
        n.id = id;
        return n;
    }

    private static boolean isTypeCode(byte code) {
        // && binds before ||: the codes 118 to 125 (mixed to object) or FUNCTION. TYPE_UNDEFINED
        // is left out, and the word function arrives as FUNCTION, not TYPE_FUNCTION.
        return code >= TYPE_MIXED && code <= TYPE_OBJECT || code == FUNCTION;
    }

    // Statements

    /**
     * Reads statements up to the given closing code (not consumed) and
     * chains them through next
     */
    private IAST statements(byte close) throws CompileException {
        NodeList list = new NodeList();
        while (true) {
            // Bare semicolons are skipped, so ';;' or a semicolon after a block adds no node.
            while (accept(SEMICOLON)) {
                // empty statements
            }
            // The closing code is left for the caller to consume; with no statements the result is
            // null, as for an empty block.
            if (peek() == close) {
                return list.first;
            }
            // When END is the close, the check above returns first; this catches a block still
            // open at the end of the input.
            if (peek() == END) {
                throw error("expected '" + table.symbolToString(close) + "' but found end of input");
            }
            IAST s = statement();
            // After a statement the next token must be ';', '}' or END, or must start a new line,
            // unless the statement ended with '}' or is a label. So '$a = 1 $b = 2' on one line
            // fails, while 'start: $a = 1' and 'if $x { } $y = 1' pass.
            if (peek() != SEMICOLON && peek() != RBRACE && peek() != END && onSameLine() && codes[pos - 1] != RBRACE
                    && s.type != -19) {
                throw error("expected the end of the statement but found " + found());
            }
            list.add(s);
        }
    }

    private IAST block() throws CompileException {
        expect(LBRACE);
        IAST body = statements(RBRACE);
        expect(RBRACE);
        return body;
    }

    /**
     * A block or a single statement; an empty body becomes a no-op node so
     * that branch handlers see that it exists
     */
    private IAST body() throws CompileException {
        if (peek() != LBRACE) {
            return statement();
        }
        IAST b = block();
        return b == null ? node(-19) : b;
    }

    private IAST statement() throws CompileException {
        switch (peek()) {
            case FUNCTION:
                // function followed by a plain name declares a named function, and followed by a
                // variable declares a function-typed variable; anything else, such as an anonymous
                // function, falls through to simpleStatement.
                if (isPlainName(pos + 1)) {
                    return functionDeclaration();
                } else if (isVariable(pos + 1)) {
                    return typedDeclaration();
                }
                break;
            case RETURN:
                return returnStatement();
            case IF:
                return ifStatement();
            case WHILE:
            case UNTIL: {
                // The node type is chosen by the keyword text, 30 for while and 31 for until; the
                // condition goes in value and the body in left.
                IAST n = node(advance().equalsIgnoreCase("while") ? 30 : 31);
                n.value = value(expression());
                n.left = body();
                return n;
            }
            case DO: {
                advance();
                IAST n = node(52);
                n.left = body();
                // A do body must be followed by while, not until; as with while, the body sits in
                // left and the condition in value.
                expect(WHILE);
                n.value = value(expression());
                return n;
            }
            case FOR:
                return forStatement();
            case WHEN:
                return whenStatement();
            case TRY:
                return tryStatement();
            case BREAK:
                advance();
                return node(85);
            case BREAKPOINT:
                advance();
                return node(-14);
            case IMPORT: {
                advance();
                IAST n = node(82);
                // The library may be a quoted string or a bare name; its text becomes id, and an
                // 'as' alias, when present, becomes value.
                if (peek() != STRING && peek() != NAME) {
                    throw error("expected a library name but found " + found());
                }
                n.id = advance();
                if (accept(AS)) {
                    n.value = expectName();
                }
                return n;
            }
            case GLOBAL:
                advance();
                return node(114, expectVariable());
            case LET: {
                advance();
                // The target is read by postfix, so it is a variable, member or index, and
                // assignment() gets type 105, which makes it reject a list pattern.
                Expr target = postfix();
                expect(ASSIGN);
                return assignment(target, expression(), 105);
            }
            case ASSERT:
                return assertStatement();
            case GOTO:
                advance();
                return node(-18, expectName());
            case MODULE: {
                advance();
                IAST n = node(-17, expectName());
                n.value = block();
                return n;
            }
            case STRUCTURE: {
                advance();
                IAST n = node(64, expectName());
                if (accept(EXTENDS)) {
                    // The parent structure's name is kept in a type-0 node in middle; without
                    // extends, middle stays null.
                    n.middle = node(0, expectName());
                }
                n.value = block();
                return n;
            }
            case RECORD:
                return recordDeclaration();
            case LBRACE: {
                // A brace at the start of a statement always opens a nested block, never a map
                // literal; its statements go in value.
                IAST n = node(-20);
                n.value = block();
                return n;
            }
            case NAME:
                // A plain name directly followed by ':' is a goto label; the same node goes into
                // the statement chain and into the label map.
                if (isPlainName(pos) && peek(1) == COLON) {
                    IAST label = node(-19, advance());
                    advance();
                    // put returns the earlier node when the name is already taken, so a second
                    // label with that name is an error.
                    if (labels.put(label.id, label) != null) {
                        throw error("the label " + label.id + " is defined twice");
                    }
                    return label;
                } else if (isPlainName(pos) && isVariable(pos + 1)) {
                    return typedDeclaration();
                }
                break;
            default:
                // A type word followed by a variable, such as 'number $n = 1', is a typed
                // declaration.
                if (isTypeCode(peek()) && isVariable(pos + 1)) {
                    return typedDeclaration();
                }
                break;
        }
        // Everything else, including calls, assignments and ++, is parsed as an expression first.
        return simpleStatement();
    }

    /**
     * An assignment, a compound assignment or an expression that does
     * something on its own, such as a call
     */
    private IAST simpleStatement() throws CompileException {
        Expr target = expression();
        byte op = peek();
        if (op == ASSIGN) {
            advance();
            return assignment(target, expression(), 16);
        } else if (op == PLUS_ASSIGN || op == MINUS_ASSIGN || op == TIMES_ASSIGN || op == DIVIDE_ASSIGN || op == POWER_ASSIGN) {
            // A compound assignment needs a plain variable (leaf type 4) on its left; a member or
            // an index is rejected.
            if (target.leafType() != 4) {
                throw error("'" + word() + "' needs a variable on its left");
            }
            advance();
            // The operator's token code becomes the node type and the variable name the id:
            // '$total += 2' gives node 48 with id $total and the wrapped 2 in value.
            IAST n = node(op, target.node.id);
            n.value = value(expression());
            return n;
        }
        // Only these leaf types stand alone as statements: calls by name (3), unset (15), postfix
        // and prefix ++ and -- (44 to 47), members through -> (66) and '.' (67), calls through a
        // variable (71) and static calls (113).
        switch (target.leafType()) {
            case 3:
            case 15:
            case 44:
            case 45:
            case 46:
            case 47:
            case 66:
            case 67:
            case 71:
            case 113:
                return target.node;
            case 90:
                // 'tuple $t(1, 2)' becomes an assignment to $t whose value is the tuple node
                // itself.
                if (target.node.id != null) {
                    IAST n = node(16);
                    n.middle = node(4, target.node.id);
                    n.value = value(target);
                    return n;
                }
                break;
            default:
                break;
        }
        // Any other expression, such as '$a + 1' or a bare variable, is not a statement.
        throw error("this expression is not a statement");
    }

    private IAST assignment(Expr target, Expr value, int type) throws CompileException {
        IAST n = node(type);
        n.value = value(value);
        switch (target.leafType()) {
            // A variable (4), a field read with '.' (111) or an -> member (66) is used unchanged
            // as the target.
            case 4:
            case 111:
            case 66:
                n.middle = target.node;
                return n;
            case 88:
                n.middle = target.node;
                // When the indexed base is a plain variable, its name is copied to the index node:
                // '$list[2] = 5' gives node 88 with id $list.
                if (target.node.left.type == 4) {
                    target.node.id = target.node.left.id;
                }
                return n;
            case 10:
                // A list literal on the left of a plain '=' becomes the destructuring node 89,
                // with one target variable per item, as in '[$a, $b] = $pair'. Each item is an
                // argument wrapper, so item.value is the inner node, and that node must be a
                // variable.
                if (type == 16) {
                    n.type = 89;
                    NodeList targets = new NodeList();
                    for (IAST item = (IAST) target.node.value; item != null; item = item.next) {
                        IAST v = (IAST) item.value;
                        if (v.type != 4) {
                            throw error("only variables can be assigned from a list");
                        }
                        targets.add(node(4, v.id));
                    }
                    n.left = targets.first;
                    return n;
                }
                break;
            default:
                break;
        }
        throw error("cannot assign to this expression");
    }

    private IAST typedDeclaration() throws CompileException {
        IAST marker = node(62);
        byte code = peek();
        marker.id = advance();
        // The marker keeps the written type word in id and its code in value; a structure name
        // becomes TYPE_OBJECT with the name still in id: 'Point $p = new Point()' gives id Point
        // and value 125.
        if (code == NAME) {
            code = TYPE_OBJECT;
        } else if (code == FUNCTION) {
            code = TYPE_FUNCTION;
        }
        marker.value = code;
        IAST n = node(16);
        n.left = marker;
        n.middle = node(4, expectVariable());
        // Without '=', the declaration has no value node and value stays null.
        if (accept(ASSIGN)) {
            n.value = value(expression());
        }
        return n;
    }

    private IAST functionDeclaration() throws CompileException {
        advance();
        IAST f = node(12, expectName());
        functionRest(f);
        return f;
    }

    /**
     * Reads the parameters, return types and body of a function into f
     */
    private void functionRest(IAST f) throws CompileException {
        expect(LPAREN);
        NodeList parameters = new NodeList();
        NodeList prologue = new NodeList();
        while (peek() != RPAREN) {
            IAST p;
            // '...$rest' is a rest parameter, node -7.
            if (accept(ELLIPSIS)) {
                p = node(-7, expectVariable());
            } else if (isTypeCode(peek()) || isPlainName(pos)) {
                byte code = peek() == NAME ? TYPE_OBJECT : peek() == FUNCTION ? TYPE_FUNCTION : peek();
                advance();
                p = node(-13, expectVariable());
                p.left = node(4, p.id);
                p.middle = node(code);
            } else {
                p = node(4, expectVariable());
                // A parameter with a default becomes an assignment node in the parameter list and
                // also adds a prologue statement built by defaultValue.
                if (accept(ASSIGN)) {
                    Expr given = expression();
                    p.type = 16;
                    p.middle = node(4, p.id);
                    p.value = value(given);
                    prologue.add(defaultValue(p.id, given));
                }
            }
            parameters.add(p);
            // The loop tests ')' before each parameter, so a trailing comma, as in '($a, )', is
            // accepted.
            if (!accept(COMMA)) {
                break;
            }
        }
        f.value = parameters.first;
        expect(RPAREN);
        // Return types follow a ':' after the parameters, separated by commas; structure names
        // become TYPE_OBJECT and function becomes TYPE_FUNCTION, so returnTypes holds codes only.
        if (accept(COLON)) {
            List<Byte> types = new ArrayList<>();
            do {
                byte code = peek();
                if (!isTypeCode(code) && code != NAME) {
                    throw error("expected a type but found " + found());
                }
                advance();
                types.add(code == NAME ? TYPE_OBJECT : code == FUNCTION ? TYPE_FUNCTION : code);
            } while (accept(COMMA));
            f.returnTypes = new byte[types.size()];
            for (int i = 0; i < types.size(); i++) {
                f.returnTypes[i] = types.get(i);
            }
        }
        IAST body = block();
        // Default checks run before the body: 'function f($n = 3) { … }' gets 'if (!is_set($n)) {
        // $n = 3 }' as its first statement. With an empty body, the prologue is the whole body.
        if (prologue.first != null) {
            prologue.last.next = body;
            body = prologue.first;
        }
        f.left = body;
    }

    /**
     * Builds "if (!is_set($p)) { $p = default }" for a parameter with a
     * default value
     */
    private IAST defaultValue(String id, Expr given) {
        // The node has the shape that ifStatement builds: a condition wrapper in value, the body
        // in left and no branches in middle.
        IAST isSet = node(14);
        isSet.left = node(4, id);
        IAST not = node(86);
        not.value = wrap(isSet);
        IAST assign = node(16);
        assign.middle = node(4, id);
        assign.value = value(given);
        IAST n = node(21);
        n.value = wrap(not);
        n.left = assign;
        return n;
    }

    private IAST returnStatement() throws CompileException {
        advance();
        IAST n = node(84);
        // A return with nothing after it on the same line gets an empty wrapper; a value on the
        // next line is not returned but is read as the next statement.
        if (peek() == SEMICOLON || peek() == RBRACE || peek() == END || !onSameLine()) {
            n.left = node(-9);
            return n;
        }
        NodeList values = new NodeList();
        // 'return $a, $b' chains one wrapper per value in left.
        do {
            values.add(value(expression()));
        } while (accept(COMMA));
        n.left = values.first;
        return n;
    }

    private IAST ifStatement() throws CompileException {
        advance();
        IAST n = node(21);
        n.value = value(expression());
        n.left = body();
        NodeList branches = new NodeList();
        while (true) {
            IAST branch;
            // 'elif' and 'else if' both start an elif branch (23); for 'else if', the first
            // advance returns else and the second consumes if.
            if (peek() == ELIF || peek() == ELSE && peek(1) == IF) {
                if (advance().equalsIgnoreCase("else")) {
                    advance();
                }
                branch = node(23);
                branch.value = value(expression());
                branch.left = body();
            } else if (accept(ELSE)) {
                branch = node(22);
                branch.left = body();
            } else {
                break;
            }
            branches.add(branch);
            // The chain stops after a plain else (22), so middle holds the elif branches in order
            // and at most one else, at the end.
            if (branch.type == 22) {
                break;
            }
        }
        n.middle = branches.first;
        return n;
    }

    private IAST forStatement() throws CompileException {
        advance();
        // 'for each' is a separate loop form; a plain for needs parentheses.
        if (accept(EACH)) {
            return forEachStatement();
        }
        expect(LPAREN);
        IAST header = node(0);
        // The initializer is read as a statement, so it can be an assignment or a call.
        header.left = simpleStatement();
        IAST n;
        if (accept(TO)) {
            n = node(33);
            // A for-to loop needs '$var = start' in its header; the variable node gets scope 1,
            // and the limit wrapper sits in a type-0 node in value, as in 'for ($i = 0 to 10)'.
            if (header.left.type != 16 || header.left.middle.type != 4) {
                throw error("a for-to loop starts with an assignment to a variable");
            }
            header.left.middle.scope = 1;
            IAST limit = node(0);
            limit.value = value(expression());
            n.value = limit;
        } else {
            // The three-part form, 'for ($i = 0; $i < 10; $i++)': the condition goes in value and
            // the increment goes in header.value.
            n = node(32);
            expect(SEMICOLON);
            n.value = value(expression());
            expect(SEMICOLON);
            IAST increment = node(-9);
            // A number alone is the step added to the loop variable after each pass.
            increment.value = peek() == INTEGER || peek() == REAL ? primary().node : simpleStatement();
            header.value = increment;
        }
        expect(RPAREN);
        n.middle = header;
        // left holds a no-op node with the body chained after it.
        n.left = node(-19);
        n.left.next = body();
        return n;
    }

    private IAST forEachStatement() throws CompileException {
        expect(LPAREN);
        IAST n = node(61);
        IAST header = node(0);
        // One variable gives a variable node whose value repeats the name; '$k, $v' gives node 11
        // with the first variable in left and the second in middle.
        String first = expectVariable();
        if (accept(COMMA)) {
            header.middle = node(11);
            header.middle.left = node(4, first);
            header.middle.left.value = first;
            String second = expectVariable();
            header.middle.middle = node(4, second);
            header.middle.middle.value = second;
        } else {
            header.middle = node(4, first);
            header.middle.value = first;
        }
        expect(IN);
        header.left = value(expression());
        // An optional 'until $var == value' is stored as a type-0 node with the variable as id and
        // the value wrapper as value; it must be written with '=='.
        if (accept(UNTIL)) {
            IAST stop = node(0, expectVariable());
            expect(EQUAL);
            stop.value = value(expression());
            n.value = stop;
        }
        expect(RPAREN);
        n.left = header;
        n.middle = body();
        return n;
    }

    private IAST whenStatement() throws CompileException {
        advance();
        Expr subject = expression();
        // when tests a single plain variable; '$a + 1' or a member is rejected.
        if (subject.leafType() != 4) {
            throw error("'when' needs a variable to test");
        }
        IAST n = node(24, subject.node.id);
        expect(LBRACE);
        NodeList cases = new NodeList();
        while (!accept(RBRACE)) {
            // The default body goes in middle, and a second default replaces the first; cases
            // chain in value.
            if (accept(DEFAULT)) {
                n.middle = body();
                continue;
            }
            expect(CASE);
            IAST c = node(3);
            c.value = caseValue();
            c.left = body();
            cases.add(c);
        }
        n.value = cases.first;
        return n;
    }

    /**
     * The text a 'when' case is compared with: a literal written as the
     * runtime prints the tested value
     */
    private String caseValue() throws CompileException {
        // A leading '-' is allowed only before a number; strings and booleans cannot be signed.
        boolean negative = accept(MINUS);
        byte code = peek();
        if (code != INTEGER && code != REAL && (negative || code != STRING && code != BOOLEAN)) {
            throw error("expected a literal value but found " + found());
        }
        String text = advance();
        if (code == REAL) {
            // Trailing zeros after the point are dropped, then a bare trailing point: '2.50'
            // becomes '2.5' and '3.0' becomes '3'.
            text = text.replaceAll("(\\.\\d*?)0+$", "$1").replaceAll("\\.$", "");
        } else if (code == BOOLEAN) {
            text = text.toLowerCase();
        }
        return negative ? "-" + text : text;
    }

    private IAST tryStatement() throws CompileException {
        advance();
        IAST n = node(75);
        n.left = block();
        expect(CATCH);
        // The catch clause is required, but its variable is optional; when present, the variable's
        // name is value, and the catch block goes in middle.
        if (accept(LPAREN)) {
            n.value = expectVariable();
            expect(RPAREN);
        }
        n.middle = block();
        return n;
    }

    /**
     * Reads "assert condition [, message]", with or without parentheses
     * around both
     */
    private IAST assertStatement() throws CompileException {
        advance();
        // The parentheses after assert enclose the whole statement only when the matching ')' is
        // the statement's last token: 'assert ($a > 0, "msg")' is enclosed, but in 'assert ($a +
        // 1) > 0' the parentheses belong to the condition.
        int close = peek() == LPAREN ? closingParenthesis(pos) : -1;
        boolean enclosed = close > 0 && (newLines[close + 1] || codes[close + 1] == SEMICOLON
                || codes[close + 1] == RBRACE || codes[close + 1] == END);
        if (enclosed) {
            advance();
        }
        int first = pos;
        IAST n = node(93);
        n.value = value(expression());
        n.left = node(8);
        // The condition's source text, from the start of its first token to the end of its last,
        // is kept as a string node: for 'assert ($a > 0)' this is '$a > 0'.
        n.left.value = source.substring(starts[first], ends[pos - 1]);
        n.middle = node(8);
        // Without a message, the message node holds an empty string.
        n.middle.value = "";
        if (accept(COMMA)) {
            if (peek() != STRING) {
                throw error("expected a message string but found " + found());
            }
            n.middle.value = advance();
        }
        if (enclosed) {
            expect(RPAREN);
        }
        return n;
    }

    private int closingParenthesis(int open) {
        int depth = 0;
        // Counts nesting from the opening token and returns -1 when the parentheses never balance.
        for (int i = open; i < codes.length; i++) {
            if (codes[i] == LPAREN) {
                depth++;
            } else if (codes[i] == RPAREN && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private IAST recordDeclaration() throws CompileException {
        advance();
        IAST n = node(110, expectName());
        expect(LBRACE);
        NodeList fields = new NodeList();
        while (!accept(RBRACE)) {
            if (accept(COMMA) || accept(SEMICOLON)) {
                continue;
            }
            IAST field = node(16);
            field.middle = node(4, expectVariable());
            if (accept(ASSIGN)) {
                field.value = value(expression());
            }
            fields.add(field);
        }
        n.value = fields.first;
        return n;
    }

    // Expressions

    private Expr expression() throws CompileException {
        // This is the lowest level; ?? and ?: read their right side with expression(), so both
        // group to the right: 'a ?? b ?? c' is a ?? (b ?? c).
        Expr e = orExpression();
        if (accept(FALLBACK)) {
            return new Expr(FALLBACK_VALUE, e, expression(), null);
        } else if (accept(QUESTION)) {
            Expr whenTrue = expression();
            expect(COLON);
            return new Expr(TERNARY, e, whenTrue, expression());
        }
        return e;
    }

    private Expr orExpression() throws CompileException {
        Expr e = andExpression();
        while (accept(OR)) {
            e = new Expr(OR, e, andExpression(), null);
        }
        return e;
    }

    private Expr andExpression() throws CompileException {
        Expr e = equality();
        while (accept(AND)) {
            e = new Expr(AND, e, equality(), null);
        }
        return e;
    }

    private Expr equality() throws CompileException {
        Expr e = relation();
        // Equality operators chain left to right: '$a == $b != $c' compares ($a == $b) with $c.
        while (peek() == EQUAL || peek() == NOT_EQUAL || peek() == STRICT_EQUAL || peek() == STRICT_NOT_EQUAL) {
            byte op = peek();
            advance();
            e = new Expr(op, e, relation(), null);
        }
        return e;
    }

    private Expr relation() throws CompileException {
        Expr e = concatenation();
        // Relations are tested by the code range 36 to 39 (> < >= <=).
        while (peek() >= GREATER && peek() <= LESS_EQUAL) {
            byte op = peek();
            advance();
            e = new Expr(op, e, concatenation(), null);
        }
        return e;
    }

    private Expr concatenation() throws CompileException {
        Expr e = additive();
        // '&' binds looser than + and - but tighter than comparisons: '$a & $b + 1' joins $a with
        // $b + 1, and '$a & $b == $c' compares the joined text.
        while (accept(CONCAT)) {
            e = new Expr(CONCAT, e, additive(), null);
        }
        return e;
    }

    private Expr additive() throws CompileException {
        Expr e = multiplicative();
        while (peek() == PLUS || peek() == MINUS) {
            byte op = peek();
            advance();
            e = new Expr(op, e, multiplicative(), null);
        }
        return e;
    }

    private Expr multiplicative() throws CompileException {
        Expr e = unary();
        while (peek() == TIMES || peek() == DIVIDE || peek() == MODULO) {
            byte op = peek();
            advance();
            e = new Expr(op, e, unary(), null);
        }
        return e;
    }

    private Expr unary() throws CompileException {
        switch (peek()) {
            case MINUS: {
                advance();
                Expr operand = unary();
                byte type = operand.leafType();
                // A minus before a number literal is folded at once: '-5' becomes an integer node
                // holding -5.
                if (type == 5 || type == 6) {
                    IAST n = node(type);
                    Number v = (Number) operand.node.value;
                    n.value = type == 5 ? (Number) (-v.longValue()) : (Number) (-v.doubleValue());
                    return new Expr(n);
                }
                // A negated variable becomes node 91 around the variable node.
                if (type == 4) {
                    IAST n = node(91);
                    n.value = operand.node;
                    return new Expr(n);
                }
                // Anything else becomes 0 minus the operand. unary() has already read any power
                // into the operand, so '-2 ^ 2' is 0 - (2 ^ 2).
                IAST zero = node(5);
                zero.value = 0L;
                return new Expr(MINUS, new Expr(zero), operand, null);
            }
            case NOT: {
                advance();
                IAST n = node(86);
                n.value = value(unary());
                return new Expr(n);
            }
            case INCREMENT:
            case DECREMENT: {
                // Prefix ++ and -- take only a variable name: node 45 for ++$x and 47 for --$x.
                byte type = (byte) (peek() == INCREMENT ? 45 : 47);
                advance();
                return new Expr(node(type, expectVariable()));
            }
            case TYPEOF: {
                advance();
                IAST n = node(-15);
                n.value = value(unary());
                return new Expr(n);
            }
            case LPAREN:
                // '(' followed by a type word and ')' is a cast, as in '(number) $s'; any other
                // '(' is a grouping, read by primary.
                if (isTypeCode(peek(1)) && peek(2) == RPAREN) {
                    advance();
                    byte code = peek() == FUNCTION ? TYPE_FUNCTION : peek();
                    advance();
                    advance();
                    IAST n = node(-11);
                    n.left = value(unary());
                    n.middle = node(code);
                    return new Expr(n);
                }
                break;
            default:
                break;
        }
        Expr base = postfix();
        // The right side of ^ is read by unary(), so powers group to the right and the exponent
        // may be signed: '2 ^ 3 ^ 2' is 2 ^ (3 ^ 2).
        if (accept(POWER)) {
            return new Expr(POWER, base, unary(), null);
        }
        return base;
    }

    private Expr postfix() throws CompileException {
        Expr e = primary();
        while (true) {
            // An index must start on the same line as its base, so a '[' that opens a new line
            // starts a list literal instead.
            if (peek() == LBRACKET && onSameLine()) {
                advance();
                IAST n = node(88);
                Expr index = expression();
                // '$a[1..3]' stores a range node 74 with both bounds as the index.
                if (accept(RANGE)) {
                    IAST range = node(74);
                    range.left = value(index);
                    range.middle = value(expression());
                    n.value = range;
                } else {
                    n.value = value(index);
                }
                expect(RBRACKET);
                // For '$obj->$items[0]', the index node, based on the property variable, takes the
                // property's place inside the member node, so the member node stays outermost.
                if (e.leafType() == 66 && ((IAST) e.node.value).type == 4) {
                    // an element of an object property: the object reads the index itself
                    n.left = (IAST) e.node.value;
                    e.node.value = n;
                } else {
                    n.left = receiver(e);
                    e = new Expr(n);
                }
            } else if (accept(DOT)) {
                // After '.', a variable names a field, and a plain or reserved word names a
                // method, which must be called with parentheses.
                boolean field = isVariable(pos);
                String name = field ? advance() : memberName();
                IAST n;
                // '$p.$x' on a plain variable becomes node 111 with id $p and the field variable
                // in left; on any other receiver, a field read becomes node 67.
                if (field && e.leafType() == 4) {
                    n = node(111, e.node.id);
                    n.left = node(4, name);
                } else {
                    n = node(67);
                    n.left = receiver(e);
                    if (field) {
                        n.value = node(4, name);
                    } else {
                        IAST call = node(3, name);
                        call.value = arguments();
                        n.value = call;
                    }
                }
                e = new Expr(n);
            } else if (accept(ARROW)) {
                // After '->', a name is a call only when '(' follows on the same line; otherwise
                // even a plain word is stored as a variable node.
                IAST n = node(66);
                n.middle = receiver(e);
                String name = isVariable(pos) ? advance() : memberName();
                if (peek() == LPAREN && onSameLine()) {
                    IAST call = node(3, name);
                    call.value = arguments();
                    n.value = call;
                } else {
                    n.value = node(4, name);
                }
                e = new Expr(n);
            } else if ((peek() == INCREMENT || peek() == DECREMENT) && onSameLine() && e.leafType() == 4) {
                e = new Expr(node(advance().equals("++") ? 44 : 46, e.node.id));
            } else {
                return e;
            }
        }
    }

    private IAST receiver(Expr e) {
        return e.isLeaf() ? e.node : value(e);
    }

    private Expr primary() throws CompileException {
        byte code = peek();
        // The line is read before the token is consumed, for use in template and heredoc error
        // messages.
        int line = lines[pos] + lineOffset;
        switch (code) {
            case INTEGER: {
                IAST n = node(5);
                String text = advance();
                try {
                    // An integer too large for a long is kept as a real: 9223372036854775808
                    // becomes a double node of type 6.
                    n.value = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    n.type = 6;
                    n.value = Double.parseDouble(text);
                }
                return new Expr(n);
            }
            case REAL: {
                IAST n = node(6);
                n.value = Double.parseDouble(advance());
                return new Expr(n);
            }
            case STRING: {
                IAST n = node(8);
                n.value = advance();
                return new Expr(n);
            }
            case BOOLEAN: {
                IAST n = node(7);
                n.value = advance().equalsIgnoreCase("true");
                return new Expr(n);
            }
            case TEMPLATE: {
                IAST n = node(-16);
                n.value = textParts(advance(), line, false);
                return new Expr(n);
            }
            case HEREDOC: {
                IAST n = node(99);
                // A heredoc's line count starts one line after its token's own line.
                n.value = textParts(advance(), line + 1, true);
                return new Expr(n);
            }
            case NAME:
                return name();
            case THIS:
                advance();
                return new Expr(node(70));
            case LPAREN: {
                advance();
                // Parentheses make no node: the inner Expr is returned unchanged, and only its
                // shape records the grouping, which maths() later turns into a bracket node where
                // needed.
                Expr e = expression();
                expect(RPAREN);
                return e;
            }
            case LBRACKET: {
                advance();
                IAST n = node(10);
                n.value = list(RBRACKET);
                expect(RBRACKET);
                return new Expr(n);
            }
            case LBRACE:
                return new Expr(mapLiteral());
            case FUNCTION: {
                advance();
                IAST n = node(12);
                functionRest(n);
                // An anonymous function followed by '(' on the same line is called at once, with
                // the arguments in middle.
                if (peek() == LPAREN && onSameLine()) {
                    n.middle = arguments();
                }
                return new Expr(n);
            }
            case NEW: {
                advance();
                String id = expectName();
                // 'new Lib::Point' joins the two names into id with '::'; arguments are optional,
                // and value stays null without them.
                if (accept(DOUBLE_COLON)) {
                    id += "::" + expectName();
                }
                IAST n = node(65, id);
                if (peek() == LPAREN) {
                    n.value = arguments();
                }
                return new Expr(n);
            }
            case MATCH:
                return new Expr(match());
            case IS_SET:
            case UNSET: {
                advance();
                IAST n = node(code);
                expect(LPAREN);
                Expr target = postfix();
                byte type = target.leafType();
                // is_set and unset need a variable, an -> member, or an index whose base is a
                // plain variable.
                if (type != 4 && type != 66 && (type != 88 || target.node.left.type != 4)) {
                    throw error("expected a variable, an indexed variable or an object member");
                }
                n.left = target.node;
                expect(RPAREN);
                return new Expr(n);
            }
            case EMPTY:
            case COUNT: {
                advance();
                IAST n = node(code);
                // empty and count take a parenthesised argument list, chained in left.
                n.left = arguments();
                return new Expr(n);
            }
            case FROM: {
                advance();
                IAST n = node(115);
                n.left = node(0);
                // The bounds and the step are read at the concatenation level, so 'from 1 to 10
                // using 2' works, but a comparison or logic operand needs parentheses.
                n.left.left = value(concatenation());
                expect(TO);
                n.left.middle = value(concatenation());
                if (accept(USING)) {
                    n.middle = value(concatenation());
                }
                return new Expr(n);
            }
            case TUPLE: {
                advance();
                IAST n = node(90);
                // 'tuple $t(…)' builds a named tuple from arguments; 'tuple(number, string)' lists
                // types, one node per type code.
                if (isVariable(pos)) {
                    n.id = advance();
                    n.middle = arguments();
                    return new Expr(n);
                }
                expect(LPAREN);
                NodeList types = new NodeList();
                do {
                    byte type = peek() == FUNCTION ? TYPE_FUNCTION : peek();
                    if (!isTypeCode(peek())) {
                        throw error("expected a type but found " + found());
                    }
                    advance();
                    types.add(node(type));
                } while (accept(COMMA));
                n.left = types.first;
                expect(RPAREN);
                return new Expr(n);
            }
            case TYPE_OBJECT:
                // object followed by '{' is an object literal; object followed by '(' reaches the
                // type-call case below.
                if (peek(1) == LBRACE) {
                    return new Expr(objectLiteral());
                }
                break;
            case CONCAT:
                // '&' directly before a plain name, as in '&print', gives node 124 with that name
                // as id.
                if (isPlainName(pos + 1)) {
                    advance();
                    return new Expr(node(124, advance()));
                }
                break;
            default:
                break;
        }
        // A type word used like a function, as in 'string(5)', becomes a call named by the word.
        if (isTypeCode(code) && peek(1) == LPAREN) {
            IAST n = node(3, advance());
            n.value = arguments();
            return new Expr(n);
        }
        throw error("unexpected " + found());
    }

    /**
     * A variable, a call, an arrow function, a module member or a static
     * call
     */
    private Expr name() throws CompileException {
        String id = advance();
        if (id.startsWith("$")) {
            // '$x => …' is an arrow function with one parameter; a brace body is a block, and any
            // other body becomes a single return of the expression.
            if (accept(FAT_ARROW)) {
                Expr arrow = new Expr(ARROW_FUNCTION, null, null, null);
                arrow.body = node(4, id);
                if (peek() == LBRACE) {
                    arrow.body.value = block();
                } else {
                    IAST ret = node(84);
                    ret.left = value(expression());
                    arrow.body.value = ret;
                }
                return arrow;
            } else if (peek() == LPAREN && onSameLine()) {
                IAST n = node(71);
                n.left = node(4, id);
                n.value = arguments();
                return new Expr(n);
            }
            return new Expr(node(4, id));
        }
        // 'lib~member' is joined into a single id, which may then be called.
        if (accept(TILDE)) {
            if (peek() != NAME) {
                throw error("expected a module member but found " + found());
            }
            id += "~" + advance();
        } else if (accept(DOUBLE_COLON)) {
            IAST n = node(113, id);
            n.left = node(3, expectName());
            n.left.value = arguments();
            return new Expr(n);
        }
        if (peek() == LPAREN && onSameLine()) {
            IAST n = node(3, id);
            n.value = arguments();
            return new Expr(n);
        }
        // A bare word that is not called is stored as a variable node with its plain name.
        return new Expr(node(4, id));
    }

    /**
     * Reads "(a, b, …)" into a chain of argument wrappers, or null when empty
     */
    private IAST arguments() throws CompileException {
        expect(LPAREN);
        IAST args = list(RPAREN);
        expect(RPAREN);
        return args;
    }

    /**
     * Reads comma-separated expressions up to the closing code (not
     * consumed); a trailing comma is allowed
     */
    private IAST list(byte close) throws CompileException {
        NodeList items = new NodeList();
        while (peek() != close) {
            // Each item goes through argument(), so an arrow function stays node 83 while other
            // items become value wrappers; after a comma the loop re-checks for the close, which
            // allows a trailing comma.
            items.add(argument(expression()));
            if (!accept(COMMA)) {
                break;
            }
        }
        return items.first;
    }

    private IAST mapLiteral() throws CompileException {
        expect(LBRACE);
        IAST n = node(11);
        NodeList entries = new NodeList();
        // Keys and values alternate in one chain: '{"a": 1, "b": 2}' gives four wrappers, key,
        // value, key, value.
        while (peek() != RBRACE) {
            entries.add(value(expression()));
            expect(COLON);
            entries.add(value(expression()));
            if (!accept(COMMA)) {
                break;
            }
        }
        expect(RBRACE);
        n.value = entries.first;
        return n;
    }

    private IAST objectLiteral() throws CompileException {
        // Skips the object word; each entry is '$name = value', with the variable name as the
        // assignment's id, and commas or semicolons between entries are optional.
        advance();
        expect(LBRACE);
        IAST n = node(9);
        NodeList entries = new NodeList();
        while (!accept(RBRACE)) {
            if (accept(COMMA) || accept(SEMICOLON)) {
                continue;
            }
            IAST entry = node(16, expectVariable());
            expect(ASSIGN);
            entry.value = value(expression());
            entries.add(entry);
        }
        n.value = entries.first;
        return n;
    }

    private IAST match() throws CompileException {
        advance();
        IAST n = node(101);
        n.value = value(expression());
        expect(LBRACE);
        NodeList cases = new NodeList();
        // Commas between cases are optional. A default's result goes in a type-0 node in middle;
        // each case is a type-0 node with the pattern in left and the result in middle.
        while (!accept(RBRACE)) {
            if (accept(COMMA)) {
                continue;
            }
            if (accept(DEFAULT)) {
                expect(FAT_ARROW);
                n.middle = node(0);
                n.middle.left = value(expression());
                continue;
            }
            IAST c = node(0);
            c.left = value(expression());
            expect(FAT_ARROW);
            c.middle = value(expression());
            cases.add(c);
        }
        n.left = cases.first;
        return n;
    }

    /**
     * Splits the text of a template or heredoc into literal parts and
     * embedded expressions. A template embeds every {…}; a heredoc only {$…}.
     */
    private IAST textParts(String text, int line, boolean heredoc) throws CompileException {
        NodeList parts = new NodeList();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        // The loop runs one step past the text, using '\0' as a sentinel, so the last literal is
        // flushed the same way as one before an embed.
        while (i <= text.length()) {
            char c = i < text.length() ? text.charAt(i) : '\0';
            // A template embeds at any '{', a heredoc only at '{$', so other braces in a heredoc
            // stay literal.
            boolean embed = c == '{' && (!heredoc || i + 1 < text.length() && text.charAt(i + 1) == '$');
            // Templates only: a backslash takes the next character, \n and \t as control
            // characters and anything else as itself, so '\{' gives a literal brace; a backslash
            // as the final character stays literal.
            if (!heredoc && c == '\\' && i + 1 < text.length()) {
                char e = text.charAt(i + 1);
                literal.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                i += 2;
                continue;
            }
            if (i < text.length() && !embed) {
                // Line breaks are counted so that an error in a later embed reports that embed's
                // own line.
                if (c == '\n') {
                    line++;
                }
                literal.append(c);
                i++;
                continue;
            }
            // Pending literal text becomes one string node before an embed or at the end.
            if (literal.length() > 0) {
                IAST part = node(8);
                part.value = literal.toString();
                parts.add(part);
                literal.setLength(0);
            }
            if (embed) {
                int end = matchingBrace(text, i);
                if (end < 0) {
                    throw new CompileException("Line " + line + ": expected '}' in embedded expression");
                }
                YASSCompiler inner = new YASSCompiler();
                // Each embed is compiled by a new compiler over just the braced text, with a line
                // offset that shifts its error lines onto the enclosing source.
                inner.tokenize(text.substring(i + 1, end), line - 1);
                Expr e = inner.expression();
                // The embed must be one expression that uses all of its text: '{$a $b}' fails.
                if (inner.peek() != END) {
                    throw inner.error("unexpected " + inner.found() + " in embedded expression");
                }
                IAST embedded = inner.value(e);
                // A template part wraps the value in a type-0 holder, while a heredoc part is the
                // value wrapper itself: 'Hi {$name}!' gives the string 'Hi ', a holder and the
                // string '!'.
                if (!heredoc) {
                    IAST holder = node(0);
                    holder.value = embedded;
                    embedded = holder;
                }
                parts.add(embedded);
                i = end + 1;
            } else {
                i++;
            }
        }
        return parts.first;
    }

    private static int matchingBrace(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            } else if (c == '"' || c == '\'') {
                int close = text.indexOf(c, i + 1);
                i = close < 0 ? text.length() : close;
            }
        }
        return -1;
    }

    // Laying out expressions for the runtime

    private static IAST wrap(IAST inner) {
        IAST w = node(-9);
        w.value = inner;
        return w;
    }

    /**
     * An expression wrapper: the form accepted wherever the runtime evaluates
     * a value
     */
    private IAST value(Expr e) {
        IAST w = node(-9);
        // When both branches are literals or variables, the ternary stays in place: the condition
        // goes in value, and node 73 holding the two branches goes in left.
        if (e.op == TERNARY && isBranchLeaf(e.b) && isBranchLeaf(e.c)) {
            w.value = inner(e.a);
            w.left = node(73);
            w.left.left = e.b.node;
            w.left.middle = e.c.node;
        } else if (e.op == TERNARY) {
            // Otherwise the ternary becomes a function called at once: an if whose body returns
            // the true branch, followed in the chain by a return of the false branch. '$a ? f() :
            // 0' gives 'if ($a) return f(); return 0'.
            IAST test = node(21);
            test.value = value(e.a);
            test.left = returning(value(e.b));
            test.next = returning(value(e.c));
            w.value = calledAtOnce(test);
        } else if (e.op == FALLBACK_VALUE && isBranchLeaf(e.b)) {
            w.value = inner(e.a);
            w.left = node(96);
            w.left.left = e.b.node;
        } else if (e.op == FALLBACK_VALUE) {
            // Otherwise the tested value is stored in the hidden local, and the generated function
            // returns it if is_set and the alternative if not: '$a ?? f()' gives '$ value = $a; if
            // (is_set($ value)) return $ value; return f()'. The local gets scope 1, as a for-to
            // loop variable does.
            IAST keep = node(16);
            keep.middle = node(4, KEPT_VALUE);
            keep.middle.scope = 1;
            keep.value = value(e.a);
            IAST isSet = node(14);
            isSet.left = node(4, KEPT_VALUE);
            IAST test = node(21);
            test.value = wrap(isSet);
            test.left = returning(wrap(node(4, KEPT_VALUE)));
            keep.next = test;
            test.next = returning(value(e.b));
            w.value = calledAtOnce(keep);
        } else {
            w.value = inner(e);
        }
        return w;
    }

    /**
     * An argument; an arrow function stays an arrow node so the runtime
     * passes it as an arrow expression
     */
    private IAST argument(Expr e) {
        if (e.op == ARROW_FUNCTION) {
            IAST arrow = node(83, e.body.id);
            arrow.value = e.body.value;
            return wrap(arrow);
        }
        return value(e);
    }

    private IAST inner(Expr e) {
        if (e.isLeaf()) {
            return e.node;
        }
        switch (e.op) {
            // An arrow function outside an argument list becomes an anonymous function node with
            // its one parameter in value and its body in left, as in '$f = $x => $x * 2'.
            case ARROW_FUNCTION: {
                IAST f = node(12);
                f.value = node(4, e.body.id);
                f.left = (IAST) e.body.value;
                return f;
            }
            case TERNARY:
            case FALLBACK_VALUE:
                return value(e);
            case AND:
            case OR:
                return logic(e);
            case CONCAT: {
                // 'a & b & c' nests: the outer node's left wraps the inner concatenation, and its
                // next holds c.
                IAST n = node(77);
                n.left = value(e.a);
                n.next = value(e.b);
                return n;
            }
            default:
                return isMaths(e.op) ? maths(e) : comparison(e);
        }
    }

    /**
     * Tells whether a ternary or fallback branch is a literal or a variable,
     * the only branches the runtime evaluates in place. Other branches are
     * compiled as a function that is called at once and returns the chosen
     * value.
     */
    private static boolean isBranchLeaf(Expr e) {
        byte type = e.leafType();
        return type >= 4 && type <= 8;
    }

    private static IAST returning(IAST value) {
        IAST n = node(84);
        n.left = value;
        return n;
    }

    /**
     * An anonymous function with the given body, called without arguments
     * where it stands
     */
    private static IAST calledAtOnce(IAST body) {
        IAST f = node(12);
        f.left = body;
        f.middle = node(-6);
        return f;
    }

    private static boolean isMaths(byte op) {
        return op >= PLUS && op <= POWER;
    }

    private static int precedence(byte op) {
        // + and - rank 1, ^ ranks 3, and *, / and % rank 2.
        return op == PLUS || op == MINUS ? 1 : op == POWER ? 3 : 2;
    }

    /**
     * Lays out arithmetic as the runtime's flat operator chain: a run of
     * operators of one precedence stays flat, anything that binds tighter is
     * put in a bracket node
     */
    private IAST maths(Expr e) {
        List<Expr> operands = new ArrayList<>();
        List<Byte> ops = new ArrayList<>();
        // '1 + 2 - 3' flattens to the operands 1, 2, 3 and the ops +, -, laid out as +(left 1)
        // then -(left 2) then 3; each operator node holds the operand before it in left.
        flatten(e, operands, ops);
        NodeList chain = new NodeList();
        for (int i = 0; i < ops.size(); i++) {
            IAST op = node(ops.get(i));
            op.left = mathsOperand(operands.get(i));
            chain.add(op);
        }
        // The final operand hangs off the last operator's next.
        chain.last.next = mathsOperand(operands.get(operands.size() - 1));
        return chain.first;
    }

    private static void flatten(Expr e, List<Expr> operands, List<Byte> ops) {
        // A run of powers flattens along its right side: '2 ^ 3 ^ 2' gives operands 2, 3, 2 with
        // two ^ ops, while the left of a ^ is taken whole, so '(2 ^ 3) ^ 2' keeps a bracket.
        if (e.op == POWER) {
            operands.add(e.a);
            ops.add(POWER);
            if (e.b.op == POWER) {
                flatten(e.b, operands, ops);
            } else {
                operands.add(e.b);
            }
            return;
        }
        // A left operand of the same rank joins the run, so '1 - 2 + 3' stays flat; a left power
        // or a left operand of another rank stays a single operand and later becomes a bracket.
        if (isMaths(e.a.op) && e.a.op != POWER && precedence(e.a.op) == precedence(e.op)) {
            flatten(e.a, operands, ops);
        } else {
            operands.add(e.a);
        }
        ops.add(e.op);
        // The right operand is always taken whole, so '1 - (2 - 3)' keeps its inner subtraction in
        // a bracket instead of reading as 1 - 2 - 3.
        operands.add(e.b);
    }

    private IAST mathsOperand(Expr e) {
        if (isMaths(e.op)) {
            // An arithmetic operand becomes a bracket node 18 around its own chain: '(1 + 2) * 3'
            // gives *(left bracket(1 + 2)) then 3.
            IAST bracket = node(18);
            bracket.value = maths(e);
            return bracket;
        }
        switch (e.leafType()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 44:
            case 45:
            case 46:
            case 47:
            case 66:
            case 67:
            case 88:
            case 91:
            case 95:
            case -11:
                return e.node;
            default:
                // Any other operand, such as a comparison, a concatenation or a list, is wrapped
                // in a cast node -11 to TYPE_NUMBER, the shape that '(number) x' produces: '1 +
                // ($a > 0)' casts the comparison.
                IAST cast = node(-11);
                cast.left = value(e);
                cast.middle = node(TYPE_NUMBER);
                return cast;
        }
    }

    private IAST comparison(Expr e) {
        IAST n = node(e.op);
        n.left = comparisonOperand(e.a);
        n.middle = comparisonOperand(e.b);
        return n;
    }

    private IAST comparisonOperand(Expr e) {
        if (isMaths(e.op)) {
            // An arithmetic side is laid out as its bare chain, with no wrapper or bracket: '$a +
            // 1 > $b' puts the + node in left.
            return maths(e);
        }
        return e.isLeaf() ? e.node : value(e);
    }

    private IAST logic(Expr e) {
        IAST n = node(e.op);
        n.left = logicOperand(e.a);
        n.next = logicOperand(e.b);
        return n;
    }

    private IAST logicOperand(Expr e) {
        if (e.op == AND || e.op == OR) {
            return logic(e);
        } else if (e.op >= EQUAL && e.op <= STRICT_NOT_EQUAL) {
            return comparison(e);
        }
        return e.isLeaf() ? e.node : value(e);
    }
}
