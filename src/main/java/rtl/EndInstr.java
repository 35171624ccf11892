package rtl;

/**
 * The instruction that ends a block.
 */
public interface EndInstr {
    public <A> A accept(EndInstrVisitor<A> visitor);
}
