package rtl.graph;

/**
 * Graph coloring of RTL programs.
 */

abstract public class AbstractColorGraph {

	/**
	 * Every color graph must implement this method correctly.
	 */
	abstract public int color(Graph.Node n);

}
