/*
 * Assigns the registers AX, BX, CX and DX to each function's variables in a single pass of
 * interference-graph colouring, with no spill code. The constructor precolours the parameters by
 * position, then builds the control-flow graph, liveness and interference graph and colours them
 * with four colours. It then rewrites parameters, instructions and end instructions through the
 * nested visitors, all of which go through rename. Identifiers the colouring spills are only
 * listed in a function comment and keep their names.
 */
package rtl;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import rtl.graph.ColorGraph;
import rtl.graph.InterferenceGraph;
import rtl.graph.RtlCFG;
import rtl.interpreter.ErrorException;

public class RegAllocSimple {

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
			new RegAllocSimple(fun);
	}

	/**
	 * Colour k selects workingRegisters[k], so this bound must equal that array's length.
	 */
	private int nbMaxRegister = 4; // register Ident("SP") is not in the graph

	private Map<Ident, Integer> color = new Hashtable<Ident, Integer>();
	private Map<Ident, Ident> register = new Hashtable<Ident, Ident>();
	private Map<Ident, MemRef> spillSlot = new Hashtable<Ident, MemRef>();
	private static Ident[] workingRegisters = { new Ident("AX"), new Ident("BX"), new Ident("CX"), new Ident("DX") };
	private static Ident SP = new Ident("SP");

	/* Register Allocation */

	RegAllocSimple(Function fun) {

		// This compiler cannot deal with functions with more than 4 parameters
		if (fun.params.size() > nbMaxRegister)
			throw new ErrorException("trop de parametres pour l'allocation de registre", fun.name);

		// first, assign registers 0..3 to the fun'parameters
		int i = 0;
		// The first parameter gets colour 0 (AX), the second colour 1 (BX), and so on; the check
		// above limits this to four.
		for (Ident p : fun.params)
			color.put(p, i++);

		// --------- analyser --------- :

		RtlCFG cfg = new RtlCFG(fun);

		// builds live-in and live-out maps for all blocks :
		Liveness liveness = new Liveness(cfg);
		liveness.build();

		// ---------- synthetizer ----------

		// get interference graph
		InterferenceGraph ig = new InterferenceGraph(cfg, liveness);

		// ---------- transformer ----------

		// get color graph
		ColorGraph colorGraph = new ColorGraph(ig, nbMaxRegister, color);

		// rename identifiers with the colored graph
		for (Ident ident : colorGraph.color.keySet()) {
			// The colour index picks the register, e.g. colour 2 renames the identifier to CX, and
			// each mapping is also recorded as a function comment.
			register.put(ident, workingRegisters[colorGraph.color.get(ident)]);
			fun.addComments(ident + " --> " + register.get(ident));
		}
		// Spilled identifiers get neither a register nor a memory slot; rename leaves them
		// unchanged in the rewritten code.
		fun.addComments("spilling = " + colorGraph.spilled);

		// rename identifiers in parameters :
		List<Ident> newparam = new ArrayList<Ident>();
		// Parameters are rewritten the same way as body identifiers, so the header names the
		// registers chosen by the colouring.
		for (Ident p : fun.params) {
			newparam.add(rename(p));
		}
		fun.params.clear();
		for (Ident p : newparam) {
			fun.params.add(p);
		}

		// rename identifiers in block :
		for (Block b : fun.blocks) {

			// Each visitor builds a fresh instruction instead of editing the old one, so the
			// block's list is rebuilt and swapped in.
			List<Instr> newInstrs = new ArrayList<Instr>();
			for (Instr s : b.instrs) {
				TransformInstr tInstr = new TransformInstr();
				s.accept(tInstr);
				newInstrs.add(tInstr.newInstr);
			}
			b.instrs.clear();
			b.instrs.addAll(newInstrs);
			TransformEndInstr t = new TransformEndInstr();
			b.setEnd(b.getEnd().accept(t));
		}
	}

	/**
	 * Identifiers without a register, such as spilled ones, pass through unchanged; null passes
	 * through for instructions without a target.
	 */
	Ident rename(Ident i) {
		if (i == null)
			return null;
		if (register.containsKey(i))
			return register.get(i);
		else
			return i;
	}

	class TransformInstr implements InstrVisitor<Void> {

		// when this visitor has finished, this field contains the final renaming of s
		Instr newInstr;

		List<Operand> renameOps(List<Operand> l) {
			List<Operand> newl = new ArrayList<Operand>();
			for (Operand o : l)
				newl.add(o.accept(new TransformOperand()));
			return newl;
		}

		/**
		 * Only the base identifier is renamed; the offset is kept.
		 */
		MemRef renameMemRef(MemRef m) {
			return new MemRef(rename(m.ident), m.offset);
		}

		@Override
		public Void visit(Assign i) {
			newInstr = new Assign(rename(i.ident), i.operand.accept(new TransformOperand()));
			return null;
		}

		@Override
		public Void visit(BuiltIn i) {
			newInstr = new BuiltIn(i.operator, rename(i.target), renameOps(i.args));
			return null;
		}

		@Override
		public Void visit(Call i) {
			newInstr = new Call(rename(i.target), i.getCallee(), renameOps(i.args));
			return null;
		}

		@Override
		public Void visit(MemRead i) {
			newInstr = new MemRead(rename(i.ident), renameMemRef(i.memRef));
			return null;
		}

		@Override
		public Void visit(MemWrite i) {
			newInstr = new MemWrite(renameMemRef(i.memRef), i.operand.accept(new TransformOperand()));
			return null;
		}

	}

	class TransformEndInstr implements EndInstrVisitor<EndInstr> {

		@Override
		public EndInstr visit(Goto e) {
			return e;
		}

		@Override
		public EndInstr visit(Branch e) {
			// Only the condition is renamed; both jump targets are kept.
			return new Branch(e.condition.accept(new TransformOperand()), e.thenTarget, e.elseTarget);
		}

		@Override
		public EndInstr visit(Return e) {
			// A return without a value is reused as is.
			if (e.operand == null)
				return e;
			return new Return(e.operand.accept(new TransformOperand()));
		}

	}

	class TransformOperand implements OperandVisitor<Operand> {
		List<MemRead> readSpilledVar;

		@Override
		public Operand visit(Ident i) {
			return rename(i);
		}

		@Override
		public Operand visit(LitInt l) {
			return l;
		}
	}
}
