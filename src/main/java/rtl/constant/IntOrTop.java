/*
 * An immutable two-level value that ConstMap and BotOrIntOrTop build on. Top always stores val 0,
 * so all Top values are equal to each other and getInt on Top gives 0. Top hashes to -1, the same
 * hash as the int -1, yet the two are unequal.
 */
package rtl.constant;

/**
 * The value of an identifier for constant propagation: a known int, or Top when unknown.
 */
public class IntOrTop {
    private final boolean top;
    private final int val;

    private IntOrTop(boolean top, int val) {
        this.top = top;
        this.val = val;
    }

    public static IntOrTop buildTop() { return new IntOrTop(true, 0); }

    public static IntOrTop buildInt(int val) { return new IntOrTop(false, val); }

    public boolean isTop() { return top; }

    public int getInt() { return val; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof IntOrTop))
            return false;
        IntOrTop v = (IntOrTop) o;
        return top == v.top && val == v.val;
    }

    @Override public int hashCode() { return top ? -1 : val; }

    @Override public String toString() { return top ? "Top" : Integer.toString(val); }
}
