package rtl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

public class CSE extends Transform {

    public static void transform(Program prog) {
        for(Function f : prog.functions)
            new CSE(f).transform(f);
    }
    
    private RtlCFG cfg;
    /** Mapping from a node whose expression can be replaced with an identifier
    to the nodes that compute this expression. */
    private Map<DiGraph.Node,Set<DiGraph.Node>> reachExprs;
    private FreshIdentGenerator genIdent;


    /** For each node "x" in this set, consider "x:=e" the expression assigned to
    an identifier. Its nodes maps to the identifier in [copyName]. */
    private Map<DiGraph.Node,Set<Ident>> mustAddCopyHere = new Hashtable<>();
    private Map<DiGraph.Node, Ident> copyName = new Hashtable<>();

    CSE(final Function f) {
        cfg = new RtlCFG(f);

        genIdent = new FreshIdentGenerator("cse", f);

        // Searches which expressions can be replaced.
        reachExprs = new AvailableExpressions(f, cfg).reachableExpressions();

        System.err.println(reachExprs);

        // Builds the structures required to perform the CSE.
        for(DiGraph.Node cse : reachExprs.keySet()) {
            // There is one fresh identifier per replaceable node. Every source node of that node
            // copies its result into it.
            Ident y = genIdent.fresh();

            copyName.put(cse, y);

            // A source node feeding several replaceable nodes collects several identifiers and
            // gets one copy for each.
            for(DiGraph.Node n : reachExprs.get(cse)) {
                Set<Ident> idents = mustAddCopyHere.get(n);

                if(idents == null) {
                    idents = new HashSet<>();
                    mustAddCopyHere.put(n, idents);
                }

                idents.add(y);
            }
        }
    }


    public Transform.TransformInstrResult transform(final BuiltIn inst) {
        DiGraph.Node node = cfg.node(inst);
        Instr after;

        // The recomputation becomes a copy from the fresh identifier filled at the source nodes.
        if (reachExprs.containsKey(node))
            after = new Assign(inst.target, copyName.get(node));
        else
            after = inst;

        TransformInstrResult res = new TransformInstrResult(after);

        // Copies are appended after the computation so each fresh identifier holds this node's
        // value.
        if(mustAddCopyHere.containsKey(node))
            for(Ident y : mustAddCopyHere.get(node)) {
                // inst.target is still defined when the node itself was replaced, so a node can be
                // both replaced and a source.
                res.addAfter.add(new Assign(y, inst.target));
            }

        return res;
    }

    /**
     * This follows the same scheme as for builtins, with inst.ident as the defined identifier.
     */
    public Transform.TransformInstrResult transform(final MemRead inst) {
        DiGraph.Node node = cfg.node(inst);
        Instr after;

        if (reachExprs.containsKey(node))
            after = new Assign(inst.ident, copyName.get(node));
        else
            after = inst;

        TransformInstrResult res = new TransformInstrResult(after);

        if(mustAddCopyHere.containsKey(node))
            for(Ident y : mustAddCopyHere.get(node)) {
                res.addAfter.add(new Assign(y, inst.ident));
            }

        return res;
    }
}
