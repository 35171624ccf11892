package rtl;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple transformation of RTL code.
 */
public class SimpleTransform extends Transform {
	/**
	 * Each function gets a fresh SimpleTransform, so no state carries over from one function to
	 * the next.
	 */
	public static void transform(Program prog) {
		for (Function f : prog.functions)
			new SimpleTransform().transform(f);
	}

	/**
	 * All transformation methods can use this method to transform variables.
	 * Note that References is not necessarily a use. For example it can also
	 * represent the base address of the object that is written to.
	 */
	public Ident transform(Ident v) {
		// Identity by default. Every operand, target and memory base below goes through this
		// method, so a subclass renames variables everywhere by overriding it.
		return v;
	}

	private class Visitor implements OperandVisitor<Operand> {
		public Operand visit(Ident v) {
			return transform(v);
		}

		public Operand visit(LitInt i) {
			return i;
		}
	}

	private Operand transform(Operand o) {
		// Absent operands stay absent instead of being visited.
		if (o == null)
			return null;
		return o.accept(new Visitor());
	}

	/**
	 * Builds a new list in the same order; the caller's list is not modified.
	 */
	private List<Operand> transform(List<Operand> operands) {
		List<Operand> l = new ArrayList<Operand>();
		for (Operand op : operands) {
			l.add(transform(op));
		}
		return l;
	}

	/**
	 * These methods are final, so transform(Ident) is the only place a subclass can change what
	 * happens.
	 */
	public final TransformInstrResult transform(Assign a) {
		return new TransformInstrResult(new Assign(transform(a.ident),
				transform(a.operand)));
	}

	public final TransformInstrResult transform(BuiltIn call) {
		// A builtin without a target keeps none, as absent operands stay absent.
		return new TransformInstrResult(new BuiltIn(call.operator,
				call.target == null ? null : transform(call.target), transform(call.args)));
	}

	public final TransformInstrResult transform(Call call) {
		// Only the target and arguments are rewritten; the callee is kept as it is.
		return new TransformInstrResult(new Call(transform(call.target),
				call.getCallee(), transform(call.args)));
	}

	private final MemRef transform(MemRef memRef) {
		// Only the base identifier is rewritten; the offset is copied unchanged.
		return new MemRef(transform(memRef.ident), memRef.offset);
	}

	public final TransformInstrResult transform(MemRead read) {
		return new TransformInstrResult(new MemRead(transform(read.ident),
				transform(read.memRef)));
	}

	public final TransformInstrResult transform(MemWrite write) {
		return new TransformInstrResult(new MemWrite(transform(write.memRef),
				transform(write.operand)));
	}

	public final TransformEndInstrResult transform(Goto i) {
		return new TransformEndInstrResult(i);
	}

	public final TransformEndInstrResult transform(Branch i) {
		// The branch targets are block labels, not operands, so they are kept.
		return new TransformEndInstrResult(new Branch(transform(i.condition),
				i.thenTarget, i.elseTarget));
	}

	public final TransformEndInstrResult transform(Return i) {
		return new TransformEndInstrResult(new Return(transform(i.operand)));
	}
}
