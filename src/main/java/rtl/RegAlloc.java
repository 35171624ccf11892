package rtl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rtl.graph.ColorGraph;
import rtl.graph.Graph.Node;
import rtl.graph.InterferenceGraph;
import rtl.graph.RtlCFG;
import rtl.interpreter.ErrorException;

/** Register allocation */
public class RegAlloc {

    /**
     * Reads a program from standard input, allocates registers in every function and prints the
     * result.
     */
    public static void main(String[] args) {
	try {
	    Program prog = Parser.run(System.in);
	    transform(prog);
	    prog.print();
	} catch(Throwable t) {
	    System.out.println("Register allocation construction failed: " + t.getMessage());
	}
    }

    /** Operates on the whole `prog`ram rather than on a single function. */
    public static void transform(Program prog) {
	for(Function f : prog.functions) {
	    new RegAlloc(f);
	}
    }

    // Types defined for this pass
    private Map<Ident, Integer> color = new Hashtable<>();
    private Map<Ident, Ident> register = new Hashtable<>();
    private Map<Ident, MemRef> spillSlot = new Hashtable<>();

    // REGISTER 5 & 6 are only used for a limited number of instruction
    private static String[] workingRegisters = {"AX", "BX", "CX", "DX", "SP","S1","S2"};
    private static Ident SP = new Ident("SP");
    private static Ident S1 = new Ident("S1");
    private static Ident S2 = new Ident("S2");

    // Number of colors available for allocation
    private int nbMaxRegister = 4;

    // Constructor
    RegAlloc(Function function){
    	// Parameter i is precolored i, so it takes workingRegisters[i]. Only four colors exist,
    	// hence the limit. Example: params (a,b) get AX and BX.
    	if (function.params.size()>nbMaxRegister) throw new ErrorException("trop de parametres pour l'allocation de registre",function.name);
		int cpt=0;
		for (Ident id:function.params) {
			color.put(id,cpt);//On marque que l'arg correspondant au param a pour couleur sa place
			cpt++;
		}
    	
    	run(function);
    	// Inserted after renaming, so it is left untouched. It reserves one slot per spilled
    	// variable with SP as target, and SP is the base of the spill MemRefs. Example: three
    	// spills give Alloc(3) and slots (SP,0) to (SP,2).
    	if(spillSlot.size() > 0){
    		BuiltIn alloc = new BuiltIn("Alloc",SP, new ArrayList<>());
    		alloc.args.add(new LitInt(spillSlot.size()));
    		function.getEntry().instrs.add(0,alloc);
		}

    }

    /**
     * True when every spilled variable is a parameter, including when nothing is spilled.
     */
    static boolean onlyParamsAreSpilled(Function function, Map<Ident,MemRef> spillSlot){
    	int cpt = 0;
    	for(Ident id : function.params) if(spillSlot.containsKey(id)) cpt++;
    	return cpt == spillSlot.size(); // all variables spilled are params
	}


    // The new color for variables should be in `[0..max_color-1]`.
    void run(Function function){
    	// Prepare datas structure for coloring:
		RtlCFG cfg = new RtlCFG(function);
		Liveness live = new Liveness(cfg);
		live.build();
		
		InterferenceGraph g = new InterferenceGraph(cfg,live);
		// SP, S1 and S2 interfere with every other node. The loop also visits them, so the
		// equality checks avoid self-edges.
		Node sp = g.makeNode(SP);
		Node s1 = g.makeNode(S1);
		Node s2 = g.makeNode(S2);
		color.put(SP, 4);
		color.put(S1, 5);
		color.put(S2, 6);
		
		for (Node n: g.nodes()){
			if(!n.equals(sp)) g.addEdge(sp,n);
			if(!n.equals(s1)) g.addEdge(s1,n);
			if(!n.equals(s2)) g.addEdge(s2,n);
		}
		
		ColorGraph coloring = new ColorGraph(g,nbMaxRegister + 3,this.color);

		// COLOR and spillSlot ident in the function having interference
		// Update register and spill attributes

		for(Ident id : coloring.color.keySet()){
			// A color is an index into workingRegisters; SP, S1 and S2 are precolored 4 to 6 and
			// joined to every node, so the other identifiers get AX to DX.
			register.put(id,new Ident(workingRegisters[coloring.color.get(id)]));
			function.addComments(id+" --> "+ register.get(id));
		}
		int i= 0;
		// Slots are numbered in the iteration order of the spilled set.
		for(Ident id : coloring.spilled){
			spillSlot.put(id,new MemRef(SP,i));
			function.addComments(id+" --> "+ spillSlot.get(id));
			i++;
		}
		

		// rename obsolete parameters
		List<Ident> newparams = new ArrayList<>();
		// A parameter without a register becomes S1.
		for (Ident param : function.params) {
			newparams.add(this.rename(param, S1));
		}
		// The list is refilled in place, so the Function keeps the same params object.
		function.params.clear();
		for (Ident param : newparams) {
			function.params.add(param);
		}

		// rename other instructions
    	for(Block b: function.blocks){
    		List<Instr> instructions = new ArrayList<>();	
			for (Instr instr : b.instrs) {

				// A fresh visitor per instruction keeps loads and the store from carrying over to
				// the next one.
				TransformInstr t = new TransformInstr();
				instr.accept(t);
				// Reloads go before the instruction, and the store of a spilled definition goes
				// right after it.
				for(MemRead m : t.readSpilledVar) instructions.add(m);
				instructions.add(t.newInstr);
				if(t.storeSpilledVar != null) instructions.add(t.storeSpilledVar);
			}
			b.instrs.clear();
			b.instrs.addAll(instructions);

			// End instruction
			TransformEndInstr e = new TransformEndInstr();
			b.setEnd(b.getEnd().accept(e));

			// The end instruction stays last, so its reloads appended to instrs run just before
			// it.
			for(MemRead m : e.readSpilledVar) b.instrs.add(m);

		}

		

	}

    /** The register assigned to `id`, or `spill` if it has none. */
    Ident rename(Ident id, Ident spill){
		// Null stays null, as for builtins without a target.
		if(id == null) return null;
		else{
			if(register.containsKey(id)){
				return register.get(id);
			}
			else{
				return spill;
			}
		}
	}


    /** An ident renamer for instructions, collecting the loads and stores of spilled variables. */
    class TransformInstr
	implements InstrVisitor<Void> {

		Instr newInstr;
		// si on possède une varibale spilled il devra figurer apres l'instr.
		// --> uniquement pour le MemWrite
		MemWrite storeSpilledVar;
		List<MemRead> readSpilledVar = new ArrayList<>();
	
		// Spill de la variable definie
		private void maySpillDef(Ident id){
			// A spilled definition is computed into S1 and written back to its slot after the
			// instruction.
			if(spillSlot.containsKey(id)) storeSpilledVar = new MemWrite(spillSlot.get(id),S1);
		}

		List<Operand> renameOps(List<Operand> args){ 
			List<Operand> newArgs = new ArrayList<>();
			for(Operand o : args) newArgs.add(o.accept(new TransformOperand(readSpilledVar)));
			return newArgs;
		}

		MemRef renameMemRef(MemRef x){
			// Called before the operand is renamed, so a spilled base takes S1 and a spilled
			// MemWrite operand then takes S2.
			if(spillSlot.containsKey(x.ident)) readSpilledVar.add(new MemRead(S1,spillSlot.get(x.ident)));
			return new MemRef(rename(x.ident,S1),x.offset);
		}
		
		// Rename pour chaque instr
	    @Override public Void visit(Assign a){
			newInstr = new Assign( rename(a.ident,S1), a.operand.accept(new TransformOperand(readSpilledVar)) );
			maySpillDef(a.ident); // A ne faire qu'en def
			return null;
		}

		@Override public Void visit(BuiltIn x) {
			newInstr = new BuiltIn( x.operator, rename(x.target,S1), renameOps(x.args));
			if(x.target != null) maySpillDef(x.target); // A ne faire qu'en def
			return null;

		}
		@Override public Void visit(Call x) { 
			newInstr = new Call(rename(x.target,S1),x.getCallee(), renameOps(x.args));
			maySpillDef(x.target); // A ne faire qu'en def
			return null;
		}
		@Override public Void visit(MemRead x) { 
			newInstr = new MemRead(rename(x.ident,S1),renameMemRef(x.memRef));
			maySpillDef(x.ident); // A ne faire qu'en def
			return null;
		}
		@Override public Void visit(MemWrite x) {
			newInstr = new MemWrite(renameMemRef(x.memRef),x.operand.accept(new TransformOperand(readSpilledVar)));
			return null;
		}
    }

    /** An ident renamer for instructions having kind EndInstr */
    class TransformEndInstr
	implements EndInstrVisitor<EndInstr> {
		List<MemRead> readSpilledVar = new ArrayList<>();

		@Override public EndInstr visit(Goto x)   { return x; } // Nothing to do for goto

		@Override public EndInstr visit(Branch x) { return new Branch(x.condition.accept(new TransformOperand(readSpilledVar)),x.thenTarget,x.elseTarget); }
		@Override public EndInstr visit(Return x) {
			if( x.operand == null) return x;
			return new Return(x.operand.accept(new TransformOperand(readSpilledVar)));
		}
    }

    /** An ident renamer for operands */
    class TransformOperand
	implements OperandVisitor<Operand> {

		/**
		 * Shared with the instruction's visitor, so the register choice sees loads already queued
		 * for the same instruction.
		 */
		List<MemRead> readSpilledVar;
		
		TransformOperand(List<MemRead> list) {
			readSpilledVar = list;
		}
		private Ident maySpillUse(Ident id){
			if(spillSlot.containsKey(id)) {
				// The first reload of an instruction goes to S1 and later ones to S2. Example: a
				// builtin with two spilled args loads the first into S1 and the second into S2.
				Ident sreg = (readSpilledVar.isEmpty() ? S1 : S2);
				readSpilledVar.add(new MemRead(sreg,spillSlot.get(id)));
				return sreg;
			} else return rename(id,null);
		}

		@Override public Operand visit(Ident id) { return maySpillUse(id); }

		@Override public Operand visit(LitInt x) { return x; }
		}
	}
