package rtl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

/**
 * Records the in and out values of every node after each pass of a data-flow analysis, as text,
 * since the analyses go on changing their maps, and shows them node by node.
 */
public class DataFlowDebug {
    private final Function f;
    private final RtlCFG cfg;
    private final List<Map<DiGraph.Node, String>> ins = new ArrayList<Map<DiGraph.Node, String>>();
    private final List<Map<DiGraph.Node, String>> outs = new ArrayList<Map<DiGraph.Node, String>>();

    public DataFlowDebug(Function f, RtlCFG cfg) {
        this.f = f;
        this.cfg = cfg;
    }

    public void recordCurrentMaps(Map<DiGraph.Node, ?> in, Map<DiGraph.Node, ?> out) {
        ins.add(snapshot(in));
        outs.add(snapshot(out));
    }

    private static Map<DiGraph.Node, String> snapshot(Map<DiGraph.Node, ?> values) {
        Map<DiGraph.Node, String> res = new Hashtable<DiGraph.Node, String>();
        values.forEach((n, v) -> res.put(n, String.valueOf(v)));
        return res;
    }

    /** Shows every recorded pass in order when detailed, else the last one only. */
    public void show(PrintStream os, boolean detailed) {
        for (int pass = detailed ? 0 : ins.size() - 1; pass < ins.size(); pass++) {
            os.println("  pass " + (pass + 1));
            showNode(os, pass, cfg.entry(), "entry");
            for (Block b : f.blocks) {
                os.println("  " + b.label + ":");
                for (Instr i : b.instrs)
                    showNode(os, pass, cfg.node(i), i.toString());
                showNode(os, pass, cfg.node(b.getEnd()), b.getEnd().toString());
            }
        }
    }

    private void showNode(PrintStream os, int pass, DiGraph.Node n, String text) {
        os.println("    " + n + ": " + text + "  in " + ins.get(pass).get(n) + "  out " + outs.get(pass).get(n));
    }
}
