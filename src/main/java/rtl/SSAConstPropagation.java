/*
 * Computes, for each SSA variable of a function, whether it holds a constant, using a worklist
 * over the lattice BotOrIntOrTop. The constructor starts every variable at Bot and seeds the
 * worklist with variables whose value needs no other variable's value. It then re-evaluates one
 * queued variable's definition at a time and queues each user whose evaluation would now differ.
 * evalRightEq dispatches on the definition kind given by SSAInformation, using evalOperand and the
 * add, sub and mul lattice operations; show prints the final map.
 */
package rtl;

import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rtl.constant.BotOrIntOrTop;
import rtl.constant.SSAConstMap;
import rtl.interpreter.ErrorException;

public class SSAConstPropagation {
	private SSAConstMap map;
	private SSAInformation info;
	
	Set<Ident> workset;

	
	public static void main(String[] args) {	
		// Reads a fixed example program under Global.currentPath and prints each function's header
		// followed by the computed value of every identifier.
		try (FileInputStream in = new FileInputStream(Global.currentPath + "/rtl/examples/ExCpSSA.rtl")) {
			Program p = Parser.run(in);
			
			for (Function f : p.functions) {
				System.out.println(f.headerToString());
				SSAInformation info = new SSAInformation(f);
				SSAConstPropagation constProp = new SSAConstPropagation(info);
				constProp.show();
			}
		} catch (Throwable e) {
			System.out.println("SSA constant analysis failed: " + e.getMessage());
		}
	}
			
	public SSAConstPropagation(SSAInformation info) {

		this.info = info;
		
		map = SSAConstMap.buildBot(info.idents());
		
		// ---------- analyse ----------
		
		// workset :
		workset = new HashSet<Ident>();
		// Only strict variables are seeded; the others enter the worklist once the value of a
		// variable they use changes their evaluation.
		for (Ident x : info.idents() )
			if ( isStrict(x) ) 
				workset.add(x);
		
		// algorithm :
		while (! workset.isEmpty()) {
			// Traces the pending worklist and each newly set value on standard output.
			System.out.println(workset);
			Ident x = chooseInWorkset();
			map.set(x,  evalRightEq(x));
			System.out.println( x + " <- " + map.get(x));
			// A user y is queued only when its stored value differs from its re-evaluation, e.g.
			// with y = Add(x, 1), x just set to Int 4 and y still Bot, y evaluates to Int 5 and is
			// queued.
			for (Ident y : info.uses(x))
				if (! (map.get(y).equals(evalRightEq(y)) ))
					workset.add(y);
		}

		
	}
	
	// Each call picks a different element from workset:
	private Ident chooseInWorkset() {
		// Takes the first element in the set's iteration order and removes it; returning right
		// after remove means iteration never continues over the modified set.
		Iterator<Ident> it = workset.iterator();
		while (it.hasNext()) {
			Ident tmp = it.next();
			workset.remove(tmp);
			return tmp;
		}
		return null; // workset is empty
	}
	
	
	

	// ---------- synthesis ----------
	
	// outputs the constant propagation info
	public void show() {
		for (Ident x : info.idents()) {
			System.out.println("  "+ x + " = " + map.get(x));	
		}
	}
	
	
	/**
	 * A definition is strict when its value waits on no variable: a literal assignment, a BuiltIn
	 * or Phi whose operands are all literals, and every Call, MemRead or Ident kind, which
	 * evaluate to Top anyway.
	 */
	private boolean isStrict(Ident x) {
		return info.kind(x).accept(new DefKindVisitor<Boolean>() {

			public Boolean visit(Assign i) {
				if (i.operand instanceof LitInt)
					return true;
				else
					return false;
			}

			public Boolean visit(BuiltIn i) {
				for (Operand o : i.args) {
					if (o instanceof Ident)
						return false;
				}
				return true;
			}
			
			public Boolean visit(Phi i) {
				for (PhiArg a : i.args) {
					if (a.operand instanceof Ident)
						return false;
				}
				return true;
			}
			
			public Boolean visit(Call i) {
				return true;
			}
			
			public Boolean visit(MemRead i) {
				return true;
			}
			
			public Boolean visit(Ident i) {
				return true;
			}

		});
	}
	
	// ----------------- Lattice Operations -----------------
	
	private BotOrIntOrTop add(BotOrIntOrTop x, BotOrIntOrTop y) {
		// Bot, the starting value of every variable, is checked before Top, so add(Bot, Top) is
		// Bot, while add(Int 2, Int 3) gives Int 5.
		if (x.isBot() || y.isBot())
			return BotOrIntOrTop.buildBot();
		else if (x.isTop() || y.isTop())
			return BotOrIntOrTop.buildTop();
		else
			return BotOrIntOrTop.buildInt(x.getInt() + y.getInt());
	}
	
	private BotOrIntOrTop sub(BotOrIntOrTop x, BotOrIntOrTop y) {
		if (x.isBot() || y.isBot())
			return BotOrIntOrTop.buildBot();
		else if (x.isTop() || y.isTop())
			return BotOrIntOrTop.buildTop();
		else
			return BotOrIntOrTop.buildInt(x.getInt() - y.getInt());
	}
	
	private BotOrIntOrTop mul(BotOrIntOrTop x, BotOrIntOrTop y) {
		// Zero is checked before Top so a known 0 keeps the product constant: mul(Int 0, Top) is
		// Int 0, while mul(Int 3, Top) is Top.
		if (x.isBot() || y.isBot())
			return BotOrIntOrTop.buildBot();
		else if ((!x.isTop() && x.getInt() ==0) || (!y.isTop() && y.getInt() ==0))
			return BotOrIntOrTop.buildInt(0);
		else if (x.isTop() || y.isTop())
			return BotOrIntOrTop.buildTop();
		else
			return BotOrIntOrTop.buildInt(x.getInt() * y.getInt());
	}
	
	
	//  ---------- Constant Propagation Transfer Functions  ----------
	
	private BotOrIntOrTop evalOperand(Operand operand) {
		
		// A variable operand yields its current lattice value; a literal becomes a constant.
		return operand.accept(new OperandVisitor<BotOrIntOrTop>() {

			@Override
			public BotOrIntOrTop visit(Ident i) {
				return map.get(i);
			}

			@Override
			public BotOrIntOrTop visit(LitInt li) {
				return BotOrIntOrTop.buildInt(li.getVal());
			}
			
		});
	}
	
	
	private BotOrIntOrTop evalRightEq(Ident x) {
		return info.kind(x).accept(new DefKindVisitor<BotOrIntOrTop>() {

			@Override
			public BotOrIntOrTop visit(Assign i) {
				return evalOperand(i.operand);
			}

			@Override
			public BotOrIntOrTop visit(BuiltIn i) {
				// Add, Sub and Mul use the first two arguments, And and Lt are treated as
				// non-constant, and any other operator throws.
				if (i.operator.equals("Add"))
					return add(evalOperand(i.args.get(0)), evalOperand(i.args.get(1)));
				else if (i.operator.equals("Sub"))
					return sub(evalOperand(i.args.get(0)), evalOperand(i.args.get(1)));
				else if (i.operator.equals("Mul"))
					return mul(evalOperand(i.args.get(0)), evalOperand(i.args.get(1)));
				else if (i.operator.equals("And"))
					return BotOrIntOrTop.buildTop();
				else if (i.operator.equals("Lt"))
					return BotOrIntOrTop.buildTop();
				else
					throw new ErrorException("evalRightEq Builtin impossible case");
			}

			// Call results, memory reads and Ident kinds are never treated as constants.
			@Override
			public BotOrIntOrTop visit(Call i) {
				return BotOrIntOrTop.buildTop();
			}

			@Override
			public BotOrIntOrTop visit(MemRead i) {
				return BotOrIntOrTop.buildTop();
			}

			@Override
			public BotOrIntOrTop visit(Phi i) {
				// Starts at Bot and joins each argument, e.g. two arguments both Int 1 give Int 1,
				// while Int 1 and Int 2 give Top.
				BotOrIntOrTop res = BotOrIntOrTop.buildBot();
				
				for (PhiArg a : i.args)
					res = res.join(evalOperand(a.operand));
					
				return res;
			}

			@Override
			public BotOrIntOrTop visit(Ident i) {
				return BotOrIntOrTop.buildTop();
			}
		});
	}
}
