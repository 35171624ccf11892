/*
 * Ends a block with an unconditional jump, printed as goto followed by the target's label.
 */
package rtl;

public class Goto implements EndInstr {
    public final Block target;

    public Goto(Block target) {
        this.target = target;
    }

    @Override public String toString() { return "goto " + target.label; }

    @Override public <A> A accept(EndInstrVisitor<A> visitor) { return visitor.visit(this); }
}
