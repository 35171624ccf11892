/*
 * Holds a function's name, its parameters and its blocks in text order, plus notes that
 * Program.print writes as '#' lines under the header. getEntry takes the first block because
 * Parser appends blocks in label order. On a function with no blocks, List.get throws.
 * headerToString gives "func f(a, b)".
 */
package rtl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Function {
    public final Ident name;
    public final List<Ident> params;
    public final List<Block> blocks = new ArrayList<Block>();
    /** Printed under the header by Program.print(). */
    final List<String> comments = new ArrayList<String>();

    public Function(Ident name, List<Ident> params) {
        this.name = name;
        this.params = params;
    }

    /** The first block. */
    public Block getEntry() { return blocks.get(0); }

    public void addComments(String comment) { comments.add(comment); }

    public String headerToString() {
        return "func " + name + "(" + params.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }
}
