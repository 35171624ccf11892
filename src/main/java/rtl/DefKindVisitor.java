/*
 * One visit per way an identifier is defined; Ident stands for a parameter.
 */
package rtl;

public interface DefKindVisitor<A> {
    public A visit(Assign i);
    public A visit(BuiltIn i);
    public A visit(Call i);
    public A visit(MemRead i);
    public A visit(Phi i);
    public A visit(Ident i);
}
