/*
 * Instruction copying one operand into an identifier, printed as "ident = operand", and handed to
 * either visitor kind by double dispatch.
 */
package rtl;

public class Assign implements Instr {
    public final Ident ident;
    public final Operand operand;

    /* CONSTRUCTOR */

    public Assign(Ident i, Operand op) {
        ident = i;
        operand = op;
    }

    /* METHODS OF OBJECT */

    public String toString() {
        return ident.toString() + " = " + operand.toString();
    }

    /* PATTERN VISITOR */

    @Override
    public <A> A accept(InstrVisitor<A> visitor) {
        return visitor.visit(this);
    }

    public <A> A accept(DefKindVisitor<A> visitor) {
        return visitor.visit(this);
    }
}
