/*
 * Computes, for each control-flow node, which expressions are available, then finds recomputations
 * whose earlier computations can be reused. Expressions are built-in operations that have a
 * target, other than Alloc, and memory reads. The constructor runs a forward fixed point: every
 * node starts with the full expression set, and each pass intersects the predecessors' out-sets
 * and then applies kill and gen, until no in-set or out-set changes. reachableExpressions then
 * takes each node whose own expression is already available on entry and searches backwards for
 * the nodes computing it. An optional debug recorder receives the maps after each pass.
 */
package rtl;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

/** Performs the available expressions analysis used by the CSE - Common Subexpression Elimination. */

public class AvailableExpressions {

    /**
     * Runs the analysis on a fixed example file under Global.currentPath and prints, per function,
     * the recorded pass maps and the reuse candidates.
     */
    public static void main(String[] args) {

        try (FileInputStream in = new FileInputStream(Global.currentPath + "/rtl/examples/ChallengeTP4.rtl")) {
            Program prog = Parser.run(in);

            for (Function f : prog.functions) {
                System.out.println(f.headerToString());
                RtlCFG cfg = new RtlCFG(f);
                DataFlowDebug dfd = new DataFlowDebug(f, cfg);
                AvailableExpressions ae = new AvailableExpressions(f, cfg, dfd);

                dfd.show(System.out, false);

                ae.showReachableExprSources(System.out, ae.reachableExpressions());
            }

        }
        catch(Throwable e) {
            System.out.println("Available expressions analysis failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Set element type; subclasses override equals and hashCode so that equal expressions at
     * different nodes are merged.
     */
    private static abstract class Expr {
        /**
         * True when a definition of x changes this expression's value; killExpr relies on it.
         */
        abstract boolean containsIdent(Ident x);
    }

    /**
     * A memory read, identified by its memory reference alone.
     */
    private static class ReadExpr extends Expr {
        final MemRef mr;

        ReadExpr(MemRef mr) {
            this.mr = mr;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof  ReadExpr))
                return false;
            ReadExpr other = (ReadExpr) o;

            return mr.equals(other.mr);
        }

        @Override
        public int hashCode() {
            return mr.hashCode();
        }

        @Override
        public String toString() { return mr.toString(); }

        @Override
        boolean containsIdent(Ident x) {
            // Only the base identifier of the reference is checked.
            return mr.ident.equals(x);
        }
    }

    /**
     * An operator over an ordered argument list; List equality is order-sensitive, so Add(a, b)
     * and Add(b, a) are distinct expressions.
     */
    private static class BuiltInExpr extends Expr {
        final String operator;
        final List<Operand> args;

        BuiltInExpr(String operator, List<Operand> args) {
            this.operator = operator;
            this.args = args;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof BuiltInExpr))
                return false;

            BuiltInExpr other = (BuiltInExpr) o;

            return operator.equals(other.operator) && args.equals(other.args);
        }

        @Override
        public int hashCode() {
            return operator.hashCode() + 31 * args.hashCode();
        }

        @Override
        public String toString() {
            String argstr = args.toString(); // [ ... ]
            // Strips the brackets of List.toString, so operator Add with args [a, b] prints as
            // Add(a, b).
            return operator + "(" + argstr.substring(1, argstr.length()-1) + ")";
        }

        @Override
        boolean containsIdent(Ident x) {
            return args.contains(x);
        }
    }

    /**
     * Current available-expression sets on entry to and on exit from each node.
     */
    private Map<DiGraph.Node,Set<Expr>> aeIn = new Hashtable<>();
    private Map<DiGraph.Node,Set<Expr>> aeOut = new Hashtable<>();

    /**
     * Copies taken just before each node is updated in a pass; isFixedPoint compares against them.
     */
    private Map<DiGraph.Node,Set<Expr>> aeInPrevious = new Hashtable<>();
    private Map<DiGraph.Node,Set<Expr>> aeOutPrevious = new Hashtable<>();

    private final DataFlowDebug dfd;
    private Function f;
    private RtlCFG cfg;

    /**
     * Construction runs the whole fixed point at once; dfd may be null.
     */
    public AvailableExpressions(Function f, RtlCFG cfg, DataFlowDebug dfd) {
        this.f = f;
        this.cfg = cfg;
        this.dfd = dfd;
        build();
    }

    public AvailableExpressions(Function f, RtlCFG cfg) {
        this(f, cfg, null);
    }

    private void build() {
        Set<Expr> exprs = allExpressions(f);

        // Every node starts at the full expression set, so intersections only shrink it. All nodes
        // share one set object, but onePass always puts fresh sets and never mutates it.
        for(DiGraph.Node n : cfg.nodes()){
            aeIn.put(n, exprs);
            aeOut.put(n, exprs);
        }

        // One pass runs before the first check, because the previous maps are empty until then.
        onePass();

        while(!isFixedPoint()) onePass();
    }

    /**
     * x is killed at n when n defines one of x's identifiers, or when x is a memory read and n is
     * a call or memory write.
     */
    private boolean killExpr(Expr x, DiGraph.Node n) {
        // the following is valid only if identifiers are static single assignment form.

        for(Ident d : cfg.def(n))
            if(x.containsIdent(d))
                return true;

        // This is valid for mini CPIL only if the program is memory safe.
        // TODO : The AE analysis assumes the program is memory safe. This is indeed
        // the case in MiniCPIL but not always in other languages.
        if(x instanceof ReadExpr) {
            // For reads, any call or memory write at n kills every read expression whatever its
            // address; a write to [q] kills the read of [p].
            Object i = cfg.instr(n);

            return i instanceof Call || i instanceof MemWrite;
        }

        return false;
    }

    /** One iteration on all nodes of the graph. */
    private void onePass() {
        // Nodes are updated in iteration order, so a node already sees out-sets that earlier nodes
        // produced in this same pass.
        for(DiGraph.Node n : cfg.nodes()) {
            aeInPrevious.put(n, new HashSet<>(aeIn.get(n)));
            aeOutPrevious.put(n, new HashSet<>(aeOut.get(n)));

            // intersection where the empty set means BOT
            {
                // The first predecessor's out-set is copied and each later one intersected; a node
                // without predecessors gets the empty set. Example: out-sets {Add(a,b), [p]} and
                // {Add(a,b)} give {Add(a,b)}.
                Set<Expr> p = new HashSet<>(); // empty = BOT
                int i = 0;

                for(DiGraph.Node pred : n.pred()) {
                    if(i == 0) p = new HashSet<>(aeOut.get(pred));
                    else p.retainAll(aeOut.get(pred));
                    i++;
                }

                aeIn.put(n, p);
            }

            // gen and kill operators
            {
                // out = (in minus killed) plus the node's own expression unless the node kills it;
                // t = Add(t, 1) defines t, so Add(t, 1) is not generated.
                Set<Expr> n_gen_kill = new HashSet<>(aeIn.get(n));

                for(Expr x : aeIn.get(n))
                    if( killExpr(x, n) )
                        n_gen_kill.remove(x);

                Expr x = exprAtNode(n);

                if(x != null && !killExpr(x, n))
                    n_gen_kill.add(x);

                aeOut.put(n, n_gen_kill);           
            }   
        }

        if(dfd != null)
            dfd.recordCurrentMaps(aeIn, aeOut);
    }

    private boolean isFixedPoint() {
        // Hashtable and set equality compare contents, relying on the Expr equals overrides.
        return aeIn.equals(aeInPrevious) && aeOut.equals(aeOutPrevious);
    }

    /**
     * Phis contribute nothing; equal expressions from different instructions merge in the set.
     */
    private static Set<Expr> allExpressions(Function f) {
        Set<Expr> res = new HashSet<>();

        ExprInstr vInstr = new ExprInstr();

        for(Block b : f.blocks)
            for(Instr i : b.instrs) {
                Expr x = i.accept(vInstr);
                if(x != null)
                    res.add(x);
            }

        return res;
    }

    /** Returns the expression present at node n, if present. */
    private Expr exprAtNode(DiGraph.Node n) {
        Object instr = cfg.instr(n);

        // A node whose payload is not an Instr carries no expression.
        if(!(instr instanceof Instr)) return null;

        return ((Instr)instr).accept(new ExprInstr());
    }

    /** Tests whether node n computes an expression equal to x. */
    private boolean useExpr(Expr x, DiGraph.Node n) {
        // When exprAtNode returns null, equals yields false.
        return x.equals(exprAtNode(n));
    }

    /** Calcule l'ensemble des expressions reachables. Une expression est
    reachable si elle est à la fois l'expression d'un noeud et dans l'ensemble
    des expressions disponibles en entrée. */
    public Map<DiGraph.Node,Set<DiGraph.Node>> reachableExpressions() {
        // Keys are only nodes recomputing an expression already available on entry; each value
        // holds the nodes found backwards that compute it.
        Map<DiGraph.Node,Set<DiGraph.Node>> reach = new Hashtable<>();

        for(DiGraph.Node n : cfg.nodes()) {
            Expr x = exprAtNode(n);
            if(x != null && aeIn.get(n).contains(x))
                reach.put(n, new SearchDefNodes(x).start(n));
        }

        return reach;
    }

    /** Shows the reachable expressions results. */
    public void showReachableExprSources(PrintStream ps,
    Map<DiGraph.Node, Set<DiGraph.Node>> reach) {
        // Entries print in Hashtable iteration order, not graph order.
        reach.forEach((n, srcs) -> {
            Expr x = exprAtNode(n);
            ps.println("  CSE possible at node " + n + " with nodes " + srcs
            + " and expression " + (x == null ? "NULL" : x.toString()));
        });
    }

    //////////////////////////////////////////////////////////////////////////

    private class SearchDefNodes {
        /**
         * visited stops cycles and repeated visits across joining branches; one instance serves
         * one start node.
         */
        private Set<DiGraph.Node> visited = new HashSet<>();
        private Set<DiGraph.Node> defNodes = new HashSet<>();
        private Expr e;

        public SearchDefNodes(Expr e) {
            this.e = e;
        }

        /**
         * The start node is not tested itself, only reached again through a loop, in which case it
         * can list itself.
         */
        public Set<DiGraph.Node> start(DiGraph.Node n) {
            for(DiGraph.Node p : n.pred())
                visit(p);
            return defNodes;
        }

        private void visit(DiGraph.Node n) {
            if(visited.contains(n))
                return;

            visited.add(n);

            // The backward walk stops at the first node on each path that computes e; these are
            // the reuse sources.
            if(useExpr(e, n)) {
                defNodes.add(n);
                return;
            }

            for(DiGraph.Node p : n.pred())
                visit(p);
        }
    }

    /////////////////////////////////////////////////////////////////////////

    /** This visitor returns the expression of an instruction. */
    private static class ExprInstr implements InstrVisitor<Expr> {
        /**
         * Assignments, calls and memory writes yield no expression.
         */
        public Expr visit(final Assign inst) {
            return null;
        }
        
        public Expr visit(final BuiltIn inst) {
            // Without a target there is no value to reuse.
            if(inst.target == null)
                return null;
            // Alloc is excluded, so two allocations with equal arguments never count as one value.
            if(inst.operator.equals("Alloc"))
                return null;
            return new BuiltInExpr(inst.operator, inst.args);
        }
        
        public Expr visit(final Call inst) {
            return null;
        }
        
        public Expr visit(final MemRead inst) {
            return new ReadExpr(inst.memRef);
        }
        
        public Expr visit(final MemWrite inst) {
            return null;
        }
    }
}
