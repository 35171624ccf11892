package rtl.constant;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rtl.Ident;

/**
 * The constants known at a program point, or Bot at a point that no path reaches. A map never
 * changes once built: set and join return new maps.
 */
public class ConstMap {
    /** null for Bot. */
    private final Map<Ident, IntOrTop> values;

    private ConstMap(Map<Ident, IntOrTop> values) {
        this.values = values;
    }

    public static ConstMap buildBot() { return new ConstMap(null); }

    /** Every identifier of idents is Top. */
    public static ConstMap buildTop(Set<Ident> idents) {
        Map<Ident, IntOrTop> values = new HashMap<Ident, IntOrTop>();
        for (Ident x : idents)
            values.put(x, IntOrTop.buildTop());
        return new ConstMap(values);
    }

    public boolean isBot() { return values == null; }

    /** Top for an identifier the map does not hold. */
    public IntOrTop get(Ident x) {
        IntOrTop v = isBot() ? null : values.get(x);
        return v == null ? IntOrTop.buildTop() : v;
    }

    /** This map with x bound to v; Bot stays Bot. */
    public ConstMap set(Ident x, IntOrTop v) {
        if (isBot())
            return this;
        Map<Ident, IntOrTop> newValues = new HashMap<Ident, IntOrTop>(values);
        newValues.put(x, v);
        return new ConstMap(newValues);
    }

    /** Bot is neutral; an identifier keeps its int where both maps hold the same int, else Top. */
    public ConstMap join(ConstMap other) {
        if (isBot())
            return other;
        if (other.isBot())
            return this;
        Map<Ident, IntOrTop> newValues = new HashMap<Ident, IntOrTop>(values);
        newValues.putAll(other.values);
        for (Map.Entry<Ident, IntOrTop> e : newValues.entrySet())
            if (!get(e.getKey()).equals(other.get(e.getKey())))
                e.setValue(IntOrTop.buildTop());
        return new ConstMap(newValues);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ConstMap))
            return false;
        ConstMap m = (ConstMap) o;
        return isBot() ? m.isBot() : values.equals(m.values);
    }

    @Override public int hashCode() { return isBot() ? 0 : values.hashCode(); }

    @Override public String toString() { return isBot() ? "Bot" : values.toString(); }
}
