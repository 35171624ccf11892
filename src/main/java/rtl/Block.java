package rtl;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled basic block: its phis, its instructions and the instruction that ends it.
 */
public class Block {
    public final Ident label;
    public final List<Phi> phis = new ArrayList<Phi>();
    public final List<Instr> instrs = new ArrayList<Instr>();
    private EndInstr end;

    public Block(Ident label) {
        this.label = label;
    }

    public EndInstr getEnd() { return end; }

    public void setEnd(EndInstr end) { this.end = end; }
}
