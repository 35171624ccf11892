package rtl;

import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph.Node;
import rtl.graph.FlowGraph;
import rtl.graph.RtlCFG;

/**
 * Reaching definition analysis.
 */
public class ReachableDef {
	/**
	 * Runs the analysis on the Factorial example under Global.currentPath and prints the maps of
	 * each function; any failure is only printed.
	 */
	public static void main(String[] args) {		
		try (FileInputStream in = new FileInputStream(Global.currentPath + "/rtl/examples/Factorial.rtl")) {
			Program prog = Parser.run(in);
			// full output unless the first argument is "short"
			boolean detailed = args.length <= 0 || !args[0].equals("short");
			
			for (Function function : prog.functions) {
				System.out.println(function.headerToString());
				RtlCFG g = new RtlCFG(function); 
				DataFlowDebug debug = new DataFlowDebug(function, g);
				new ReachableDef(g , debug);
				debug.show(System.out, detailed);				
			}
		} catch(Throwable t) {
			System.out.println("Reaching definitions analysis failed: " + t.getMessage());
		}
	}
	
	//Using class because we need equality on pair values
	private class RDPair{
		final Ident ident;
		final Node node;
		RDPair (Ident ident, Node node){
			this.ident=ident;
			this.node=node;
		}
		/**
		 * Value equality on both fields lets HashSet and the set comparison in isFixedPoint treat
		 * rebuilt pairs as the same definition.
		 */
		@Override public boolean equals(Object o) {
	        if (!(o instanceof RDPair))
	            return false;
	        RDPair p=(RDPair) o;
	        return this.ident.equals(p.ident) && this.node.equals(p.node);
		}
		@Override public int hashCode() {
			return ident.hashCode()+31*node.hashCode();
		}
		@Override public String toString() { return "(" + ident + "," + node + ")";	}

		
	}
	
	
	private Map<Node, Set<RDPair>> rdIn = new Hashtable<>();
	private Map<Node, Set<RDPair>> rdOut = new Hashtable<>();
	private Map<Node, Set<RDPair>> rdInPrevious = new Hashtable<>();
	private Map<Node, Set<RDPair>> rdOutPrevious = new Hashtable<>();
	private final DataFlowDebug debug;
	private RtlCFG g;
	
	/**
	 * The analysis is complete when the constructor returns; the debug recorder may be null.
	 */
	public ReachableDef(RtlCFG g, DataFlowDebug debug) {
		this.g = g;
		this.debug = debug;
		this.build();
	}

	public ReachableDef(RtlCFG g) {
		this(g,null);
	}
	
	//build the in/out sets of reaching definitions
	//at each program points.
	private void build() {
		//initialize all the vector
		Node entry = this.g.entry();
		for(Node n : g.nodes()) {
			//On remplit rdIN de paires (v,ni) où ni est le neoud de la definition 
			//On commence par remplir rdIn avec les paramètres de la fonction, comme si ils étaient définis dans le neoud d'entrée, ce qui permet de renvoyer un noeud sans erreur lors de l'utilisation de l'ud/du
			rdIn.put(n,new HashSet<>());
			if (n.equals(entry) && !g.def(entry).isEmpty()) {
				for (Ident p : g.def(n)) {
					rdIn.get(n).add(new RDPair(p,n));
				}
			}

			rdOut.put(n,new HashSet<>());
		}

		//first pass
		onePass(g);
		//all the others
		while(!isFixedPoint(g))
			onePass(g);
	}

	public void onePass(FlowGraph g){
		for(Node n : g.nodes()) {
			rdInPrevious.put(n, new HashSet<>(rdIn.get(n)));
			rdOutPrevious.put(n, new HashSet<>(rdOut.get(n)));
			
			// IN(i) = U(p in P(i)) OUT(p)
			Set<RDPair> s1=new HashSet<>();
			// Predecessors earlier in node order already hold this pass's OUT, later ones the
			// previous pass's.
			for (Node p : n.pred()) {
				s1.addAll(rdOut.get(p));
			}
			rdIn.put(n, s1);
			
			//OUT(i) = (IN(i)\Def(i)) U I(i)
			Set<RDPair> out = new HashSet<>(rdIn.get(n));
			// Kills every definition of an ident defined here, whatever node made it. Example: IN
			// {(x,n1),(y,n2)} where n defines x gives OUT {(y,n2),(x,n)}.
			for (RDPair p:rdIn.get(n)) {
				if(g.def(n).contains(p.ident)) {
					out.remove(p);
				}
			}
			
			for(Ident id:g.def(n)) {
				out.add(new RDPair(id,n));
			}
			
			rdOut.put(n, out);
			
		}
		if(this.debug != null)
			this.debug.recordCurrentMaps(rdIn, rdOut);
	}

	public boolean isFixedPoint(FlowGraph g){
		// Relies on onePass having filled the previous maps for every node.
		for(Node n : g.nodes()) {
			if(!rdIn.get(n).equals(rdInPrevious.get(n)))
				return false;
			if(!rdOut.get(n).equals(rdOutPrevious.get(n)))
				return false;
		}
		return true;
	}
	
	private Map<Node, Map<Ident, Set<Node>>> ud = null;
	private Map<Node, Map<Ident, Set<Node>>> du = null;

	//chaines use-def
	public Map<Node, Map<Ident, Set<Node>>> UseDef(){
		// Computed once from rdIn and cached. A use with no reaching definition maps to an empty
		// set.
		if (this.ud != null)
			return this.ud;
		this.ud = new Hashtable<>();
		// for each node, for each use, all definitions
		for(Node n: g.nodes()) {
			Map<Ident, Set<Node>> mnd = new Hashtable<>();
			this.ud.put(n, mnd);
			for(Ident use: g.use(n)) {
				Set<Node> nd = new HashSet<>();
				mnd.put(use, nd);
				for(RDPair rd : rdIn.get(n)) {
					if(use.equals(rd.ident))
						nd.add(rd.node);
				}
			}
		}
		return this.ud;
	}

	//chaines def-use
	public Map<Node, Map<Ident, Set<Node>>> DefUse(){
		if (this.du != null)
			return this.du;
		// Def-use inverts use-def: n is added under every definition node that reaches one of its
		// uses.
		if (this.ud == null)
			this.UseDef();
		this.du = new Hashtable<>();
		// initliaze
		for(Node n: g.nodes()) {
			Map<Ident, Set<Node>> mnd = new Hashtable<>();
			this.du.put(n, mnd);
			for(Ident def: g.def(n))
				mnd.put(def, new HashSet<>());
		}
		// filling
		for(Node n: g.nodes()) {
			Map<Ident, Set<Node>> mpdef = this.ud.get(n);
			for(Ident def : mpdef.keySet()) {
				Set<Node> nd = mpdef.get(def);
				// Each reaching node d came from an RDPair built from g.def(d), so du.get(d)
				// already holds def.
				for(Node d: nd)
					this.du.get(d).get(def).add(n);
			}
		}
		return this.du;
	}
}
