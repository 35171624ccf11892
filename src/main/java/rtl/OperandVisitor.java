/*
 * Dispatches on the two operand kinds: identifiers and integer literals.
 */
package rtl;

public interface OperandVisitor<A> {
    public A visit(Ident i);
    public A visit(LitInt i);
}
