package rtl;

/**
 * An operand of an instruction: an identifier or an integer literal.
 */
public interface Operand {
    public <A> A accept(OperandVisitor<A> visitor);
}
