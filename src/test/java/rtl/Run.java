/*
 * Captures what a program entry point prints by swapping System.in, System.out and System.err for
 * in-memory UTF-8 streams around one call, then restoring them and returning both texts as a Run.
 * parse and print build on this so that tests can go from source text to a Program and back to
 * text, and FACTORIAL is a sample program that several tests share.
 */
package rtl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs a program's main or a printing call on given standard input, and keeps what it prints. */
public final class Run {
    public interface Main {
        void main(String[] args) throws Exception;
    }

    /**
     * Text written to standard output during the call, decoded as UTF-8; err holds standard error
     * the same way.
     */
    public final String out;
    public final String err;

    private Run(String out, String err) {
        this.out = out;
        this.err = err;
    }

    public static Run main(Main main, String stdin, String... args) throws Exception {
        InputStream in = System.in;
        // The original streams are saved before any swap so that the finally block can put them
        // back even when main throws, leaving later tests writing to the real console.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(o, true, "UTF-8"));
            System.setErr(new PrintStream(e, true, "UTF-8"));
            main.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        // Reached only if main returned normally; an exception propagates after the restore and no
        // Run is built.
        return new Run(o.toString("UTF-8"), e.toString("UTF-8"));
    }

    public static Program parse(String text) throws Exception {
        return Parser.run(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** What Program.print() writes. */
    public static String print(Program p) throws Exception {
        // Runs p.print() with empty input and keeps only standard output, dropping anything
        // written to standard error.
        return main(args -> p.print(), "").out;
    }

    /**
     * Main.main stores 7 in field 0 of a one-field object and prints ComputeFac(o, 10), which
     * recurses on num - 1 until Lt(num, 1) holds and multiplies on the way back.
     */
    public static final String FACTORIAL = """
            func Fac.ComputeFac(this, num)
            L0:
              t1 = Lt(num, 1)
              if t1 then L1 else L2
            L1:
              r = 1
              goto L3
            L2:
              n1 = Sub(num, 1)
              r1 = call Fac.ComputeFac(this, n1)
              r = Mul(num, r1)
              goto L3
            L3:
              return r

            func Main.main()
            L0:
              o = Alloc(1)
              (o,0) = 7
              v = call Fac.ComputeFac(o, 10)
              Print(v)
              return
            """;
}
