/*
 * An integer literal operand that is compared and hashed by its value alone, so equal literals
 * match as map keys. It prints in decimal, such as -3, which Parser reads back as a literal.
 */
package rtl;

public class LitInt implements Operand {
    private final int val;

    public LitInt(int val) {
        this.val = val;
    }

    public int getVal() { return val; }

    @Override public boolean equals(Object o) {
        return o instanceof LitInt && val == ((LitInt) o).val;
    }

    /**
     * The value itself serves as the hash, which agrees with equals.
     */
    @Override public int hashCode() { return val; }

    @Override public String toString() { return Integer.toString(val); }

    @Override public <A> A accept(OperandVisitor<A> visitor) { return visitor.visit(this); }
}
