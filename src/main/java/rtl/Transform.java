/*
 * Rewrites the instructions of every block of a function in place. transform(Function) sends each
 * body instruction through the TransformInstr visitor, which dispatches to the per-kind transform
 * methods; each returns a result holding a replacement instruction plus lists to insert before and
 * after it. The end instruction then goes through TransformEndInstr the same way. The base methods
 * return each instruction unchanged, so a subclass overrides only the kinds it rewrites, and the
 * static transform(Program) applies this identity pass to each function.
 */
package rtl;

import java.util.ArrayList;
import java.util.List;

public class Transform {
	/**
	 * Transform a program.
	 */
	static public void transform(Program p) {
		for (Function f : p.functions)
			new Transform().transform(f);
	}

	/**
	 * Transform a function.
	 */
	public final void transform(Function f) {
		// Each block's body is rebuilt into a fresh list and copied back only after every
		// instruction is visited, so b.instrs is never modified while it is being iterated.
		for (Block b:f.blocks) {
			List<Instr> instrs = new ArrayList<Instr>();
			for (Instr i:b.instrs) {
				TransformInstrResult t = i.accept(new TransformInstr());
				instrs.addAll(t.addBefore);
				// A null replacement drops the instruction, while its addBefore and addAfter lists
				// are still kept.
				if (t.newInstr != null) instrs.add(t.newInstr);
				instrs.addAll(t.addAfter);
			}
			b.instrs.clear();
			b.instrs.addAll(instrs);
			TransformEndInstr trans = new TransformEndInstr();
			// The end instruction is handled after the body, so instructions it asks to insert
			// before itself land after every rewritten body instruction.
			TransformEndInstrResult t = b.getEnd().accept(trans);
			b.instrs.addAll(t.addBefore);
			b.setEnd(t.newInstr);
		}
	}

	public class TransformInstrResult {
		public final List<Instr> addBefore = new ArrayList<Instr>();
		final Instr newInstr;
		public final List<Instr> addAfter = new ArrayList<Instr>();
		public TransformInstrResult(Instr newInstr) {
			this.newInstr = newInstr;
		}
	}
	
	public class TransformEndInstrResult {
		final List<Instr> addBefore = new ArrayList<Instr>();
		final EndInstr newInstr;
		public TransformEndInstrResult(EndInstr newInstr) {
			this.newInstr = newInstr;
		}
	}

	public TransformInstrResult transform(Assign i) {
		return new TransformInstrResult(i);
	}

	public TransformInstrResult transform(BuiltIn i) {
		return new TransformInstrResult(i);
	}

	public TransformInstrResult transform(Call callInstr) {
		return new TransformInstrResult(callInstr);
	}

	public TransformInstrResult transform(MemRead i) {
		return new TransformInstrResult(i);
	}

	public TransformInstrResult transform(MemWrite i) {
		return new TransformInstrResult(i);
	}

	public TransformEndInstrResult transform(Goto i) {
		return new TransformEndInstrResult(i);
	}

	public TransformEndInstrResult transform(Branch branchInstr) {
		return new TransformEndInstrResult(branchInstr);
	}

	public TransformEndInstrResult transform(Return i) {
		return new TransformEndInstrResult(i);
	}

	private class TransformInstr implements InstrVisitor<TransformInstrResult> {
		public TransformInstrResult visit(Assign assignInstr) {
			return Transform.this.transform(assignInstr);
		}

		public TransformInstrResult visit(BuiltIn builtInInstr) {
			return Transform.this.transform(builtInInstr);
		}

		public TransformInstrResult visit(Call callInstr) {
			return Transform.this.transform(callInstr);
		}

		public TransformInstrResult visit(MemRead memReadInstr) {
			return Transform.this.transform(memReadInstr);
		}

		public TransformInstrResult visit(MemWrite memWriteInstr) {
			return Transform.this.transform(memWriteInstr);
		}
	}

	private class TransformEndInstr implements EndInstrVisitor<TransformEndInstrResult> {
		public TransformEndInstrResult visit(Goto gotoInstr) {
			return Transform.this.transform(gotoInstr);
		}

		public TransformEndInstrResult visit(Branch branchInstr) {
			return Transform.this.transform(branchInstr);
		}

		public TransformEndInstrResult visit(Return returnInstr) {
			return Transform.this.transform(returnInstr);
		}
	}
}
