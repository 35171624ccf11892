package rtl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph.Node;
import rtl.graph.FlowGraph;

/**
 * Calcul de l'analyse de vie.
 *
 * Algorithme de point fixe pur (sans worklist, pas optimal donc, mais proche
 * des equations theoriques). Les noeuds sont visites dans l'ordre du graphe
 * et les passes sont repetees jusqu'a ce que les maps ne changent plus.
 */
public class Liveness extends AbstractLiveness {
	private Map<Node, Set<Ident>> liveIn = new Hashtable<>();
	private Map<Node, Set<Ident>> liveOut = new Hashtable<>();
	/**
	 * Snapshots taken at the start of each node's update; isFixedPoint compares the live maps
	 * against them.
	 */
	private Map<Node, Set<Ident>> liveInPrevious = new Hashtable<>();
	private Map<Node, Set<Ident>> liveOutPrevious = new Hashtable<>();
	private final DataFlowDebug debug;
	private FlowGraph g;

	public Liveness(FlowGraph g, DataFlowDebug debug) {
		this.g = g;
		this.debug = debug;
	}

	public Liveness(FlowGraph g) {
		this.g = g;
		this.debug = null;
	}

	// build the in/out vectors of variable used
	// at each program points.
	@Override
	public void build() {
		// initialize all the vector
		for (Node n : g.nodes()) {
			liveIn.put(n, new HashSet<>());
			liveOut.put(n, new HashSet<>());
		}

		// One pass must run first, because the previous maps are still empty before it. Sets only
		// grow from empty, so the loop ends.
		onePass(g);
		while (!isFixedPoint(g)) {
			onePass(g);
		}
	}

	public void onePass(FlowGraph g) {
		for (Node n : g.nodes()) {
			liveInPrevious.put(n, new HashSet<>(liveIn.get(n)));
			liveOutPrevious.put(n, new HashSet<>(liveOut.get(n)));

			// Uses this node's OUT from the previous pass, so a change reaches IN one pass later.
			// Successors visited earlier already hold this pass's IN.
			Set<Ident> newLiveIn = new HashSet<>(liveOut.get(n));
			newLiveIn.removeAll(g.def(n));
			newLiveIn.addAll(g.use(n));
			liveIn.put(n, newLiveIn);
			Set<Ident> newLiveOut = new HashSet<>();
			for (Node s : n.succ())
				newLiveOut.addAll(liveIn.get(s));
			liveOut.put(n, newLiveOut);
		}
		if (debug != null)
			debug.recordCurrentMaps(liveIn, liveOut);
	}

	public boolean isFixedPoint(FlowGraph g) {
		return liveIn.equals(liveInPrevious) && liveOut.equals(liveOutPrevious);
	}

	@Override
	public Set<Ident> liveIn(Node i) {
		return liveIn.get(i);
	}

	@Override
	public Set<Ident> liveOut(Node i) {
		return liveOut.get(i);
	}

}
