/*
 * Runs an available-copies data-flow analysis over an RTL control-flow graph and reports copies
 * whose destination could be replaced by its source at its uses. The constructor computes IN and
 * OUT sets for every node by repeated forward passes until neither map changes.
 * detectPossibleCopyPropagation then reads those sets together with def-use chains from reaching
 * definitions. An optional debug recorder receives the maps after each pass.
 */
package rtl;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.graph.DiGraph;
import rtl.graph.RtlCFG;

public class CopyPropagation {

  public static void main(String[] args) {
    try {
      for (Function function : Parser.run(System.in).functions) {
        System.out.println(function.headerToString());

        RtlCFG cfg = new RtlCFG(function);
        DataFlowDebug debug = new DataFlowDebug(function, cfg);
        CopyPropagation cp = new CopyPropagation(function, cfg, debug);
        cp.detectPossibleCopyPropagation();
      }
    } catch (Throwable t) {
      // Any failure, errors included, ends the whole run with one message on standard output.
      System.out.println("Copy propagation analysis failed: " + t.getMessage());
    }
  }

  /**
   * Value pair meaning dest was assigned directly from src; equals and hashCode compare both
   * identifiers, so sets drop duplicates and map comparison works.
   */
  private static class Copy {                // dest = src
    final Ident dest, src;

    public Copy(Ident dest, Ident src) {
      this.dest = dest;
      this.src = src;
    }

    /**
     * True if either side is the given identifier, which is how a definition kills this copy.
     */
    boolean contains(Ident ident) {
      return dest.equals(ident) || src.equals(ident);
    }

    public boolean equals(Object o) {
      if (! (o instanceof Copy))
        return false;
      Copy c2 = (Copy) o;
      return dest.equals(c2.dest)
          && src.equals(c2.src);
    }

    public int hashCode() {
      return 31 * dest.hashCode() + src.hashCode();
    }

    @Override
    public String toString() {
      return dest + "=" + src;
    }
  }

  private Map<DiGraph.Node, Set<Copy>> cpIn = new Hashtable<DiGraph.Node, Set<Copy>>();
  private Map<DiGraph.Node, Set<Copy>> cpOut = new Hashtable<DiGraph.Node, Set<Copy>>();
  /**
   * Snapshots taken at the start of each pass so isFixedPoint can compare against the previous
   * result.
   */
  private Map<DiGraph.Node, Set<Copy>> cpInPrevious =
      new Hashtable<DiGraph.Node, Set<Copy>>();
  private Map<DiGraph.Node, Set<Copy>> cpOutPrevious =
      new Hashtable<DiGraph.Node, Set<Copy>>();

  private final DataFlowDebug debug;
  private Function function;
  private RtlCFG cfg;

  public CopyPropagation(Function function, RtlCFG cfg, DataFlowDebug debug) {
    this.function = function;
    this.cfg = cfg;
    this.debug = debug;
    build();
  }

  public CopyPropagation(Function function, RtlCFG cfg) {
    this(function, cfg, null);
  }

  private void build() {
    DiGraph.Node entry = cfg.entry();
    // Starting from all copies lets intersections only shrink toward the largest solution; this
    // shared set is only ever copied, never modified.
    Set<Copy> initCopies = allCopies(function);

    // Initialisation
    for (DiGraph.Node node : cfg.nodes()) {
      // IN = AC for initalisation
      //   except the entry node where IN = {}
      if (node.equals(entry))
        cpIn.put(node, new HashSet<Copy>());
      else
        cpIn.put(node, initCopies);
      // OUT = AC initially
      cpOut.put(node, initCopies);
    }

    // At least one pass runs before the first check, since the snapshots are empty until then.
    onePass();

    while (! isFixedPoint()) {
      onePass();
    }
  }

  private void onePass() {
    //Recording of the actual maps
    for (DiGraph.Node node: cfg.nodes()){
      cpInPrevious.put(node, new HashSet<Copy>(cpIn.get(node)));
      cpOutPrevious.put(node, new HashSet<Copy>(cpOut.get(node)));
    }

    for (DiGraph.Node node: cfg.nodes()){
      // Compute IN[n] for node n
      Set<Copy> cpIn_set = new HashSet<Copy>();
      // The first predecessor's OUT is copied and later ones are intersected into it, so a node
      // without predecessors gets an empty IN; e.g. OUTs {a=b, c=d} and {a=b} give IN {a=b}.
      int pos =0;
      for (DiGraph.Node pred_node : node.pred()) {
        if(pos==0)
          cpIn_set = new HashSet<Copy>(cpOut.get(pred_node));
        else
          cpIn_set.retainAll(cpOut.get(pred_node));
        pos ++;
      }
      cpIn.put(node, cpIn_set);

      // Compute OUT[n] for node n
      Set<Copy> cpOut_set = new HashSet<Copy>(cpIn.get(node));
      // We check each def of the node to kill them in IN[n]
      // We need to do that before adding the socket copy(i) !!
      for (Copy copy : cpIn.get(node)) {
        // A copy dies if the node defines either identifier; e.g. a node defining b removes a=b.
        if (killCopy(copy, node))
          cpOut_set.remove(copy);
      }

      // Added after killing so the node's own copy, whose dest the node defines, survives.
      Copy socket_copy = copy(node);
      if (socket_copy != null)
        cpOut_set.add(socket_copy);
      cpOut.put(node, cpOut_set);
    }
    if(debug!=null){
      debug.recordCurrentMaps(cpIn, cpOut);
    }
  }

  private boolean isFixedPoint() {
    return cpIn.equals(cpInPrevious) && cpOut.equals(cpOutPrevious);
  }

  private static Set<Copy> allCopies(Function function) {
    Set<Copy> set = new HashSet<Copy>();
    for (Block b : function.blocks) {
      for (Instr instr : b.instrs) {
        Copy copy = copy(instr);
        if (copy != null)
          set.add(copy);
      }
    }
    return set;
  }

  /**
   * Only an Assign whose operand is a plain identifier counts as a copy.
   */
  private static Copy copy(Instr instr) {
    if (! (instr instanceof Assign))
      return null;
    Assign assign = (Assign) instr;
    if (! (assign.operand instanceof Ident))
      return null;
    return new Copy(assign.ident, (Ident) assign.operand);
  }

  private Copy copy(DiGraph.Node node) {
    Object obj = cfg.instr(node);

    if (! (obj instanceof Instr))
      return null;
    return copy((Instr) obj);
  }

  private boolean killCopy(Copy copy, DiGraph.Node node) {
    for (Ident def : cfg.def(node)) {
      if (copy.contains(def))
        return true;
    }
    return false;
  }

  private boolean copyAvailableAtEachNodes(Copy copy, Set<DiGraph.Node> nodes) {
    for (DiGraph.Node node : nodes) {
      if(!cpIn.get(node).contains(copy))
        return false;
    }
    return true;
  }

  public void detectPossibleCopyPropagation() {
    ReachableDef reaching = new ReachableDef(cfg, debug);
    // Maps each defining node, per identifier it defines, to the nodes using that definition.
    Map<DiGraph.Node, Map<Ident, Set<DiGraph.Node>>> defUse = reaching.DefUse();
    for (DiGraph.Node node : cfg.nodes()) {
      Copy copy = copy(node);
      if (copy == null)
        continue;
      Map<Ident, Set<DiGraph.Node>> map = defUse.get(node);
      Set<DiGraph.Node> uses = map.get(copy.dest);
      // Reported when the copy reaches every use of its dest, so each use could read src instead;
      // an empty use set also passes.
      if (copyAvailableAtEachNodes(copy, uses)) {
        DebugInfo debugInfo = cfg.debugInfo(node);
        String lineStr = debugInfo == null ? "" : " (line " + debugInfo.line() + ")";
        String usesStr = "{";
        int pos = 0;
        for (DiGraph.Node use :uses) {
          DebugInfo useDebugInfo = cfg.debugInfo(use);
          if (pos++ > 0)
            usesStr += ", ";
          usesStr += use.toString();
          if (useDebugInfo!= null)
            usesStr += " (line " + useDebugInfo.line() + ")";
        }
        usesStr += "}";
        System.err.println("  copy propagation possible at node " +
            node + lineStr + " with nodes " + usesStr + " and copy " + copy);
      }
    }
  }
}
