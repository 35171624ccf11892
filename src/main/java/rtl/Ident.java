package rtl;

import rtl.syntaxtree.NodeToken;

/**
 * An identifier. Two identifiers are equal when their names are, so a table keyed by
 * identifiers finds new Ident("AX") as well as the AX read from the text.
 */
public class Ident implements Operand, DefKind {
    private final String name;
    /** Position of the token it was read from, or null for an identifier made by code. */
    public DebugInfo debug;

    public Ident(String name) {
        this.name = name;
    }

    public Ident(NodeToken token) {
        this(token.toString());
        debug = new DebugInfo(token);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Ident && name.equals(((Ident) o).name);
    }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return name; }

    @Override public <A> A accept(OperandVisitor<A> visitor) { return visitor.visit(this); }

    /** A parameter is its own definition. */
    @Override public <A> A accept(DefKindVisitor<A> visitor) { return visitor.visit(this); }
}
