package rtl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

/**
 * What a function in SSA form defines: for each identifier, its single definition and the
 * identifiers whose definitions read it.
 */
public class SSAInformation {
    private final Set<Ident> idents;
    private final Map<Ident, DefKind> kinds = new Hashtable<Ident, DefKind>();
    private final Map<Ident, Set<Ident>> uses = new Hashtable<Ident, Set<Ident>>();

    public SSAInformation(Function f) {
        idents = AllIdents.compute(f);
        for (Ident p : f.params)
            kinds.put(p, p);
        RtlCFG cfg = new RtlCFG(f);
        for (Block b : f.blocks) {
            for (Phi p : b.phis) {
                kinds.put(p.target, p);
                for (PhiArg a : p.args)
                    if (a.operand instanceof Ident)
                        addUse((Ident) a.operand, p.target);
            }
            for (Instr i : b.instrs) {
                DiGraph.Node n = cfg.node(i);
                for (Ident x : cfg.def(n)) {
                    kinds.put(x, i);
                    for (Ident u : cfg.use(n))
                        addUse(u, x);
                }
            }
        }
    }

    private void addUse(Ident used, Ident user) {
        uses.computeIfAbsent(used, u -> new HashSet<Ident>()).add(user);
    }

    /** Every identifier that the function defines, its parameters included. */
    public Set<Ident> idents() { return idents; }

    /** The phi or instruction that defines x, or x itself for a parameter. */
    public DefKind kind(Ident x) { return kinds.get(x); }

    /** The identifiers whose definitions read x. */
    public Set<Ident> uses(Ident x) { return uses.getOrDefault(x, Collections.emptySet()); }
}
