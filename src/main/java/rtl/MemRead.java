/*
 * Holds an instruction that loads the value at a memory reference into an identifier, printed as
 * "ident = memRef".
 */
package rtl;

/**
 * Lecture dans la mémoire globale.
 */
public class MemRead implements Instr {
    public final Ident ident;
    public final MemRef memRef;

    public MemRead(Ident ident, MemRef memRef) {
	this.ident = ident;
	this.memRef = memRef;
    }

    @Override public String toString() {
	return ident.toString() + " = " + memRef.toString();
    }


    // Visitor pattern
    @Override public <A> A accept(InstrVisitor<A> instrVisitor) { return instrVisitor.visit(this); }
    /**
     * Accepted here, unlike MemWrite, because this instruction assigns `ident`.
     */
    @Override public <A> A accept(DefKindVisitor<A> defKindVisitor)  { return defKindVisitor.visit(this); }
}
