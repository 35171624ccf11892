package rtl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A built-in operator applied to its arguments: x = Add(a, b), or Print(v) without a target.
 */
public class BuiltIn implements Instr {
    public final String operator;
    /** null when the result is not kept. */
    public final Ident target;
    public final List<Operand> args;

    public BuiltIn(String operator, Ident target, List<Operand> args) {
        this.operator = operator;
        this.target = target;
        this.args = args;
    }

    @Override public String toString() {
        String call = operator + "(" + args.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
        return target == null ? call : target + " = " + call;
    }

    @Override public <A> A accept(InstrVisitor<A> visitor) { return visitor.visit(this); }
    @Override public <A> A accept(DefKindVisitor<A> visitor) { return visitor.visit(this); }
}
