package rtl;

/**
 * What defines an identifier: an instruction, a phi, or the identifier itself for a parameter.
 */
public interface DefKind {
    public <A> A accept(DefKindVisitor<A> visitor);
}
