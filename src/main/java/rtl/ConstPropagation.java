/*
 * Runs a forward constant-propagation analysis over a function's control-flow graph, mapping
 * identifiers to integers or top, or a whole map to bottom. The constructor collects all
 * identifiers and seeds the entry with every variable at top and other nodes at bottom. It then
 * repeats passes that join the predecessors' out-maps and apply the node's transfer, until no
 * in-map or out-map changes. TransfertInstr evaluates Add, Sub and Mul, sets And, Lt, call and
 * memory-read targets to top, and passes other instructions through. Results reach the outside
 * only through the optional debug recorder.
 */
package rtl;

import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import rtl.constant.ConstMap;
import rtl.constant.IntOrTop;
import rtl.graph.DiGraph;
import rtl.graph.FlowGraph;
import rtl.graph.RtlCFG;

public class ConstPropagation {
    
    public static void main(String[] args) {
        try (FileInputStream in = new FileInputStream(Global.currentPath + "/rtl/examples/ExCp1.rtl")) {
            Program prog = Parser.run(in);

            // Passing "short" as the first argument turns off the detailed display.
            boolean detailed = args.length <= 0 || !args[0].equals("short");
	    
            for(Function f : prog.functions) {
                System.out.println(f.headerToString());
                RtlCFG cfg = new RtlCFG(f);
                DataFlowDebug dfd = new DataFlowDebug(f, cfg);
                new ConstPropagation(f, cfg, dfd);
		

                dfd.show(System.out, detailed);
            }
        }
        catch(Throwable e) {
            System.out.println("Constant analysis failed: " + e.getMessage());
        }
    }
    
    private Map<DiGraph.Node, ConstMap> ctIn = new Hashtable<>();
    private Map<DiGraph.Node, ConstMap> ctOut = new Hashtable<>();

    /**
     * References to each node's maps taken just before it is updated, compared by isFixedPoint.
     */
    private Map<DiGraph.Node, ConstMap> ctInPrevious = new Hashtable<>();
    private Map<DiGraph.Node, ConstMap> ctOutPrevious = new Hashtable<>();

    private final DataFlowDebug dfd;
    private RtlCFG cfg;

 
    /**
     * Parameters and defined identifiers of the function, from which the entry map is built.
     */
    private Set<Ident> allVars;
     
    public ConstPropagation(Function f, RtlCFG cfg, DataFlowDebug dfd) {
	this.cfg = cfg;
	this.allVars = AllIdents.compute(f);

        this.dfd = dfd;
        build();
    }


	
    public ConstPropagation(Function f, RtlCFG cfg) {
        this(f, cfg, null);
    }

    /** Initial normalized constant map (all variables are top at the entry
     * node, bot elsewhere). */
    private ConstMap initial(DiGraph.Node n) {
	// Only the entry starts with every variable at top, nothing being known of incoming values;
	// elsewhere the map is bottom until a predecessor contributes.
	if(n.equals(cfg.entry()))
	    return ConstMap.buildTop(allVars);
	else
	    return ConstMap.buildBot();
    }
	

    /** Transfer normalized node that simulates the instruction of node [n] from
     * the constant map [ctMap]. It must be noted that the result of the
     * transfer function can "BOT". */
    private ConstMap transfert(DiGraph.Node n, ConstMap ctMap) {
	// simule l'exécution de n
	if(ctMap.isBot())
	    return ctMap;

	// Only reached with a non-bottom map, as bottom is returned unchanged without looking at the
	// instruction.
	Object i = cfg.instr(n);
	
	if(i instanceof Instr)
	    return ((Instr)i).accept(new TransfertInstr(ctMap));

	// A node whose payload is not an Instr leaves the map unchanged.
	return ctMap;
    }


    private IntOrTop add( IntOrTop v1, IntOrTop v2) {
        // Top in either operand gives top, e.g. 2 + top = top.
        if ( v1.isTop() || v2.isTop() ) return IntOrTop.buildTop();
        return IntOrTop.buildInt( v1.getInt() + v2.getInt());
    };

    private IntOrTop sub( IntOrTop v1, IntOrTop v2 ){
        if ( v1.isTop() || v2.isTop() ) return IntOrTop.buildTop();
        return IntOrTop.buildInt( v1.getInt() - v2.getInt());
    };

    private IntOrTop mul( IntOrTop v1, IntOrTop v2 ){
        // Zero absorbs even an unknown operand: 0 * top = 0, tested before the top rule so it
        // wins; 3 * top is top.
        if ( ( !v1.isTop() && v1.getInt() == 0 ) || ( !v2.isTop() && v2.getInt() == 0 ) )
      return IntOrTop.buildInt( 0 );
            if ( v1.isTop() || v2.isTop() ) return IntOrTop.buildTop();
            return IntOrTop.buildInt( v1.getInt() * v2.getInt());
    };

    /** Builds the fixed-point. */
    private void build() {

        // All out-maps start at bottom, so a predecessor not yet visited adds nothing to a join.
        for(DiGraph.Node n : cfg.nodes()){
            ctIn.put(n, initial(n));
            ctOut.put(n, ConstMap.buildBot());
        }

        // One pass runs before the first check, because the previous maps start empty.
        onePass(cfg);

        while(!isFixedPoint(cfg)) onePass(cfg);
    }


    /** Computes one step of the fixed point algorithm. */
    public void onePass(FlowGraph fg) {
	// parcourt tous les noeuds

	for(DiGraph.Node n : fg.nodes()) {
	    // Later nodes in this pass already read the new out-maps of earlier ones.
	    ctInPrevious.put(n, ctIn.get(n));
	    ctOutPrevious.put(n, ctOut.get(n));

	    // The join starts from the node's initial map, so the entry keeps every variable at top
	    // even with back edges, while other nodes start from bottom.
	    ConstMap ct = initial(n);
	    
	    for(DiGraph.Node p : n.pred()) // forward
		ct = ct.join(ctOut.get(p));

	    ctIn.put(n, ct);

	    // Example: with x mapped to 2 on entry and y = Add(x, 3), the out-map gives y 5.
	    ctOut.put(n, transfert(n, ctIn.get(n)));
	}
	
        if(dfd != null)
            dfd.recordCurrentMaps(ctIn, ctOut);
    }

    /** Teste si le point fixe est atteint. */
    public boolean isFixedPoint(FlowGraph fg) {
        return ctIn.equals(ctInPrevious) && ctOut.equals(ctOutPrevious);
    }


    /**
     * Applies one instruction to the in-map cmIn and returns the map after it.
     */
    class TransfertInstr implements InstrVisitor<ConstMap> {

	ConstMap cmIn;
	public TransfertInstr(ConstMap cmIn) {
	    this.cmIn = cmIn;
	}

	IntOrTop evalOperand(Operand i) {
	    return i.accept(evalOperand);
	}

	public ConstMap visit(final Assign inst) {
	    // A copy takes the operand's value: the literal, the source's current value, or top.
	    return this.cmIn.set(inst.ident, evalOperand(inst.operand));
	}

	public ConstMap visit(final BuiltIn inst) {
            // Arguments are read by position, so Add, Sub and Mul use the first two.
            if(inst.operator.equals("Add")) {
		IntOrTop val = add(evalOperand(inst.args.get(0)), evalOperand(inst.args.get(1)));
		return this.cmIn.set(inst.target, val);
            }
            else if(inst.operator.equals("Sub")) {
		IntOrTop val = sub(evalOperand(inst.args.get(0)), evalOperand(inst.args.get(1)));
		return this.cmIn.set(inst.target, val);
            }
            else if(inst.operator.equals("Mul")) {
		IntOrTop val = mul(evalOperand(inst.args.get(0)), evalOperand(inst.args.get(1)));
		return this.cmIn.set(inst.target, val);
            }           
	    else if (inst.operator.equals("And"))
	    {
		// And and Lt are not evaluated: their targets become top even with constant inputs.
		return this.cmIn.set(inst.target, IntOrTop.buildTop());
	    }
	    else if (inst.operator.equals("Lt"))
	    {
		return this.cmIn.set(inst.target, IntOrTop.buildTop());
            }
	    else
	    {
	    	// Any other operator leaves the map unchanged, its target included.
	    	return this.cmIn;
	    }
	}
        
	public ConstMap visit(final Call inst) {
	    // Call results and memory loads are unknown, so their targets become top; memory writes
	    // change no identifier.
	    return this.cmIn.set(inst.target, IntOrTop.buildTop());
	}

	public ConstMap visit(final MemRead inst) {
	    return this.cmIn.set(inst.ident, IntOrTop.buildTop());
	}

	public ConstMap visit(final MemWrite inst) {
	    return this.cmIn;
	}

	/**
	 * One operand evaluator per transfer visitor, reading identifiers from that visitor's cmIn.
	 */
	private ExprOperand evalOperand = new ExprOperand();
	class ExprOperand implements OperandVisitor<IntOrTop> {
	    
	    public IntOrTop visit(final Ident inst) {
		return cmIn.get(inst);
	    }

	    public IntOrTop visit(final LitInt inst) {
		return IntOrTop.buildInt(inst.getVal());
	    }
	}
    }
}
