/*
 * Ends a block by jumping to thenTarget or to elseTarget, as chosen by condition. toString names
 * each target by its label, as in "if c then L1 else L2", which is the form Parser.item reads for
 * a branch.
 */
package rtl;

public class Branch implements EndInstr {
    public final Operand condition;
    public final Block thenTarget;
    public final Block elseTarget;

    public Branch(Operand condition, Block thenTarget, Block elseTarget) {
        this.condition = condition;
        this.thenTarget = thenTarget;
        this.elseTarget = elseTarget;
    }

    @Override public String toString() {
        return "if " + condition + " then " + thenTarget.label + " else " + elseTarget.label;
    }

    @Override public <A> A accept(EndInstrVisitor<A> visitor) { return visitor.visit(this); }
}
