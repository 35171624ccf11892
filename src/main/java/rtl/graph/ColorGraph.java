/*
 * Colors the nodes of an interference graph with at most nbMaxColor colors. The constructor copies
 * each node's neighbour set and degree, then colorier() removes one node per recursive call,
 * preferring one with fewer than nbMaxColor remaining neighbours, and on return gives it the
 * lowest color unused by its colored neighbours. When no such node remains, one is removed anyway
 * and later spilled instead of colored. Results land in the color map and the spilled set, which
 * verify() checks against the copied adjacency; main runs this with four colors on each function
 * read from standard input.
 */
package rtl.graph;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.Function;
import rtl.Ident;
import rtl.Liveness;
import rtl.Parser;
import rtl.Program;
import rtl.graph.Graph.Node;

public class ColorGraph extends AbstractColorGraph {
	public static void main(String args[]) {
		try {
			Program p = Parser.run(System.in);
			for (Function f : p.functions) {
				RtlCFG cfg = new RtlCFG(f);
				Liveness live = new Liveness(cfg);
				live.build();
				InterferenceGraph interferenceGraph = new InterferenceGraph(cfg, live);
				ColorGraph g = new ColorGraph(interferenceGraph, 4);
				if (g.verify()) {
					 if (g.spilled.size() > 0)
					 System.out.println("COLORS " + f.name + " OK "
					 + g.spilled.size() + " spilled vars");
					 else System.out.println("COLORS " + f.name + " OK");
				} else
					System.out.println("COLORS " + f.name + " KO!!!!");
			}
		} catch (Throwable e) {
			System.out.println("Graph coloring failed: " + e.getMessage());
		}
	}

	private AbstractInterferenceGraph g;
	private int nbMaxColor;
	public Map<Ident, Integer> color;
	public Set<Ident> spilled = new HashSet<Ident>();
	private Set<Node> done = new HashSet<Node>();
	private Map<Node, Set<Node>> adj = new Hashtable<Node, Set<Node>>();
	private Map<Node, Integer> degree = new Hashtable<Node, Integer>();
	private int maxColor;

	/**
	 * With one color per node, no node can reach the degree limit as long as no node is its own
	 * neighbour, so every node is colored and nothing is spilled.
	 */
	public ColorGraph(AbstractInterferenceGraph g) {
		this(g, g.nodes().size());
	}

	public ColorGraph(AbstractInterferenceGraph g, int nbMaxColor) {
		this(g, nbMaxColor, new Hashtable<Ident, Integer>());
	}

	/**
	 * The given map is filled in place, and its existing entries count as precolored: those nodes
	 * are never removed and keep their color.
	 */
	public ColorGraph(AbstractInterferenceGraph g, int nbMaxColor, Map<Ident, Integer> color) {
		this.nbMaxColor = nbMaxColor;
		maxColor = 0;
		this.g = g;
		this.color = color; // hashtable des coloriages
		for (Node n : g.nodes()) {
			adj.put(n, new HashSet<Node>(n.adj()));
			degree.put(n, n.adj().size());
		}
		colorier();
	}

	// return the color of a node
	public int color(Node n) {
		return color.get(g.ident(n)).intValue();
	}

	private void colorier() {
		Node n = trivialNode();
		if (n != null) {
			done.add(n);
			enleveNoeud(n);
			if (debug)
				System.out.println("choosing trivial node " + g.ident(n));
			colorier();
			if (debug)
				System.out.println("coloring " + g.ident(n));
			// Colors are chosen on the way back out of the recursion, so nodes removed later are
			// colored first. Since a trivial node had fewer than nbMaxColor unremoved neighbours
			// when picked, and only those can hold a color now, okColor finds a free slot.
			int c = okColor(n, n.adj());
			if (c >= maxColor)
				maxColor++;
			color.put(g.ident(n), c);
			return;
		}
		n = nonVuNode();
		if (n != null) {
			done.add(n);
			enleveNoeud(n);
			if (debug)
				System.out.println("choosing node " + g.ident(n));
			colorier();
			if (debug)
				System.out.println("spilling " + g.ident(n));
			// A spilled node gets no entry in color, so okColor ignores it when coloring its
			// neighbours.
			spilled.add(g.ident(n));
			return;
		}
	}

	// verification du graphe
	public boolean verify() {
		for (Node n : g.nodes()) {
			if (color.containsKey(g.ident(n))) {
				if (color.get(g.ident(n)) > nbMaxColor) {
					System.out.println("la couleur de la variable " + g.ident(n) + " est trop grande");
					return false;
				}
				for (Node a : adj.get(n)) {
					if (color.containsKey(g.ident(a))
							&& color.get(g.ident(n)) == color.get(g.ident(a))) {
						System.out.println("erreur de coloriage sur l'arc " + g.ident(n) + "[" + color.get(g.ident(n)) + "]" + " -- "
								+ g.ident(a) + "[" + color.get(g.ident(a)) + "]");
						return false;
					}
				}
			} else {
				if (!spilled.contains(g.ident(n))) {
					System.out.println("la variable " + g.ident(n) + " n'a pas de couleur et n'est pas spill\u00e9e");
					return false;
				}
			}
		}
		return true;
	}

	private static boolean debug = false;

	private int okColor(Node n, Set<Node> adj) {
		if (debug)
			System.out.print("okColor(" + g.ident(n) + ",{");
		if (debug)
			for (Node a : adj)
				System.out.print(g.ident(a).toString() + "[" + color.get(g.ident(a)) + "] ");
		boolean ok[] = new boolean[nbMaxColor];
		for (int i = 0; i < nbMaxColor; i++)
			ok[i] = true;
		// Example: with four colors and neighbours colored 0 and 2, ok becomes [false, true,
		// false, true] and 1 is returned.
		for (Node a : adj)
			if (color.containsKey(g.ident(a)))
				ok[color.get(g.ident(a)).intValue()] = false;
		int i = 0;
		while (!ok[i])
			i++;
		if (debug)
			System.out.println("}) = " + i);
		return i;
	}

	private void enleveNoeud(Node n) {
		// Only neighbours still in the graph lose a degree, keeping degree equal to the count of
		// unremoved neighbours that trivialNode tests.
		for (Node a : n.adj())
			if (!done.contains(a))
				degree.put(a, degree.get(a) - 1);
	}

	private boolean precolored(Node n) {
		return color.containsKey(g.ident(n));
	}

	private Node trivialNode() {
		for (Node n : g.nodes())
			if (!done.contains(n) && !precolored(n) && degree.get(n) < nbMaxColor)
				return n;
		return null;
	}

	private Node nonVuNode() {
		for (Node n : g.nodes())
			if (!done.contains(n) && !precolored(n))
				return n;
		return null;
	}
}
