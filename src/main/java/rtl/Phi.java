package rtl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * x = phi(L1: a, L2: 0), at the head of a block of a function in SSA form.
 */
public class Phi implements DefKind {
    public final Ident target;
    public final List<PhiArg> args;

    public Phi(Ident target, List<PhiArg> args) {
        this.target = target;
        this.args = args;
    }

    @Override public String toString() {
        return target + " = phi(" + args.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }

    @Override public <A> A accept(DefKindVisitor<A> visitor) { return visitor.visit(this); }
}
