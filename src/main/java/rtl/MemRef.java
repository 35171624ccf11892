/*
 * A value object naming a memory cell. Equality and hashing cover both the base identifier,
 * compared by name, and the offset, so equal references work as map keys and set members.
 */
package rtl;

import java.util.Objects;

/**
 * The memory cell at offset from the address held by ident: (ident,offset).
 */
public class MemRef {
    public final Ident ident;
    public final int offset;

    public MemRef(Ident ident, int offset) {
        this.ident = ident;
        this.offset = offset;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof MemRef))
            return false;
        MemRef m = (MemRef) o;
        return ident.equals(m.ident) && offset == m.offset;
    }

    @Override public int hashCode() { return Objects.hash(ident, offset); }

    /**
     * Prints with no space, as in "(p,4)", which is the form Parser.memRef reads.
     */
    @Override public String toString() { return "(" + ident + "," + offset + ")"; }
}
