/*
 * Instruction type accepting both instruction visitors and definition-kind visitors.
 */
package rtl;

public interface Instr extends DefKind {
	public <A> A accept(InstrVisitor<A> visitor);
	public <A> A accept(DefKindVisitor<A> visitor);
}
