package rtl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A call of a function of the program: x = call F.f(a, 1).
 */
public class Call implements Instr {
    public final Ident target;
    private final Ident callee;
    public final List<Operand> args;

    public Call(Ident target, Ident callee, List<Operand> args) {
        this.target = target;
        this.callee = callee;
        this.args = args;
    }

    /** The name of the called function. */
    public Ident getCallee() { return callee; }

    @Override public String toString() {
        return target + " = call " + callee + "(" + args.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }

    @Override public <A> A accept(InstrVisitor<A> visitor) { return visitor.visit(this); }
    @Override public <A> A accept(DefKindVisitor<A> visitor) { return visitor.visit(this); }
}
