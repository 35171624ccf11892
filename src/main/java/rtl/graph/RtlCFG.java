package rtl.graph;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rtl.Assign;
import rtl.Block;
import rtl.Branch;
import rtl.BuiltIn;
import rtl.Call;
import rtl.DebugInfo;
import rtl.EndInstr;
import rtl.EndInstrVisitor;
import rtl.Function;
import rtl.Goto;
import rtl.Ident;
import rtl.Instr;
import rtl.InstrVisitor;
import rtl.MemRead;
import rtl.MemWrite;
import rtl.Operand;
import rtl.Parser;
import rtl.Program;
import rtl.Return;

// Flow graph corresponding to one RTL function
public class RtlCFG extends FlowGraph {

    private Map<DiGraph.Node, Object> instrMap; 									// [NODE -> Instr/EndInstr]  Map from nodes to instructions
    private Map<DiGraph.Node, Set<Ident>> useMap; 									// [NODE -> Set<Ident>]      Map from nodes to variables used
    private Map<DiGraph.Node, Set<Ident>> defMap; 									// [NODE -> Set<Ident>]      Map from nodes to variables defined
    private Map<DiGraph.Node, DebugInfo> dbgMap = new Hashtable<DiGraph.Node, DebugInfo>(); 					// [NODE -> DebugInfo]       Map from nodes to debug info (line number)
    private Map<Block, List<DiGraph.Node>> blockNodes = new Hashtable<Block, List<DiGraph.Node>>();				// [Block -> List<NODE>]     Map from blocks to lists of nodes
    private Map<Ident, DiGraph.Node> firstMap = new Hashtable<Ident, DiGraph.Node>();					// [Label -> NODE]           Map from labels to the first NODE corresponding to the block with that label
    private Map<Ident, DiGraph.Node> lastMap = new Hashtable<Ident, DiGraph.Node>();					// [Label -> NODE]           Map from labels to the last  NODE corresponding to the block with that label
    private Map<Object, DiGraph.Node> origin = new Hashtable<Object, DiGraph.Node>();					// [Instr/EndInstr -> NODE]  Map from instruction to its corresponding node
    private DiGraph.Node entry;													// NODE                      Entry node

    @Override
    public Object instr(DiGraph.Node node) {
        return instrMap.get(node);
    }

    @Override
    public DiGraph.Node entry() {
        return entry;
    }

    // returns debug information associated with the node
    public DebugInfo debugInfo(DiGraph.Node node) {
        return dbgMap.get(node);
    }

    // if called, toStringNode will show line numbers
    private boolean showNodeLines = false;
    public void enableNodeShowLines() {
        showNodeLines = true;
    }

    // in toString, optionally append source code line number to nodes
    @Override
    public String toStringNode(DiGraph.Node node) {
        if( showNodeLines ) {
            DebugInfo dbg = debugInfo(node);
            // Terminators, the entry node and BuiltIns without a target have no debug info. For
            // them the plain form is printed.
            if( dbg == null )
                return super.toStringNode(node); // default
            else
                return super.toStringNode(node) + "(line " + dbg.line() + ")";
        }
        else {
            return super.toStringNode(node); // default
        }
    }

    // build the flow graph, adding one node per basic block instruction and one edge per control flow edge
    public RtlCFG( Function f ) {

        // create empty maps
        instrMap = new Hashtable<DiGraph.Node, Object>();
        useMap = new Hashtable<DiGraph.Node, Set<Ident>>();
        defMap = new Hashtable<DiGraph.Node, Set<Ident>>();

        // create entry node
        entry = new DiGraph.Node();

        // create mapping from labels to graph nodes and add instructions
        for ( Block block: f.blocks ) {

            // nodes and edges for block instructions
            DiGraph.Node prev  = null;
            DiGraph.Node first = null;

            // save the block nodes
            List<DiGraph.Node> bnl = new ArrayList<DiGraph.Node>();
            blockNodes.put(block,bnl);

            // add instruction nodes and edges for block instructions
            for ( Instr instr : block.instrs ) {
                DiGraph.Node n = buildNode(instr);
                bnl.add(n);
                if ( prev == null ) first = n;
                else addEdge(prev,n);
                prev = n;
            }

            // add a node and (possibly) an edge for terminator
            DiGraph.Node n = buildNode(block.getEnd());
            bnl.add(n);
            // A block with no instructions starts at its terminator, so first is never null and
            // Hashtable accepts it.
            if ( prev == null ) first = n;
            else addEdge(prev,n);
            firstMap.put(block.label,first);
            lastMap.put(block.label,n);
        }

        // add edges corresponding to basic block terminators
        for ( Block block: f.blocks ) {
            EndInstr endInstr = block.getEnd();
            AddEdgesEndInstr eprocessor = new AddEdgesEndInstr(block.label); // saves the current block label (parameter) for later use
            endInstr.accept(eprocessor);
        }

        // entry node
        useMap.put(entry,new HashSet<Ident>()); // empty
        // Treating the parameters as defined at the synthetic entry node means they always have a
        // definition reaching the first block. The entry node gets no instrMap entry, so
        // instr(entry) returns null.
        defMap.put(entry,new HashSet<Ident>(f.params));
        Ident eblklabel = f.getEntry().label;
        DiGraph.Node entryedge = firstMap.get(eblklabel);
        addEdge(entry,entryedge);
    }

    // create and add a graph node for instructions
    private DiGraph.Node buildNode( Instr instr ) {
        DiGraph.Node n = new DiGraph.Node(); // new node
        instrMap.put(n,instr);
        origin.put(instr,n);
        UseDefInstr udi = new UseDefInstr();     // partial function that collects used and defined identifiers
        instr.accept(udi);
        useMap.put(n,udi.use);
        defMap.put(n,udi.def);
        // The null check is required because Hashtable rejects null values. Nodes whose
        // instruction carries no debug info get no dbgMap entry, and debugInfo then returns null
        // for them.
        if( udi.dbg != null )
            dbgMap.put(n,udi.dbg);   // debug info
        return n;
    }

    // create graph nodes for end instructions
    private DiGraph.Node buildNode( EndInstr endInstr ) {
        DiGraph.Node n = new DiGraph.Node(); // new node
        instrMap.put(n,endInstr);
        origin.put(endInstr,n);
        // A new visitor is needed for each node. UseDefEndInstr returns its own use field, so
        // sharing one visitor would make every terminator share and grow the same set.
        UseDefEndInstr udei = new UseDefEndInstr(); // partial function that collects used identifiers at end instructions
        Set<Ident> used = endInstr.accept(udei);
        useMap.put(n,used);
        defMap.put(n,new HashSet<Ident>());
        return n;
    }

    // get node from instruction
    @Override
    public DiGraph.Node node(Instr instr) {
        return origin.get(instr);
    }

    // get node from end instruction
    @Override
    public DiGraph.Node node(EndInstr eInstr) {
        return origin.get(eInstr);
    }

    // get identifiers defined at node
    @Override
    public Set<Ident> def(DiGraph.Node n) {
        return defMap.get(n);
    }

    // get identifiers used at node
    @Override
    public Set<Ident> use(DiGraph.Node n) {
        return useMap.get(n);
    }

    // updates instruction at graph node to new instruction and recomputes its used and defined identifiers
    public void updateInstr(DiGraph.Node n, Instr instr) {
        instrMap.put(n,instr);
        // The earlier instruction's origin entry is not removed, so node(oldInstr) still returns
        // n.
        origin.put(instr,n);
        UseDefInstr udi = new UseDefInstr();     // partial function that collects used and defined identifiers
        instr.accept(udi);
        useMap.put(n,udi.use);
        defMap.put(n,udi.def);
        // If the new instruction has no debug info, the debug info stored for n earlier is kept.
        if( udi.dbg != null )
            dbgMap.put(n,udi.dbg);   // debug info
    }

    // updates end instruction at graph node to new end instruction and recomputes its used identifiers
    public void updateInstr(DiGraph.Node n, EndInstr endInstr) {
        instrMap.put(n,endInstr);
        origin.put(endInstr,n);
        UseDefEndInstr udei = new UseDefEndInstr(); // partial function that collects used identifiers at end instructions
        endInstr.accept(udei);
        // udei.use is the same set that accept returns, so this matches what buildNode stores.
        useMap.put(n,udei.use);
        defMap.put(n,new HashSet<Ident>());
    }

    // determine used and defined identifiers at RTL instructions
    class UseDefInstr implements InstrVisitor<Void> {
        Set<Ident> use = new HashSet<Ident>();
        Set<Ident> def = new HashSet<Ident>();
        DebugInfo dbg;

        @Override
        public Void visit( Assign instr ) {
            def.add(instr.ident);
            dbg = instr.ident.debug;
            // Only identifier operands are uses; constants add nothing.
            if( instr.operand instanceof Ident )
                use.add((Ident)instr.operand);
            return null;
        }

        @Override
        public Void visit( BuiltIn instr ) {
            // A BuiltIn may have no target. In that case it defines nothing and dbg stays null.
            if( instr.target != null ) {
                def.add(instr.target); // x =
                dbg = instr.target.debug;
            }
            for( Operand arg: instr.args ) {
                if( arg instanceof Ident ) {
                    use.add((Ident)arg);
                }
            }
            return null;
        }

        @Override
        public Void visit( Call instr ) {
            // Unlike BuiltIn, target is not checked for null here.
            def.add(instr.target);
            dbg = instr.target.debug;
            for( Operand arg: instr.args ) {
                if( arg instanceof Ident ) {
                    use.add((Ident)arg);
                }
            }
            return null;
        }

        @Override
        public Void visit( MemRead instr ) {
            def.add(instr.ident);
            dbg = instr.ident.debug;
            // A memory read uses the identifier holding the address.
            use.add(instr.memRef.ident);
            return null;
        }

        @Override
        public Void visit( MemWrite instr ) {
            if (instr.operand instanceof Ident)
                use.add((Ident)instr.operand);
            // A memory write defines no identifier. Both the stored value and the address
            // identifier count as uses.
            use.add(instr.memRef.ident);
            // The debug info comes from the address identifier, because there is no defined
            // identifier to take it from.
            dbg = instr.memRef.ident.debug;
            return null;
        }
    }

    /** determine used identifiers at RTL end instructions */
    class UseDefEndInstr implements EndInstrVisitor<Set<Ident>> {
        Set<Ident> use = new HashSet<Ident>();

        @Override
        public Set<Ident> visit( Goto instr ) {
            return use;
        }

        @Override
        public Set<Ident> visit( Branch instr ) {
            if( instr.condition instanceof Ident )
                use.add((Ident) instr.condition);
            return use;
        }

        @Override
        public Set<Ident> visit( Return instr ) {
            if(instr.operand == null)
                return use;
            if (instr.operand instanceof Ident)
                use.add((Ident) instr.operand);
            return use;
        }
    }

    /** add edges between block terminators and successors */
    class AddEdgesEndInstr implements EndInstrVisitor<Object> {
        Ident label; // label of the block this terminator ends
        public AddEdgesEndInstr( Ident label )   {
            this.label = label;
        }

        // GOTO
        @Override
        public Object visit( Goto instr ) {
            DiGraph.Node srcNode = lastMap.get(label);
            DiGraph.Node targetNode = firstMap.get(instr.target.label);
            addEdge(srcNode,targetNode);
            return null;
        }

        // BRANCH
        @Override
        public Object visit( Branch instr ) {
            DiGraph.Node srcNode = lastMap.get(label);
            DiGraph.Node thenNode = firstMap.get(instr.thenTarget.label);
            DiGraph.Node elseNode = firstMap.get(instr.elseTarget.label);
            addEdge(srcNode,thenNode);
            // The then edge is added before the else edge.
            addEdge(srcNode,elseNode);
            return null;
        }

        // RET
        @Override
        public Object visit( Return instr ) {
            // A return has no successors, so its node is left without outgoing edges.
            return null;
        }
    }

    /** Creates dot subgraph corresponding to function fn */
    public void dotFunction(Function fn, PrintStream out) {
        // Every node id is prefixed with the function name so that nodes of different functions do
        // not collide in one digraph. Dots are replaced because an unquoted dot id may not contain
        // them.
        String fName = fn.name.toString().replaceAll("\\.","_"); // prefix for node names
        out.println("");
        // Graphviz draws a box around a subgraph only when its name starts with "cluster".
        out.println("    subgraph cluster_"+fName+" {");
        // The first five characters of the function header are dropped from the label.
        out.println("        label=\""+fn.headerToString().substring(5)+"\"");
        out.println("        style=dashed;");
        // blocks
        for ( Block b: fn.blocks ) {
            out.println("        subgraph cluster_"+fName+"_"+b.label.toString()+" {");
            out.println("            style=filled;");
            out.println("            color=lightgray;");
            out.println("            label=\""+b.label.toString()+"\";");
            // blockNodes is keyed by this graph's own blocks, so fn must be the function the graph
            // was built from.
            for ( DiGraph.Node n: blockNodes.get(b) ) {
                out.println("            "+fName+n.toString()+" [label=\"["+n.toString()+"] "+instr(n).toString()+"\" style=filled fillcolor=white]");
            }
            out.println("      }");
        }
        // edges
        for ( DiGraph.Node n: nodes() ) {
            out.print("        "+fName+n.toString()+" -> {");
            for(DiGraph.Node succ: n.succ())
                out.print(fName+succ.toString()+" ");
            out.println("}");
        }
        out.println("    }");
    }

    /** Creates dot graphs for all functions in program prog */
    public static void dotProgram(Program prog, PrintStream out) {
        // begin digraph
        out.println("digraph G {");
        out.println("    node [shape=record color=black]");
        // create one subgraph for each function
        for ( Function fn: prog.functions ) {
            // A separate flow graph is built for each function, because each RtlCFG covers exactly
            // one function.
            RtlCFG fcfg = new RtlCFG(fn);
            fcfg.dotFunction(fn,out);
        }
        // end digraph
        out.println("}");
    }

    public static void main(String[] args) {
        try {
            Program prog = Parser.run(System.in); // parse program
            dotProgram(prog,System.out);          // print dot file
        }
        catch (Throwable exc) {
            // The message goes to standard output, after any dot text that was already printed.
            System.out.println("RTL flow graph generator failed: "+exc.getMessage());
        }
    }
}
