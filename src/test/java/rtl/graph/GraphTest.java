/*
 * Runs the graph tools' main methods on small programs and checks what they print: a dot flow
 * graph, an interference neighbour list, a dot interference graph with colours, and a colouring
 * report. LOOP has a back edge from L2 to L1 and a block L4 that no edge reaches; CLIQUE keeps
 * five values live together.
 */
package rtl.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rtl.Run;

public class GraphTest {
    static final String LOOP = """
            func F.f(n)
            L0:
              i = 0
              goto L1
            L1:
              c = Lt(i, n)
              if c then L2 else L3
            L2:
              i = Add(i, 1)
              goto L1
            L3:
              return i
            L4:
              x = 1
              goto L3
            """;

    /** Five values live at once. */
    public static final String CLIQUE = """
            func K.k()
            L0:
              a = 1
              b = 2
              c = 3
              d = 4
              e = 5
              s = Add(a, b)
              s = Add(s, c)
              s = Add(s, d)
              s = Add(s, e)
              return s
            """;

    @Test
    public void flowGraphIsDrawnWithItsLoopAndUnreachableBlock() throws Exception {
        // In the expected edges, n4 branches to n5 and n7, n6 jumps back to the compare n3, and
        // L4's goto n9 still gets an edge to the return n7 even though nothing jumps into L4.
        String out = Run.main(RtlCFG::main, LOOP).out;
        assertTrue(out, out.startsWith("digraph G {\n"));
        assertTrue(out, out.contains("    subgraph cluster_F_f {\n        label=\"F.f(n)\""));
        assertTrue(out, out.contains("        subgraph cluster_F_f_L4 {"));
        assertTrue(out, out.contains("            F_fn8 [label=\"[n8] x = 1\" style=filled fillcolor=white]"));
        assertTrue(out, out.contains("        F_fn0 -> {F_fn1 }\n"));
        assertTrue(out, out.contains("        F_fn4 -> {F_fn5 F_fn7 }\n"));
        assertTrue(out, out.contains("        F_fn6 -> {F_fn3 }\n"));
        assertTrue(out, out.contains("        F_fn9 -> {F_fn7 }\n"));
    }

    @Test
    public void interferenceGraphListsNeighbours() throws Exception {
        // Each line names a variable and those live alongside it; x meets only i, because i stays
        // live through L4 until it is returned.
        assertEquals("func F.f(n)\nn: i c \ni: n c x \nc: i n \nx: i \n",
                Run.main(InterferenceGraph::main, LOOP).out);
    }

    @Test
    public void interferenceDotDrawsEachEdgeOnceAndColorsNodes() throws Exception {
        // The arguments ask for dot output of F.f with two colours, so Fac never appears. Nodes
        // follow first appearance (n0 n, n1 i, n2 c, n3 x), and each edge is listed once, from the
        // later node.
        String out = Run.main(InterferenceGraph::main, LOOP + Run.FACTORIAL, "dot", "F.f", "2").out;
        assertTrue(out, out.contains("        F_fn0 -- {}\n        F_fn1 -- {F_fn0 }\n"
                + "        F_fn2 -- {F_fn1 F_fn0 }\n        F_fn3 -- {F_fn1 }\n"));
        // n, i and c interfere with each other: with two colors one of them is spilled, left white
        assertTrue(out, out.contains("F_fn0 [label=\"n\" style=filled fillcolor=white]"));
        assertTrue(out, out.contains("F_fn1 [label=\"i\" style=filled fillcolor=blue]"));
        assertTrue(out, !out.contains("Fac"));
        // a tenth color has no palette entry and is left white
        StringBuilder clique = new StringBuilder("func K.k()\nL0:\n");
        // After the ten definitions all of v0 to v9 are live at once, because each is still needed
        // by an Add, so ten colours are required.
        for (int v = 0; v < 10; v++)
            clique.append("  v" + v + " = " + v + "\n");
        for (int v = 1; v < 10; v++)
            clique.append("  s = Add(v0, v" + v + ")\n");
        clique.append("  return s\n");
        out = Run.main(InterferenceGraph::main, clique.toString(), "dot", "K.k", "10").out;
        assertTrue(out, out.contains("K_kn0 [label=\"v0\" style=filled fillcolor=white]"));
    }

    @Test
    public void coloringWithFourColorsSpillsOnlyWhereNeeded() throws Exception {
        // The expected report spills one variable in K.k, where five values are live together,
        // while both factorial functions colour fully.
        assertEquals("COLORS Fac.ComputeFac OK\nCOLORS Main.main OK\nCOLORS K.k OK 1 spilled vars\n",
                Run.main(ColorGraph::main, Run.FACTORIAL + CLIQUE).out);
    }
}
