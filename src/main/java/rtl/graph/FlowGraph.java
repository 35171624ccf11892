/*
 * Abstract directed graph of a function's instructions, where subclasses map instructions and end
 * instructions to nodes and supply the entry node and each node's defined and used identifiers.
 */
package rtl.graph;

import java.io.PrintStream;
import java.util.Set;

import rtl.EndInstr;
import rtl.Ident;
import rtl.Instr;

abstract public class FlowGraph extends DiGraph {
	
	// abstract methods to be implemented by subclasses
	
	abstract public DiGraph.Node entry();
	abstract public DiGraph.Node node(Instr i);
	abstract public DiGraph.Node node(EndInstr i);
	abstract public Object instr(DiGraph.Node n);
	abstract public Set<Ident> def(DiGraph.Node n);
	abstract public Set<Ident> use(DiGraph.Node n);
	
	/**
	 * Prints one line per node with its defs, uses and successors.
	 */
	public void show(PrintStream os) {
		for (DiGraph.Node n:nodes()) {
			os.print("  " + n.toString());
			os.print(": " + def(n).toString() + " ");
			os.print(use(n).toString() + "; goto ");
			os.print(n.succ().toString());
			os.println();
		}
	}
}
