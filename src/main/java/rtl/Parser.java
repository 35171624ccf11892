/*
 * Turns RTL text into a Program in two stages. run tokenizes each line into its own Parser
 * instance and groups the lines into functions, splitting at each func line. function then builds
 * one Function from a group. Each instance keeps its line's tokens and a cursor, pos; token, peek,
 * next and expect advance the cursor, and end insists nothing is left. Labels are declared in a
 * first pass so that jumps resolve to Block objects, and a second pass fills the blocks in text
 * order. A malformed line raises ErrorException carrying the offending token's position.
 */
package rtl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rtl.interpreter.ErrorException;
import rtl.syntaxtree.NodeToken;

/**
 * Reads the RTL text of a program, one item a line: a function header, a label, a phi, an
 * instruction or a block end. A comment runs from '#' to the end of its line.
 */
public class Parser {
    /**
     * name() rejects these words, so none of them can be a label, variable, callee or operator
     * name.
     */
    private static final Set<String> KEYWORDS = Set.of("func", "phi", "call", "goto", "if", "then", "else", "return");

    public static Program run(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Program prog = new Program();
        List<Parser> lines = new ArrayList<Parser>();
        int number = 0;
        // number counts every line, blank and comment lines included, so positions in errors match
        // the file.
        for (String text = reader.readLine(); text != null; text = reader.readLine()) {
            Parser line = new Parser(text, ++number);
            // A blank or comment-only line has no tokens and joins no function.
            if (line.tokens.isEmpty())
                continue;
            // A func line closes the group gathered so far. Lines before the first func form a
            // group that does not start with func, and function() rejects it.
            if (line.tokens.get(0).toString().equals("func") && !lines.isEmpty()) {
                prog.functions.add(function(lines));
                lines.clear();
            }
            lines.add(line);
        }
        // The last function has no func line after it, so it is flushed here; empty input yields a
        // program with no functions.
        if (!lines.isEmpty())
            prog.functions.add(function(lines));
        return prog;
    }

    /** Reads the lines of one function; its labels are declared first, so a jump may precede its label. */
    private static Function function(List<Parser> lines) {
        Parser header = lines.get(0);
        header.expect("func");
        Function f = new Function(header.name(), new ArrayList<Ident>());
        header.expect("(");
        // For "func f()", next consumes ")" at once and no parameters are read; otherwise a
        // comma-separated name list must close with ")".
        if (!header.next(")")) {
            do
                f.params.add(header.name());
            while (header.next(","));
            header.expect(")");
        }
        // Trailing tokens after the parameter list, as in "func f(a) x", are an error.
        header.end();

        Map<Ident, Block> labels = new Hashtable<Ident, Block>();
        // First pass: name() consumes and checks the label token of each label line. The second
        // pass reads that token again through tokens.get(0), not through pos.
        for (Parser line : lines)
            if (line.isLabel()) {
                Block b = new Block(line.name());
                // Ident equality goes by name, so a second "L1:" finds the first entry and is
                // rejected.
                if (labels.put(b.label, b) != null)
                    throw new ErrorException("label " + b.label + " declared twice " + b.label.debug);
            }

        Block current = null;
        for (Parser line : lines.subList(1, lines.size())) {
            NodeToken first = line.tokens.get(0);
            if (line.isLabel()) {
                // A block must have its end before the next label opens; at the first label
                // current is null and nothing is checked.
                checkEnded(current);
                // A fresh Ident with the same name finds the Block made in the first pass.
                current = labels.get(new Ident(first));
                // Blocks are appended in text order, so the first label becomes the entry block.
                f.blocks.add(current);
                continue;
            }
            if (current == null)
                throw new ErrorException("instruction before any label " + new DebugInfo(first));
            // goto, if and return close a block, so any further line before the next label is an
            // error.
            if (current.getEnd() != null)
                throw new ErrorException("instruction after the end of block " + current.label + " " + new DebugInfo(first));
            line.item(current, labels);
        }
        // The last block must be ended too; a function with no labels passes with zero blocks.
        checkEnded(current);
        return f;
    }

    private static void checkEnded(Block b) {
        if (b != null && b.getEnd() == null)
            throw new ErrorException("block " + b.label + " has no end " + b.label.debug);
    }

    private final List<NodeToken> tokens = new ArrayList<NodeToken>();
    /** Stands for the end of the line in error messages. */
    private final NodeToken endOfLine;
    /**
     * Index of the next unread token; it only moves forward.
     */
    private int pos = 0;

    /**
     * Splits one line into names, integers and the one-character tokens ( ) , = : and records each
     * token's column counting from 1.
     */
    private Parser(String text, int line) {
        int i = 0;
        // Scanning stops at '#', so the rest of the line is comment.
        while (i < text.length() && text.charAt(i) != '#') {
            char c = text.charAt(i);
            // start marks the token's first character, and i already points past it.
            int start = i++;
            if (Character.isWhitespace(c))
                continue;
            // After its first character a name may contain dots, so "F.f" is a single token.
            if (Character.isLetter(c) || c == '_') {
                while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'))
                    i++;
            } else if (Character.isDigit(c) || c == '-' && i < text.length() && Character.isDigit(text.charAt(i))) {
                // This branch is reached for a digit, or for a '-' directly followed by a digit,
                // so "-12" is one token; a lone '-' falls to the punctuation check and throws.
                while (i < text.length() && Character.isDigit(text.charAt(i)))
                    i++;
            } else if ("(),=:".indexOf(c) < 0)
                throw unexpected(new NodeToken(String.valueOf(c), line, start + 1));
            // Punctuation arrives here with i one past start, making a one-character token. For
            // example, in "  x = 1", x gets column 3.
            tokens.add(new NodeToken(text.substring(start, i), line, start + 1));
        }
        // The empty image lets unexpected() recognise the end of line, and its column, length + 1,
        // points just past the last character.
        endOfLine = new NodeToken("", line, text.length() + 1);
    }

    /** Whether the line is NAME ":". */
    private boolean isLabel() {
        // It needs exactly two tokens, so "L1: x" is not a label and then fails as an instruction.
        return tokens.size() == 2 && tokens.get(1).toString().equals(":");
    }

    /** Reads a phi, an instruction or a block end into b. */
    private void item(Block b, Map<Ident, Block> labels) {
        // Block ends are tried first; each one sets the block's end, which function() then uses to
        // reject later lines.
        if (next("goto")) {
            b.setEnd(new Goto(label(labels)));
        } else if (next("if")) {
            // Parses "if c then L1 else L2", resolving both labels.
            Operand condition = operand();
            expect("then");
            Block thenTarget = label(labels);
            expect("else");
            b.setEnd(new Branch(condition, thenTarget, label(labels)));
        } else if (next("return")) {
            // With no token left, the return carries no operand.
            b.setEnd(new Return(pos < tokens.size() ? operand() : null));
        } else if (peek().equals("(")) {
            // A line opening with "(" is a memory write, such as "(p,4) = v".
            MemRef memRef = memRef();
            expect("=");
            b.instrs.add(new MemWrite(memRef, operand()));
        } else {
            Ident target = name();
            // A name followed straight by "(" is a built-in with no target, as in "Print(v)", so
            // the name read as target is really the operator.
            if (peek().equals("(")) {
                b.instrs.add(new BuiltIn(target.toString(), null, operands()));
            } else {
                expect("=");
                // A phi needs at least one "label: operand" pair; its labels are kept as names and
                // are not looked up in labels.
                if (next("phi")) {
                    List<PhiArg> args = new ArrayList<PhiArg>();
                    expect("(");
                    do {
                        Ident label = name();
                        expect(":");
                        args.add(new PhiArg(label, operand()));
                    } while (next(","));
                    expect(")");
                    b.phis.add(new Phi(target, args));
                } else if (next("call")) {
                    Ident callee = name();
                    b.instrs.add(new Call(target, callee, operands()));
                } else if (peek().equals("(")) {
                    // "x = (p,4)" reads memory.
                    b.instrs.add(new MemRead(target, memRef()));
                } else if (pos + 1 < tokens.size() && tokens.get(pos + 1).toString().equals("(")) {
                    // This case looks two tokens ahead: a name followed by "(" is an operator
                    // applied to operands, as in "x = Add(a, b)"; peek alone would see only the
                    // name.
                    String operator = name().toString();
                    b.instrs.add(new BuiltIn(operator, target, operands()));
                } else {
                    // Anything else is a copy, such as "x = a" or "x = 5".
                    b.instrs.add(new Assign(target, operand()));
                }
            }
        }
        // Leftover tokens, as in "goto L1 L2", are rejected.
        end();
    }

    /**
     * Resolves a jump target to the Block created in the first pass; an unknown name is reported
     * at its own position.
     */
    private Block label(Map<Ident, Block> labels) {
        Ident label = name();
        Block b = labels.get(label);
        if (b == null)
            throw new ErrorException("undeclared label " + label + " " + label.debug);
        return b;
    }

    private MemRef memRef() {
        expect("(");
        Ident ident = name();
        expect(",");
        NodeToken offset = token();
        // A token that starts with a digit or '-' holds only digits after that, so parseInt fails
        // only on values outside int range, with NumberFormatException.
        if (!isInt(offset))
            throw unexpected(offset);
        expect(")");
        return new MemRef(ident, Integer.parseInt(offset.toString()));
    }

    private List<Operand> operands() {
        List<Operand> args = new ArrayList<Operand>();
        expect("(");
        if (!next(")")) {
            do
                args.add(operand());
            while (next(","));
            expect(")");
        }
        return args;
    }

    private Operand operand() {
        // Checking pos first lets a missing operand fall through to name(), whose token() reports
        // the end of line.
        if (pos < tokens.size() && isInt(tokens.get(pos)))
            return new LitInt(Integer.parseInt(token().toString()));
        return name();
    }

    private Ident name() {
        NodeToken t = token();
        // No token is empty, so charAt(0) exists; this check rejects numbers and punctuation such
        // as "=" where a name is due.
        char c = t.toString().charAt(0);
        if (!(Character.isLetter(c) || c == '_') || KEYWORDS.contains(t.toString()))
            throw unexpected(t);
        return new Ident(t);
    }

    private static boolean isInt(NodeToken t) {
        // The first character is enough, because of how the tokenizer builds number tokens.
        char c = t.toString().charAt(0);
        return Character.isDigit(c) || c == '-';
    }

    private NodeToken token() {
        if (pos >= tokens.size())
            throw unexpected(endOfLine);
        return tokens.get(pos++);
    }

    /** The text of the next token, or "" at the end of the line. */
    private String peek() {
        // No token is empty, so "" never matches any string that next or the callers compare it
        // with.
        return pos < tokens.size() ? tokens.get(pos).toString() : "";
    }

    /** Reads the next token if it is s. */
    private boolean next(String s) {
        if (!peek().equals(s))
            return false;
        pos++;
        return true;
    }

    private void expect(String s) {
        // The token is consumed before the comparison, whatever it is.
        NodeToken t = token();
        if (!t.toString().equals(s))
            throw unexpected(t);
    }

    private void end() {
        if (pos < tokens.size())
            throw unexpected(tokens.get(pos));
    }

    private static ErrorException unexpected(NodeToken t) {
        // Callers throw the returned exception; an empty image identifies endOfLine.
        String what = t.tokenImage.isEmpty() ? "end of line" : "\"" + t + "\"";
        return new ErrorException("unexpected " + what + " " + new DebugInfo(t));
    }
}
