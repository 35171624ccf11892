package rtl.graph;

import java.io.PrintStream;

import rtl.Ident;

/**
 * Interference graph of RTL programs.
 */

abstract public class AbstractInterferenceGraph extends Graph {
	/**
	  * Every interference graph must implement these two methods correctly.
	  */
	abstract public Ident ident(Node n);

	/**
	 * node and ident must be inverses. show needs ident(n) to be non-null for every node.
	 */
	abstract public Node node(Ident v);

	// display

	public void show(PrintStream os) {
		// Prints one line per node: its identifier, then its neighbours.
		for (Node n : nodes()) {
			os.print(" " + ident(n).toString());
			os.print(": ");
			for (Node m : n.adj()) {
				os.print(ident(m).toString());
				os.print(" ");
			}
			os.println();
		}
	}
}
