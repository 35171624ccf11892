package rtl.constant;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rtl.Ident;

/**
 * The value of each identifier of a function in SSA form, changed in place.
 */
public class SSAConstMap {
    private final Map<Ident, BotOrIntOrTop> values = new HashMap<Ident, BotOrIntOrTop>();

    /** Every identifier of idents is Bot. */
    public static SSAConstMap buildBot(Set<Ident> idents) {
        SSAConstMap map = new SSAConstMap();
        for (Ident x : idents)
            map.set(x, BotOrIntOrTop.buildBot());
        return map;
    }

    public void set(Ident x, BotOrIntOrTop v) {
        values.put(x, v);
    }

    /** Top for an identifier the map does not hold. */
    public BotOrIntOrTop get(Ident x) {
        BotOrIntOrTop v = values.get(x);
        return v == null ? BotOrIntOrTop.buildTop() : v;
    }

    @Override public String toString() { return values.toString(); }
}
