/*
 * Visitor returning a result, with one case for each instruction kind.
 */
package rtl;

public interface InstrVisitor<A> {	
	public A visit(Assign i);
	public A visit(Call i);
	public A visit(BuiltIn i);
	public A visit(MemRead i);
	public A visit(MemWrite i);
}
