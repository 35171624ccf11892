/*
 * Builds an interference graph for one function from its control-flow graph and a finished
 * liveness analysis, with one node per variable: a variable defined at an instruction interferes
 * with each variable live after it. main either prints each function's adjacency lists or, given
 * the argument dot, writes a DOT drawing whose nodes are filled using a ColorGraph coloring. Two
 * maps keep identifiers and nodes in one-to-one correspondence, and makeNode is the only place
 * that creates nodes.
 */
package rtl.graph;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;

import rtl.Assign;
import rtl.Function;
import rtl.Ident;
import rtl.Liveness;
import rtl.Parser;
import rtl.Program;

/**
 * Interference graph of RTL programs.
 */

public class InterferenceGraph extends AbstractInterferenceGraph {
    public static void main(String args[]) {
        try {

            Program p = Parser.run(System.in);
            // Arguments after dot are an optional function name, limiting output to that function,
            // then an optional color count; for example dot f 4 draws only f, colored with four
            // colors.
            if (args.length > 0 && args[0].equals("dot")) {
                String f = null;
                if (args.length > 1)
                    f = args[1];
                if (args.length > 2)
                    nbColor = Integer.parseInt(args[2]);
                dotProgram(p, f, System.out);
            } else {
                for (Function f : p.functions) {
                    System.out.println(f.headerToString());
                    RtlCFG cfg = new RtlCFG(f);
                    Liveness live = new Liveness(cfg);
                    live.build();
                    InterferenceGraph g = new InterferenceGraph(cfg, live);
                    g.show(System.out);
                }
            }
        } catch (Throwable e) {
            System.out.println("Interference graph construction failed: " + e.getMessage());
        }
    }

    private Map<Ident, Node> nodeMap = new Hashtable<Ident, Node>();
    private Map<Node, Ident> identMap = new Hashtable<Node, Ident>();

    // ident : Node
    public Ident ident(Node n) {
        return identMap.get(n);
    }

    // node : Ident
    public Node node(Ident v) {
        return nodeMap.get(v);
    }

    // using a map, because the result returned has to be same Object
    public Node makeNode(Ident v) {
        // Reusing the node already mapped to v gives each variable one node, so edges found at
        // different instructions meet at the same node.
        if (nodeMap.containsKey(v))
            return nodeMap.get(v);
        Node n = new Node();
        nodeMap.put(v, n);
        identMap.put(n, v);
        return n;
    }

    /**
     * Only dotProgram sets cg, so color(Node) and dotFunction can be used only after it has been
     * assigned.
     */
    ColorGraph cg;

    public InterferenceGraph(RtlCFG cfg, Liveness live) {
        // liveness analysis has to be performed before
        for (DiGraph.Node n : cfg.nodes()) {
            for (Ident u : cfg.def(n)) {
                // A node is created for every defined variable even when nothing is live after its
                // definition, so such variables still appear, with no edges.
                Node nu = makeNode(u);
                // v live after instr n
                for (Ident v : live.liveOut(n)) {
                    Node nv = makeNode(v);
                    // add edge if node are distinct AND instr is not a move
                    if (!isMove(u, v, cfg.instr(n)) && !nu.equals(nv))
                        addEdge(nu, nv);
                }
            }
        }
    }

    // true if the instruction is the move "u = v"
    private boolean isMove(Ident u, Ident v, Object node) {
        // Only an Assign can be a move; leaving u = v without an edge lets the coloring give both
        // one color, since they hold the same value after it.
        if (!(node instanceof Assign))
            return false;
        Assign a = (Assign) node;
        // return true if both elements of instruction are the ones searched for
        return a.ident.equals(u) && v.equals(a.operand);
    }

    public void show(PrintStream os) {
        for (Node n : nodes()) {
            os.print(ident(n).toString());
            os.print(": ");
            for (Node m : n.adj()) {
                os.print(ident(m).toString());
                os.print(" ");
            }
            os.println();
        }
    }
    
    /* Below is used to show the DOT code for the program */

    static int nbColor = 9;

    private String color(Node n) {
        String pal9[] = { "red", "blue", "aquamarine", "pink", "yellow", "orange", "magenta", "steelblue", "gold" };
        // Uncolored nodes and colors past the palette are shown white.
        if (cg.color.containsKey(ident(n)) && cg.color.get(ident(n)) < pal9.length)
            return pal9[cg.color.get(ident(n))];
        else
            return "white";
    }

    public void dotFunction(Function f, PrintStream os) {
        // Dots in the function name are replaced by underscores so the name can be used inside the
        // cluster and node identifiers.
        String fname = f.name.toString().replaceAll("\\.", "_");
        os.println("");
        os.println("    subgraph cluster_" + fname + " {");
        os.println("        label=\"" + f.headerToString().substring(5) + "\"");
        os.println("        style=dashed;");
        for (Node n : nodes()) {
            os.println("        " + fname + n.toString() + " [label=\"" + ident(n).toString() + "\" style=filled fillcolor=" + color(n) + "]");
        }
        for (Node n : nodes()) {
            os.print("        " + fname + n.toString() + " -- {");
            for (Node m : n.adj()) {
                if (!m.adj(n))
                    os.print(fname + m.toString() + " ");
            }
            os.println("}");
        }
        os.println("    }");
    }

    public static void dotProgram(Program p, String onlyf, PrintStream os) {
        os.println("graph G {");
        os.println("    node [overlap=scale color=black]");
        os.println("    overlap=scale;");
        os.println("    splines=true;");
        for (Function f : p.functions) {
            // A null onlyf draws every function.
            if (onlyf != null && !onlyf.equals(f.name.toString()))
                continue;
            RtlCFG cfg = new RtlCFG(f);
            Liveness live = new Liveness(cfg);
            live.build();
            InterferenceGraph g = new InterferenceGraph(cfg, live);
            // The coloring must be attached before dotFunction reads it for fill colors; nbColor
            // defaults to nine, the palette size in color(Node), so any color past the palette is
            // drawn white.
            g.cg = new ColorGraph(g, nbColor);
            g.dotFunction(f, os);
        }
        os.println("}");
    }

}
