/*
 * Gathers the identifiers of a function that are parameters or are defined, either as phi targets
 * or as instruction targets. compute seeds one set with the parameters, then walks each block's
 * phis and instructions, and a visitor adds each defined identifier to that same set.
 */
package rtl;

import java.util.HashSet;
import java.util.Set;

public class AllIdents {
    public static Set<Ident> compute(Function f) {
        Set<Ident> res = new HashSet<>(f.params);

        // The visitor writes straight into res, so everything lands in one set and duplicates
        // collapse.
        DefInstr vInstr = new DefInstr(res);

        for( Block b : f.blocks) {
            for(Phi p : b.phis) {
                res.add(p.target);
            }

            for(Instr i : b.instrs) {
                i.accept(vInstr);
            }
        }

        return res;
    }

    /** This visitor returns nothing, but fills the set of identifers that are
     * defined. */
    private static class DefInstr implements InstrVisitor<Void> {
        private Set<Ident> defs;

        DefInstr(Set<Ident> defs) {
            this.defs = defs;
        }

        public Void visit(final Assign inst) {
            defs.add(inst.ident);
            return null;
        }
        
        public Void visit(final BuiltIn inst) {
            // A BuiltIn may have no target, so null never enters the set.
            if(inst.target != null) {
                defs.add(inst.target);
            }
            return null;
        }
        
        public Void visit(final Call inst) {
            defs.add(inst.target);
            return null;
        }
        
        public Void visit(final MemRead inst) {
            defs.add(inst.ident);
            return null;
        }
        
        public Void visit(final MemWrite inst) {
            return null;
        }
    }
}
