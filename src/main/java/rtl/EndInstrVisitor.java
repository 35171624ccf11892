/*
 * One visit per block-ending instruction: jump, conditional branch or return.
 */
package rtl;

public interface EndInstrVisitor<A> {
    public A visit(Goto i);
    public A visit(Branch i);
    public A visit(Return i);
}
