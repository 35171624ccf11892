package rtl;

import java.util.Set;

/**
 * Makes identifiers named prefix and a number, that the function does not already define.
 */
public class FreshIdentGenerator {
    private final String prefix;
    private final Set<Ident> taken;
    private int next = 0;

    public FreshIdentGenerator(String prefix, Function f) {
        this.prefix = prefix;
        this.taken = AllIdents.compute(f);
    }

    public Ident fresh() {
        Ident x;
        do
            x = new Ident(prefix + next++);
        while (taken.contains(x));
        return x;
    }
}
