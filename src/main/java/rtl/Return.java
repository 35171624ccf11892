/*
 * Ends a block by returning. It prints as "return" or "return v", the two forms Parser accepts.
 */
package rtl;

public class Return implements EndInstr {
    /** null for a return without value. */
    public final Operand operand;

    public Return(Operand operand) {
        this.operand = operand;
    }

    @Override public String toString() { return operand == null ? "return" : "return " + operand; }

    @Override public <A> A accept(EndInstrVisitor<A> visitor) { return visitor.visit(this); }
}
