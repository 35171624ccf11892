/*
 * Allocates machine registers to each function's variables by colouring an interference graph, and
 * retries when variables must be spilled to stack slots. The constructor precolours AX..DX and SP
 * and moves each parameter out of a fresh "_param" identifier at the top of the entry block. It
 * then calls run, and calls it again while any spill slot exists, for at most five extra rounds.
 * Each run rebuilds the control-flow graph, liveness and interference graph, colours it, and
 * rewrites every instruction through the three visitor classes. The visitors share the colour,
 * register, spillSlot and spillNumberMap fields with rename.
 */
package rtl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rtl.graph.ColorGraph;
import rtl.graph.Graph;
import rtl.graph.InterferenceGraph;
import rtl.graph.RtlCFG;
import rtl.interpreter.ErrorException;

public class RegAllocIter {

	public static void main(String[] args) {
		try {
			Program prog = Parser.run(System.in);
			transform(prog);
			prog.print();
		} catch (Throwable e) {
			System.out.println("Register allocation construction failed: " + e.getMessage());
		}
	}

	public static void transform(Program prog) {
		for (Function fun : prog.functions)
			new RegAllocIter(fun);
	}

	/**
	 * Colour k selects workingRegisters[k]; colour 4 is precoloured to SP, and run links SP to
	 * every other node, so a colouring that respects edges leaves only 0..3 for variables.
	 */
	private int nbMaxRegister = 5; // register Ident("SP") is in the graph

	private Map<Ident, Integer> color = new Hashtable<Ident, Integer>();
	private Map<Ident, Ident> register = new Hashtable<Ident, Ident>();
	/**
	 * Maps each spilled identifier to its stack cell MemRef(SP, k); it is never cleared, so spills
	 * from earlier rounds still count for the retry loop and the final Alloc size.
	 */
	private Map<Ident, MemRef> spillSlot = new Hashtable<Ident, MemRef>();

	/**
	 * Indexed by colour, so colour 2 renames to CX and colour 4 to SP; this order must match the
	 * precolouring done in the constructor.
	 */
	private static String[] workingRegisters = { "AX", "BX", "CX", "DX", "SP" };
	private static Ident AX = new Ident("AX");
	private static Ident BX = new Ident("BX");
	private static Ident CX = new Ident("CX");
	private static Ident DX = new Ident("DX");
	private static Ident SP = new Ident("SP");

	/**
	 * Per-round count of reads and writes of each identifier spilled in that round; rename appends
	 * it so every access gets a fresh temporary name.
	 */
	private Map<Ident, Integer> spillNumberMap;
	/**
	 * Next free slot offset; it is kept across rounds, so slots created in different rounds get
	 * different offsets.
	 */
	private int stackSize = 0;
	private int round = 0;

	/* Register Allocation */

	RegAllocIter(Function fun) {
		color.put(SP, 4);
		color.put(AX, 0);
		color.put(BX, 1);
		color.put(CX, 2);
		color.put(DX, 3);
		// At most four parameters fit because each is precoloured with its position 0..3, the
		// registers AX..DX.
		if (fun.params.size() > 4)
			throw new ErrorException("trop de parametres pour l'allocation de registre", fun.name);

		// remove use of params on first block and add a move from a new ident
		for (Ident p : fun.params)
			fun.getEntry().instrs.add(0, new Assign(p, new Ident(p + "_param")));
		// Each original parameter p stays an ordinary variable, assigned from p_param at entry,
		// while p_param is precoloured by position, e.g. the second parameter's p_param gets
		// colour 1 (BX).
		List<Ident> newparam = new ArrayList<Ident>();
		for (Ident p : fun.params) {
			color.put(new Ident(p + "_param"), newparam.size());
			newparam.add(new Ident(p + "_param"));
		}
		fun.params.clear();
		for (Ident p : newparam) {
			fun.params.add(p);
		}

		run(fun);
		// Because spillSlot only grows, one spill keeps this loop going until round reaches 5;
		// each later round colours the fresh _spill temporaries added by the previous rewrite.
		while ((!spillSlot.isEmpty()) && round < 5) {
			round++;
			run(fun);
		}
		if (spillSlot.size() > 0) {
			// Reserves one stack cell per spill slot by prepending an Alloc on SP to the entry
			// block, ahead of the parameter moves.
			BuiltIn alloc = new BuiltIn("Alloc", SP, new ArrayList<Operand>());
			alloc.args.add(new LitInt(spillSlot.size()));
			fun.getEntry().instrs.add(0, alloc);
		}
	}

	void run(Function fun) {

		// --------- analyser --------- :

		RtlCFG cfg = new RtlCFG(fun);

		// builds live-in and live-out maps for all blocks :
		Liveness liveness = new Liveness(cfg);
		liveness.build();

		// ---------- synthetizer ----------

		// get interference graph
		InterferenceGraph ig = new InterferenceGraph(cfg, liveness);

		// add the edges to the special node :
		Graph.Node spNode = ig.makeNode(SP);
		// Linking SP to every node stops any variable from sharing its colour 4, whether or not SP
		// appears in the code.
		for (Graph.Node node : ig.nodes()) {
			if (!node.equals(spNode))
				ig.addEdge(spNode, node);
		}

		// ---------- transformer ----------

		// get color graph
		ColorGraph colorGraph = new ColorGraph(ig, nbMaxRegister, color);

		// rename identifiers with the colored graph
		for (Ident i : colorGraph.color.keySet()) {
			register.put(i, new Ident(workingRegisters[colorGraph.color.get(i)]));
			fun.addComments(i + " --> " + register.get(i));
		}
		// Counters restart each round and cover only identifiers spilled in this round, so rename
		// adds _spill suffixes only to them.
		spillNumberMap = new Hashtable<Ident, Integer>();

		// create memory reference for spill slots :
		for (Ident i : colorGraph.spilled) {
			// The first spilled variable gets MemRef(SP, 0), the next MemRef(SP, 1), and so on
			// across all rounds.
			spillSlot.put(i, new MemRef(SP, stackSize));
			spillNumberMap.put(i, 0);
			fun.addComments(i + " --> " + spillSlot.get(i));
			stackSize++;
		}

		// rename identifiers in parameters :
		List<Ident> newparam = new ArrayList<Ident>();
		// Parameters are renamed only in the first round; later rounds already see register names
		// in the header.
		if (round == 0) {
			for (Ident p : fun.params) {
				newparam.add(rename(p));
			}
			fun.params.clear();
			for (Ident p : newparam) {
				fun.params.add(p);
			}
		}

		// rename identifiers in block :
		for (Block b : fun.blocks) {

			List<Instr> newInstrs = new ArrayList<Instr>();
			for (Instr s : b.instrs) {
				TransformInstr tInstr = new TransformInstr();
				s.accept(tInstr);

				// Loads go before the instruction and a store after it, e.g. a spilled x in x =
				// Add(x, 1) becomes a read of x's slot into x_spill1, then Add into x_spill2, then
				// a write of x_spill2 back to the slot.
				for (MemRead m : tInstr.readSpilledVar)
					newInstrs.add(m);

				newInstrs.add(tInstr.newInstr);

				if (tInstr.storeSpilledVar != null) {
					newInstrs.add(tInstr.storeSpilledVar);
				}

			}
			b.instrs.clear();
			b.instrs.addAll(newInstrs);
			TransformEndInstr t = new TransformEndInstr();
			// Loads needed by a branch condition or return value are appended after the body, so
			// they run just before the block's end instruction.
			b.setEnd(b.getEnd().accept(t));
			for (MemRead m : t.readSpilledVar)
				b.instrs.add(m);
		}

		System.err.println(spillSlot);
	}

	/**
	 * A register takes priority over a spill name; a spilled identifier becomes its name plus
	 * _spill and its current counter, so the result changes each time the counter moves.
	 */
	Ident rename(Ident i) {
		if (i == null)
			return null;
		if (register.containsKey(i))
			return register.get(i);
		else if (spillNumberMap.containsKey(i)) {
			return new Ident(i + "_spill" + spillNumberMap.get(i));
		} else
			return i;
	}

	class TransformInstr implements InstrVisitor<Void> {

		// when this visitor has finished, this field contains the final renaming of s
		Instr newInstr;
		/**
		 * Set only when the instruction defines a spilled identifier, otherwise null.
		 */
		MemWrite storeSpilledVar;
		/**
		 * Loads collected while renaming operands and memory references; each TransformOperand
		 * created here appends to this same list.
		 */
		List<MemRead> readSpilledVar;

		TransformInstr() {
			readSpilledVar = new ArrayList<MemRead>();
		}

		/**
		 * The counter is bumped before rename so the defined temporary differs from any temporary
		 * just loaded for this instruction's operands.
		 */
		private void maySpillDef(Ident i) {
			if (spillSlot.containsKey(i)) {
				spillNumberMap.put(i, spillNumberMap.get(i) + 1);
				storeSpilledVar = new MemWrite(spillSlot.get(i), rename(i));
			}
		}

		List<Operand> renameOps(List<Operand> l) {
			List<Operand> newl = new ArrayList<Operand>();
			for (Operand o : l) {
				newl.add(o.accept(new TransformOperand(readSpilledVar)));
			}
			return newl;
		}

		MemRef renameMemRef(MemRef m) {
			Ident id = m.ident;
			// The base of a memory reference is a use, so a spilled base is first loaded into a
			// fresh temporary.
			if (spillSlot.containsKey(id)) {
				spillNumberMap.put(id, spillNumberMap.get(id) + 1);
				readSpilledVar.add(new MemRead(rename(id), spillSlot.get(id)));
			}
			return new MemRef(rename(id), m.offset);
		}

		@Override
		public Void visit(Assign i) {
			// Operands are renamed before maySpillDef; otherwise a use of the variable being
			// defined would share the store's temporary.
			Operand operand = i.operand.accept(new TransformOperand(readSpilledVar));
			maySpillDef(i.ident);
			newInstr = new Assign(rename(i.ident), operand);
			return null;
		}

		@Override
		public Void visit(BuiltIn i) {
			List<Operand> newl = renameOps(i.args);
			// A BuiltIn may have no target; rename(null) then keeps it null.
			if (i.target != null) {
				maySpillDef(i.target);
			}
			newInstr = new BuiltIn(i.operator, rename(i.target), newl);
			return null;
		}

		@Override
		public Void visit(Call i) {
			List<Operand> newl = renameOps(i.args);
			maySpillDef(i.target);
			newInstr = new Call(rename(i.target), i.getCallee(), newl);
			return null;
		}

		@Override
		public Void visit(MemRead i) {
			maySpillDef(i.ident);
			newInstr = new MemRead(rename(i.ident), renameMemRef(i.memRef));
			return null;
		}

		@Override
		public Void visit(MemWrite i) {
			newInstr = new MemWrite(renameMemRef(i.memRef), i.operand.accept(new TransformOperand(readSpilledVar)));
			return null;
		}

	}

	class TransformEndInstr implements EndInstrVisitor<EndInstr> {
		List<MemRead> readSpilledVar = new ArrayList<MemRead>();

		@Override
		public EndInstr visit(Goto e) {
			return e;
		}

		@Override
		public EndInstr visit(Branch e) {
			return new Branch(e.condition.accept(new TransformOperand(readSpilledVar)), e.thenTarget, e.elseTarget);
		}

		@Override
		public EndInstr visit(Return e) {
			if (e.operand == null)
				return e;
			return new Return(e.operand.accept(new TransformOperand(readSpilledVar)));
		}

	}

	class TransformOperand implements OperandVisitor<Operand> {
		List<MemRead> readSpilledVar;

		TransformOperand(List<MemRead> r) {
			readSpilledVar = r;
		}

		/**
		 * Each use increments the counter and records its own load, so two uses of one spilled
		 * variable in one instruction load twice, under two names.
		 */
		private Ident maySpillUse(Ident i) {
			if (spillSlot.containsKey(i)) {
				spillNumberMap.put(i, spillNumberMap.get(i) + 1);
				readSpilledVar.add(new MemRead(rename(i), spillSlot.get(i)));
			}
			return rename(i);
		}

		@Override
		public Operand visit(Ident i) {
			return maySpillUse(i);
		}

		@Override
		public Operand visit(LitInt l) {
			return l;
		}
	}
}
