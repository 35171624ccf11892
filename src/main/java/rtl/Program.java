/*
 * Holds the parsed functions in order and prints them as RTL text. Each function prints its
 * header, then its comments as "#" lines that Parser skips, then each block's label, phis,
 * instructions and end, indented by two spaces. A blank line separates one function from the next.
 */
package rtl;

import java.util.ArrayList;
import java.util.List;

public class Program {
    public final List<Function> functions = new ArrayList<Function>();

    /** Prints the program on standard output, in the text that Parser.run reads back. */
    public void print() {
        boolean first = true;
        for (Function f : functions) {
            if (!first)
                System.out.println();
            first = false;
            System.out.println(f.headerToString());
            for (String c : f.comments)
                System.out.println("  # " + c);
            for (Block b : f.blocks) {
                System.out.println(b.label + ":");
                for (Phi p : b.phis)
                    System.out.println("  " + p);
                for (Instr i : b.instrs)
                    System.out.println("  " + i);
                System.out.println("  " + b.getEnd());
            }
        }
    }
}
