/*
 * Holds an instruction that stores an operand's value at a memory reference, printed as "memRef =
 * operand". It dispatches to instruction visitors only.
 */
package rtl;

import rtl.interpreter.ErrorException;

/**
 * Écriture dans la mémoire globale.
 */
public class MemWrite implements Instr {
    public final MemRef memRef;
    public final Operand operand;

    public MemWrite(MemRef memRef, Operand operand) {
	this.memRef = memRef;
	this.operand = operand;
    }

    @Override public String toString() { return memRef.toString() + " = " + operand.toString(); }

    // Visitor pattern
    @Override public <A> A accept(InstrVisitor<A> v) { return v.visit(this); }
    /**
     * Any call throws, because a store assigns no identifier for this visitor to see.
     */
    @Override public <A> A accept(DefKindVisitor<A> defKindVisitor) {
        throw new ErrorException("Invalid visitor DefKindVisitor on MemWrite instance");
    }
}
